/*
 * Stores string settings as rows of one AppSetting key/value table, opening a fresh connection
 * from Database for each call. initSchema must run before the other methods can find the table.
 * getValue returns null for a missing key, and setValue with null deletes the row, so callers
 * cannot tell a cleared setting from one never saved. Each SQLException is rethrown as
 * IllegalStateException with the key in the message.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class AppSettingDAO {
    private AppSettingDAO() {}

    public static void initSchema() {
        String createSql = "CREATE TABLE IF NOT EXISTS AppSetting (" +
                "SETTING_KEY VARCHAR(100) PRIMARY KEY, " +
                "SETTING_VALUE VARCHAR(2000))";
        // Sets SETTING_VALUE to 2000 characters on a table whose column is narrower; on a table
        // just created here it restates the same type. It runs on every init.
        String widen = "ALTER TABLE AppSetting ALTER COLUMN SETTING_VALUE VARCHAR(2000)";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(createSql);
            statement.execute(widen);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize AppSetting schema", e);
        }
    }

    public static String getValue(String key) {
        String sql = "SELECT SETTING_VALUE FROM AppSetting WHERE SETTING_KEY = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                // SETTING_KEY is the primary key, so at most one row can match.
                if (resultSet.next()) return resultSet.getString("SETTING_VALUE");
            }
            return null;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read setting " + key, e);
        }
    }

    public static void setValue(String key, String value) {
        // A null value removes the row instead of storing SQL NULL, so a later getValue returns
        // null either way.
        if (value == null) {
            clearValue(key);
            return;
        }
        // MERGE with KEY updates the row whose key matches or inserts a new one, so saving one key
        // repeatedly leaves a single row.
        String sql = "MERGE INTO AppSetting (SETTING_KEY, SETTING_VALUE) KEY (SETTING_KEY) VALUES (?, ?)";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save setting " + key, e);
        }
    }

    private static void clearValue(String key) {
        String sql = "DELETE FROM AppSetting WHERE SETTING_KEY = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to clear setting " + key, e);
        }
    }
}
