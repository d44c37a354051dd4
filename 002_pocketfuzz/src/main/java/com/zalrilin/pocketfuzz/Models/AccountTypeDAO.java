/*
 * Stores account types in the AccountType table and returns them as an observable list of
 * AccountType objects for the user interface. initSchema creates the table, adds the NOTES column
 * to older tables, and inserts four default names only when the table holds no rows. The other
 * methods each open their own connection and run one statement, and they report failures as
 * IllegalStateException.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class AccountTypeDAO {

    /**
     * Seeded only into an empty table, in this order, so on a new table they get the first
     * generated IDs.
     */
    private static final String[] DEFAULT_NAMES = {"Checking", "Savings", "Loan", "Credit"};

    private AccountTypeDAO() {
    }

    public static void initSchema() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {

            statement.execute("CREATE TABLE IF NOT EXISTS AccountType (" +
                    "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                    "NAME CHARACTER VARYING(50) NOT NULL, " +
                    "NOTES CLOB)");

            // Lets a table created before NOTES existed gain the column; on a new table this does
            // nothing.
            statement.execute("ALTER TABLE AccountType ADD COLUMN IF NOT EXISTS NOTES CLOB");

            seedDefaultsIfEmpty(statement);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize AccountType schema", e);
        }
    }

    /**
     * Deleting every type and restarting brings the defaults back, because the check is only for
     * zero rows.
     */
    private static void seedDefaultsIfEmpty(Statement statement) throws SQLException {
        // The try block closes this ResultSet before the INSERTs reuse the same Statement.
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM AccountType")) {
            resultSet.next();
            if (resultSet.getInt(1) > 0) {
                return;
            }
        }

        for (String name : DEFAULT_NAMES) {
            // The names are built into the SQL text, so single quotes are doubled to keep the
            // string literal closed; notes are left null.
            statement.execute("INSERT INTO AccountType (NAME) VALUES ('" + name.replace("'", "''") + "')");
        }
    }

    public static ObservableList<AccountType> findAll() {
        ObservableList<AccountType> results = FXCollections.observableArrayList();
        // Sorted by name, so defaults and user types appear alphabetically, not by ID.
        String sql = "SELECT ID, NAME, NOTES FROM AccountType ORDER BY NAME";

        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {

            while (resultSet.next()) {
                results.add(new AccountType(resultSet.getInt("ID"), resultSet.getString("NAME"), resultSet.getString("NOTES")));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load account types", e);
        }

        return results;
    }

    public static AccountType create(String name, String notes) {
        String sql = "INSERT INTO AccountType (NAME, NOTES) VALUES (?, ?)";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name);
            statement.setString(2, notes);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                // The result is built from the arguments plus the generated key; nothing is read
                // back from the row.
                return new AccountType(keys.getInt(1), name, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create account type", e);
        }
    }

    /**
     * Matches by ID; an ID not in the table updates zero rows and raises no error.
     */
    public static void update(AccountType accountType) {
        String sql = "UPDATE AccountType SET NAME = ?, NOTES = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, accountType.getName());
            statement.setString(2, accountType.getNotes());
            statement.setInt(3, accountType.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update account type", e);
        }
    }

    public static void delete(AccountType accountType) {
        String sql = "DELETE FROM AccountType WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, accountType.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete account type", e);
        }
    }
}
