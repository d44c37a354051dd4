/*
 * Static data-access methods for the Payee table; each opens its own connection from Database and
 * closes it through try-with-resources. initSchema must run before the others: it creates the
 * table, then adds any column the table lacks, so it can run on every start. Reads build Payee
 * objects into a JavaFX observable list, writes bind values through prepared statements, and every
 * SQLException is rethrown as IllegalStateException with the cause kept. Rows flagged IS_SAMPLE
 * can be counted and deleted separately from the user's own rows.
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

    private PayeeDAO() {
    }

    /**
     * Idempotent: the CREATE and each ALTER use IF NOT EXISTS.
     */
    public static void initSchema() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS Payee (" +
                    "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                    "NAME CHARACTER VARYING(100) NOT NULL, " +
                    "NOTES CLOB)");
            // IF NOT EXISTS makes each ALTER a no-op where the column is already present, as NOTES
            // is on a table the CREATE above just made.
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS NOTES CLOB");
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS EMAIL_ADDRESS CHARACTER VARYING(200)");
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS PHONE CHARACTER VARYING(50)");
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS ADDRESS CLOB");
            // NOT NULL with a default of 'OTHER' fills existing rows, so findAll's valueOf always
            // gets text; text that is not a PayeeType constant name would throw
            // IllegalArgumentException there.
            statement.execute("ALTER TABLE Payee ADD COLUMN IF NOT EXISTS TYPE VARCHAR(10) DEFAULT 'OTHER' NOT NULL");
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Payee schema", e);
        }
    }

    public static ObservableList<Payee> findAll() {
        ObservableList<Payee> results = FXCollections.observableArrayList();
        // Rows come back sorted by NAME in the database's collation.
        String sql = "SELECT ID, NAME, NOTES, EMAIL_ADDRESS, PHONE, ADDRESS, TYPE FROM Payee ORDER BY NAME";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                results.add(new Payee(resultSet.getInt("ID"), resultSet.getString("NAME"),
                        resultSet.getString("NOTES"), resultSet.getString("EMAIL_ADDRESS"),
                        resultSet.getString("PHONE"), resultSet.getString("ADDRESS"),
                        PayeeType.valueOf(resultSet.getString("TYPE"))));
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to load payees", e);
        }
        return results;
    }

    /**
     * Trims only the argument and compares case-insensitively, so a stored "Acme " does not match
     * "acme". It loads every payee and returns the first match in name order, or null for a blank
     * name or no match.
     */
    public static Payee findByName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        for (Payee payee : findAll()) {
            if (payee.getName().equalsIgnoreCase(trimmed)) {
                return payee;
            }
        }
        return null;
    }

    /**
     * These overloads fill missing fields with null and the type with OTHER.
     */
    public static Payee create(String name) {
        return create(name, null);
    }

    public static Payee create(String name, String notes) {
        return create(name, notes, null, null, null);
    }

    public static Payee create(String name, String notes, String emailAddress, String phone, String address) {
        return create(name, notes, emailAddress, phone, address, PayeeType.OTHER);
    }

    public static Payee create(String name, String notes, String emailAddress, String phone, String address, PayeeType type) {
        // A null type is stored as OTHER, and the returned Payee carries the same type.
        PayeeType effectiveType = type == null ? PayeeType.OTHER : type;
        String sql = "INSERT INTO Payee (NAME, NOTES, EMAIL_ADDRESS, PHONE, ADDRESS, TYPE) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name);
            statement.setString(2, notes);
            statement.setString(3, emailAddress);
            statement.setString(4, phone);
            statement.setString(5, address);
            statement.setString(6, effectiveType.name());
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // A single-row insert yields one key row, whose first column is the new ID.
                keys.next();
                // Built from the arguments rather than re-read, so the name is exactly as passed,
                // untrimmed.
                return new Payee(keys.getInt(1), name, notes, emailAddress, phone, address, effectiveType);
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to create payee", e);
        }
    }

    /**
     * Overwrites all six editable columns for the payee's ID and leaves IS_SAMPLE alone; an
     * unknown ID changes no row and raises no error.
     */
    public static void update(Payee payee) {
        String sql = "UPDATE Payee SET NAME = ?, NOTES = ?, EMAIL_ADDRESS = ?, PHONE = ?, ADDRESS = ?, TYPE = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, payee.getName());
            statement.setString(2, payee.getNotes());
            statement.setString(3, payee.getEmailAddress());
            statement.setString(4, payee.getPhone());
            statement.setString(5, payee.getAddress());
            statement.setString(6, payee.getType().name());
            statement.setInt(7, payee.getId());
            statement.executeUpdate();
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to update payee", e);
        }
    }

    /**
     * A missing ID deletes nothing without error; a failure keeps the SQLException as the cause of
     * the message.
     */
    public static void delete(Payee payee) {
        String sql = "DELETE FROM Payee WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, payee.getId());
            statement.executeUpdate();
        }
        catch (SQLException e) {
            throw new IllegalStateException(
                    "Failed to delete payee. Delete referencing transactions, recurring entries, invoices, and bills first.", e);
        }
    }

    /**
     * Removes sample rows and user rows alike.
     */
    public static void deleteAll() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM Payee");
        }
        catch (SQLException e) {
            throw new IllegalStateException(
                    "Failed to delete all payees. Delete referencing transactions, recurring entries, invoices, and bills first.", e);
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so next() is not checked.
     */
    public static int count() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Payee")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to count payees", e);
        }
    }

    /**
     * An id with no row changes nothing.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE Payee SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to mark payee as sample data", e);
        }
    }

    /**
     * Rows whose IS_SAMPLE is NULL are not counted; the column defaults to FALSE.
     */
    public static int countSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Payee WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample payees", e);
        }
    }

    /**
     * Leaves unflagged rows untouched; referencing rows can make this fail just as they can for
     * delete.
     */
    public static void deleteAllSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM Payee WHERE IS_SAMPLE = TRUE");
        }
        catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample payees", e);
        }
    }
}
