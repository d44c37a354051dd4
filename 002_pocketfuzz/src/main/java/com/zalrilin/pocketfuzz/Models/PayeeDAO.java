/*
 * Static gateway between Payee objects and the Payee table. Each method opens its own connection
 * from Database.getConnection(), runs one statement, closes everything through try-with-resources,
 * and rethrows any SQLException as an IllegalStateException that keeps the cause. initSchema must
 * run before the other methods, because they assume the table and its NOTES and IS_SAMPLE columns
 * exist. Reads build new Payee objects, and writes act on rows by ID. The IS_SAMPLE flag is set
 * only through markSample and is used only by countSample and deleteAllSample; findAll and create
 * ignore it.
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

public final class PayeeDAO {

    /**
     * No instances: every operation is a static method.
     */
    private PayeeDAO() {}

    public static void initSchema() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS Payee ("
                    + "ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "NAME CHARACTER VARYING(100) NOT NULL, "
                    + "NOTES CLOB"
                    + ")");
            // On a table that exists without these columns, the two ALTERs add them; on a freshly
            // created table the NOTES one changes nothing. IS_SAMPLE defaults to FALSE, so rows
            // inserted by create count as real data.
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS NOTES CLOB");
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Payee schema", e);
        }
    }

    public static ObservableList<Payee> findAll() {
        ObservableList<Payee> results = FXCollections.observableArrayList();
        // Rows come back sorted by NAME, which also decides which payee findByName returns when
        // several names match.
        String sql = "SELECT ID, NAME, NOTES FROM Payee ORDER BY NAME";
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                results.add(new Payee(resultSet.getInt("ID"), resultSet.getString("NAME"), resultSet.getString("NOTES")));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load payees", e);
        }
        return results;
    }

    /**
     * Null or blank input returns null without touching the database. Only the argument is trimmed
     * and case is ignored, so "  rent " finds a stored "Rent", but a stored name with its own
     * surrounding spaces would not match. The whole table is loaded through findAll and scanned,
     * so the cost grows with the number of payees; the first match in name order wins.
     */
    public static Payee findByName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String target = name.trim();
        for (Payee payee : findAll()) {
            if (payee.getName().equalsIgnoreCase(target)) {
                return payee;
            }
        }
        return null;
    }

    public static Payee create(String name) {
        return create(name, null);
    }

    public static Payee create(String name, String notes) {
        String sql = "INSERT INTO Payee (NAME, NOTES) VALUES (?, ?)";
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name);
            statement.setString(2, notes);
            statement.executeUpdate();
            // The new ID comes from the generated key, and the returned Payee is built from the
            // arguments rather than re-read from the table. A null name violates NAME NOT NULL and
            // surfaces as IllegalStateException.
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return new Payee(keys.getInt(1), name, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create payee", e);
        }
    }

    /**
     * Matches on ID only; if no row has that ID, nothing changes and no error is raised.
     */
    public static void update(Payee payee) {
        String sql = "UPDATE Payee SET NAME = ?, NOTES = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, payee.getName());
            statement.setString(2, payee.getNotes());
            statement.setInt(3, payee.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update payee", e);
        }
    }

    /**
     * Removes the row with this payee's ID. The Recurring table's PAYEE_ID foreign key makes this
     * fail while a recurring entry still refers to the payee.
     */
    public static void delete(Payee payee) {
        String sql = "DELETE FROM Payee WHERE ID = ?";
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, payee.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete payee", e);
        }
    }

    public static void deleteAll() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement()) {
            // Recurring.PAYEE_ID references Payee(ID), so this DELETE fails while any recurring
            // entry points at a payee; the message tells the caller to clear the referencing rows
            // first.
            statement.execute("DELETE FROM Payee");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all payees. Delete referencing transactions and recurring entries first.", e);
        }
    }

    public static int count() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Payee")) {
            // COUNT(*) always yields exactly one row, so a single next() positions the cursor on
            // it.
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count payees", e);
        }
    }

    /**
     * Flags one row by ID so that countSample and deleteAllSample include it; an unknown ID
     * updates nothing.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement("UPDATE Payee SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark payee as sample data", e);
        }
    }

    public static int countSample() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Payee WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample payees", e);
        }
    }

    public static void deleteAllSample() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement()) {
            // Removes only flagged rows and, like deleteAll, fails if a recurring entry references
            // one of them.
            statement.execute("DELETE FROM Payee WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample payees", e);
        }
    }
}
