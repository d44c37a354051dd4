/*
 * Keeps a category tree in a Category table whose PARENT_ID refers to another Category row, plus a
 * CategoryPayee table that links categories to payees. initSchema builds the Payee schema first,
 * adds later columns with idempotent ALTERs, and seeds two parentless roots when the table is
 * empty. Roots are told apart from all other rows by a null PARENT_ID, which the count and
 * delete-all methods rely on. Rows flagged IS_SAMPLE can be counted and removed as a group. Each
 * method opens its own connection and rethrows SQLException as IllegalStateException.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class CategoryDAO {
    private CategoryDAO() {}

    public static void initSchema() {
        // Payee must exist before the CategoryPayee foreign key on PAYEE_ID can be created below.
        PayeeDAO.initSchema();
        String categoryTable = "CREATE TABLE IF NOT EXISTS Category (" +
                "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                "NAME CHARACTER VARYING(100) NOT NULL, " +
                "PARENT_ID INT, " +
                "NOTES CLOB, " +
                "FOREIGN KEY (PARENT_ID) REFERENCES Category(ID))";
        // ADD COLUMN IF NOT EXISTS lets both migrations run on every start: they add the column to
        // a table that lacks it and do nothing otherwise.
        String categoryNotesMigration =
                "ALTER TABLE Category ADD COLUMN IF NOT EXISTS NOTES CLOB";
        String categorySampleMigration =
                "ALTER TABLE Category ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE";
        String categoryPayeeTable = "CREATE TABLE IF NOT EXISTS CategoryPayee (" +
                "CATEGORY_ID INT NOT NULL, " +
                "PAYEE_ID INT NOT NULL, " +
                "PRIMARY KEY (CATEGORY_ID, PAYEE_ID), " +
                "FOREIGN KEY (CATEGORY_ID) REFERENCES Category(ID) ON DELETE CASCADE, " +
                "FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID) ON DELETE CASCADE)";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(categoryTable);
            statement.execute(categoryNotesMigration);
            statement.execute(categorySampleMigration);
            statement.execute(categoryPayeeTable);
            seedTopLevelIfEmpty(statement);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Category schema", e);
        }
    }

    private static void seedTopLevelIfEmpty(Statement statement) throws SQLException {
        // COUNT(*) returns exactly one row, so the result of next() needs no check. A table
        // holding any row at all is left unseeded.
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Category")) {
            resultSet.next();
            if (resultSet.getInt(1) > 0) return;
        }
        // Both roots get PARENT_ID NULL, the mark that countExceptTopLevel and
        // deleteAllExceptTopLevel use to spare them.
        statement.execute("INSERT INTO Category (NAME, PARENT_ID) VALUES ('Income', NULL), ('Expense', NULL)");
    }

    public static ObservableList<Category> findAll() {
        ObservableList<Category> results = FXCollections.observableArrayList();
        // The list is flat and sorted by name across every level, not grouped under parents.
        String sql = "SELECT ID, NAME, PARENT_ID, NOTES FROM Category ORDER BY NAME";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) results.add(mapRow(resultSet));
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load categories", e);
        }
        return results;
    }

    /**
     * parentId is a primitive int, so every category made here has a non-null parent; parentless
     * rows come only from seeding. The returned Category is built from the arguments and the
     * generated ID without rereading the row.
     */
    public static Category create(String name, int parentId, String notes) {
        String sql = "INSERT INTO Category (NAME, PARENT_ID, NOTES) VALUES (?, ?, ?)";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name);
            statement.setInt(2, parentId);
            statement.setString(3, notes);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // A single inserted row yields exactly one generated key.
                keys.next();
                return new Category(keys.getInt(1), name, parentId, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create category", e);
        }
    }

    public static void update(Category category) {
        // Only name and notes change; PARENT_ID and IS_SAMPLE keep their stored values.
        String sql = "UPDATE Category SET NAME = ?, NOTES = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, category.getName());
            statement.setString(2, category.getNotes());
            statement.setInt(3, category.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update category", e);
        }
    }

    public static void delete(Category category) {
        // Categories the model reports as top-level are refused before the database is touched.
        if (category.isTopLevel()) {
            throw new IllegalStateException("Top-level categories (Income/Expense) cannot be deleted.");
        }
        // A row that still has children violates the PARENT_ID self-reference and the delete fails
        // into the catch below; its CategoryPayee links go with it through ON DELETE CASCADE.
        String sql = "DELETE FROM Category WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, category.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete category. Remove its subcategories first.", e);
        }
    }

    public static void deleteAllExceptTopLevel() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            // H2 checks the PARENT_ID self-reference row by row, so leaves go first, level by level,
            // leaving only the seeded roots. Any other table that references these rows makes the
            // delete fail.
            while (statement.executeUpdate("DELETE FROM Category c WHERE PARENT_ID IS NOT NULL AND NOT EXISTS (SELECT 1 FROM Category k WHERE k.PARENT_ID = c.ID)") > 0) { }
            // Removes any non-root rows the leaf loop did not reach; for a chain Expense > Food >
            // Groceries the loop deletes Groceries on pass one, Food on pass two and stops when
            // pass three deletes 0, so nothing is left here.
            statement.execute("DELETE FROM Category WHERE PARENT_ID IS NOT NULL");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all categories. Delete referencing transactions and recurring entries first.", e);
        }
    }

    /**
     * The seeded roots have no parent and are not counted, so a freshly seeded database returns 0.
     */
    public static int countExceptTopLevel() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Category WHERE PARENT_ID IS NOT NULL")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count categories", e);
        }
    }

    /**
     * Flags a row so countSample and deleteAllSample can find it; an ID with no row updates
     * nothing and raises no error.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE Category SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark category as sample data", e);
        }
    }

    public static int countSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT COUNT(*) FROM Category WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample categories", e);
        }
    }

    public static void deleteAllSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            // One DELETE covers every flagged row, and their CategoryPayee links are removed by ON
            // DELETE CASCADE.
            statement.execute("DELETE FROM Category WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample categories", e);
        }
    }

    public static Set<Integer> findPayeeIds(int categoryId) {
        // A category with no links, or an ID with no row, gives an empty set.
        Set<Integer> ids = new HashSet<>();
        String sql = "SELECT PAYEE_ID FROM CategoryPayee WHERE CATEGORY_ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, categoryId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) ids.add(resultSet.getInt(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load payee associations", e);
        }
        return ids;
    }

    public static void associatePayee(int categoryId, int payeeId) {
        // MERGE on the composite key makes a repeat association a no-op instead of a primary-key
        // violation.
        String sql = "MERGE INTO CategoryPayee (CATEGORY_ID, PAYEE_ID) KEY (CATEGORY_ID, PAYEE_ID) VALUES (?, ?)";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, categoryId);
            statement.setInt(2, payeeId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to associate payee", e);
        }
    }

    public static void disassociatePayee(int categoryId, int payeeId) {
        // Removing a pair that is not linked affects zero rows and raises nothing.
        String sql = "DELETE FROM CategoryPayee WHERE CATEGORY_ID = ? AND PAYEE_ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, categoryId);
            statement.setInt(2, payeeId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to remove payee association", e);
        }
    }

    private static Category mapRow(ResultSet resultSet) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is what tells a parentless root apart from a
        // real parent ID.
        int parentId = resultSet.getInt("PARENT_ID");
        Integer parent = resultSet.wasNull() ? null : parentId;
        return new Category(resultSet.getInt("ID"), resultSet.getString("NAME"), parent, resultSet.getString("NOTES"));
    }
}
