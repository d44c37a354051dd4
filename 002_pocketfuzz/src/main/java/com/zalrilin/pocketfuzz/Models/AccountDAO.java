/*
 * Stores and loads account rows in the Account table through static methods, each opening its own
 * connection from Database.getConnection() and closing it with try-with-resources before
 * returning. Every SQLException is wrapped in an IllegalStateException, so callers see unchecked
 * failures. initSchema must run before the other methods because it creates the table and adds the
 * NOTES and IS_SAMPLE columns. Rows become Account objects through mapRow, while the IS_SAMPLE
 * flag is only set, counted and deleted by SQL and never read into an Account.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Creates and loads account records backed by the Account table.
 */
public final class AccountDAO {
    /**
     * Private constructor: the class only offers static methods and is never instantiated.
     */
    private AccountDAO() {
    }

    public static void initSchema() {
        // AccountType is set up first because Account's ACCOUNT_TYPE_ID foreign key references
        // AccountType(ID), and the reference needs that table to exist.
        AccountTypeDAO.initSchema();
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement()) {
            String create = """
                CREATE TABLE IF NOT EXISTS Account (
                    ID INT AUTO_INCREMENT PRIMARY KEY,
                    NAME CHARACTER VARYING(100) NOT NULL,
                    ACCOUNT_TYPE_ID INT NOT NULL,
                    OPENING_BALANCE DECIMAL(15,2) NOT NULL DEFAULT 0,
                    OPENING_DATE DATE NOT NULL,
                    NOTES CLOB,
                    FOREIGN KEY (ACCOUNT_TYPE_ID) REFERENCES AccountType(ID)
                )
            """;
            stmt.execute(create);
            // IF NOT EXISTS turns both ALTER statements into no-ops on a table that already has
            // the column, so initSchema can run on every start; a table created before NOTES was
            // in the CREATE text gets the column here.
            stmt.execute("ALTER TABLE Account ADD COLUMN IF NOT EXISTS NOTES CLOB");
            // IS_SAMPLE exists only through this ALTER and defaults to FALSE, so rows inserted by
            // create() count as real data until markSample flags them.
            stmt.execute("ALTER TABLE Account ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Account schema", e);
        }
    }

    public static ObservableList<Account> findAll() {
        ObservableList<Account> results = FXCollections.observableArrayList();
        // The select list must keep every column that mapRow reads by name. Rows come back sorted
        // by NAME, so the list is in name order, not id order.
        String sql = "SELECT ID, NAME, ACCOUNT_TYPE_ID, OPENING_BALANCE, OPENING_DATE, NOTES FROM Account ORDER BY NAME";
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // An empty table yields an empty, non-null list.
                results.add(mapRow(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load accounts", e);
        }
        return results;
    }

    /**
     * Inserts one row and builds the Account from the arguments rather than re-reading the row.
     * The only value taken from the database is the generated ID.
     */
    public static Account create(String name, int accountTypeId, double openingBalance, LocalDate openingDate, String notes) {
        String sql = "INSERT INTO Account (NAME, ACCOUNT_TYPE_ID, OPENING_BALANCE, OPENING_DATE, NOTES) VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setInt(2, accountTypeId);
            ps.setDouble(3, openingBalance);
            // Date.valueOf throws NullPointerException on a null openingDate, before any SQL runs;
            // the column is NOT NULL in any case.
            ps.setDate(4, Date.valueOf(openingDate));
            ps.setString(5, notes);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Assumes the insert produced exactly one generated key row; column 1 holds the
                // new ID.
                rs.next();
                return new Account(rs.getInt(1), name, accountTypeId, openingBalance, openingDate, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create account", e);
        }
    }

    /**
     * Rewrites every editable column of the row matched by account.getId(). An id that matches no
     * row changes nothing and raises no error, because the update count is ignored.
     */
    public static void update(Account account) {
        String sql = "UPDATE Account SET NAME = ?, ACCOUNT_TYPE_ID = ?, OPENING_BALANCE = ?, OPENING_DATE = ?, NOTES = ? WHERE ID = ?";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, account.getName());
            ps.setInt(2, account.getAccountTypeId());
            ps.setDouble(3, account.getOpeningBalance());
            ps.setDate(4, Date.valueOf(account.getOpeningDate()));
            ps.setString(5, account.getNotes());
            ps.setInt(6, account.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update account", e);
        }
    }

    /**
     * Removes the row by id; an unknown id is silently a no-op.
     */
    public static void delete(Account account) {
        String sql = "DELETE FROM Account WHERE ID = ?";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, account.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete account", e);
        }
    }

    /** Deletes every account; referencing transactions/recurring entries must be cleared first. */
    public static void deleteAll() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement()) {
            // Fails while any transaction or recurring entry still references an account, and the
            // wrapped message tells the caller to clear those first.
            stmt.execute("DELETE FROM Account");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all accounts. Delete referencing transactions and recurring entries first.", e);
        }
    }

    public static int count() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Account")) {
            // COUNT(*) always returns exactly one row, so next() is safe without a check and an
            // empty table gives 0.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count accounts", e);
        }
    }

    /** Marks an existing account as sample data. */
    public static void markSample(int accountId) {
        // Only sets the flag; an id that matches no row updates nothing.
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE Account SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            ps.setInt(1, accountId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark account as sample data", e);
        }
    }

    /** Number of accounts marked as sample data. */
    public static int countSample() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Account WHERE IS_SAMPLE = TRUE")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample accounts", e);
        }
    }

    /** Deletes every account marked as sample data. */
    public static void deleteAllSample() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement()) {
            // The sample flag is the only filter here, so rows created by create() and never
            // marked are kept.
            stmt.execute("DELETE FROM Account WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample accounts", e);
        }
    }

    /**
     * Reads columns by label, so it works with any query whose select list includes these six
     * names. NOTES may come back null; OPENING_DATE is NOT NULL, so toLocalDate() has a value to
     * convert.
     */
    private static Account mapRow(ResultSet rs) throws SQLException {
        return new Account(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getInt("ACCOUNT_TYPE_ID"),
                rs.getDouble("OPENING_BALANCE"),
                rs.getDate("OPENING_DATE").toLocalDate(),
                rs.getString("NOTES")
        );
    }
}
