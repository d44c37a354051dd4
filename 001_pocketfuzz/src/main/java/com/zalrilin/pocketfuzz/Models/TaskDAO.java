/*
 * Stores Task rows through JDBC, with each method opening its own connection from Database in
 * try-with-resources and rethrowing any SQLException as IllegalStateException with a message
 * naming the operation. initSchema must run before the other methods so the table and all its
 * columns exist. Dates pass through setNullableDate on the way in and through mapRow on the way
 * out, which also turns the stored priority name back into a TaskPriority. Reads return a JavaFX
 * ObservableList that UI lists can bind to directly.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class TaskDAO {

    private TaskDAO() {}

    public static void initSchema() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS Task (" +
                            "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                            "NAME CHARACTER VARYING(200) NOT NULL, " +
                            "DESCRIPTION CLOB, " +
                            "PRIORITY VARCHAR(10) NOT NULL, " +
                            "DUE_DATE DATE, " +
                            "NOTIFICATIONS_ENABLED BOOLEAN NOT NULL DEFAULT FALSE, " +
                            "NOTIFICATION_THRESHOLD_DAYS INT NOT NULL DEFAULT 0, " +
                            "COMPLETED BOOLEAN NOT NULL DEFAULT FALSE, " +
                            "COMPLETION_DATE DATE, " +
                            "NOTES CLOB" +
                            ")"
            );
            // These statements bring an existing Task table that lacks any of these columns up to
            // the shape created above, and are no-ops when the columns exist; the NOT NULL default
            // of 0 gives existing rows a threshold value.
            statement.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS NOTIFICATION_THRESHOLD_DAYS INT NOT NULL DEFAULT 0");
            statement.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS COMPLETION_DATE DATE");
            statement.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS NOTES CLOB");
            statement.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS DESCRIPTION CLOB");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Task schema", e);
        }
    }

    public static ObservableList<Task> findAll() {
        ObservableList<Task> results = FXCollections.observableArrayList();
        // Sort order: open tasks before completed ones, then HIGH, MEDIUM, then any other
        // priority, then dated before undated, earliest due date first, and name as the final
        // tie-break; an open HIGH task due next week precedes an open MEDIUM task due tomorrow.
        String sql = "SELECT ID, NAME, DESCRIPTION, PRIORITY, DUE_DATE, NOTIFICATIONS_ENABLED, NOTIFICATION_THRESHOLD_DAYS, COMPLETED, COMPLETION_DATE, NOTES FROM Task " +
                "ORDER BY COMPLETED, " +
                "CASE PRIORITY WHEN 'HIGH' THEN 0 WHEN 'MEDIUM' THEN 1 ELSE 2 END, " +
                "DUE_DATE IS NULL, DUE_DATE, NAME";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                results.add(mapRow(resultSet));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load tasks", e);
        }
        return results;
    }

    /**
     * The form the shared Tasks and Import / Export screens call; those set no description.
     */
    public static Task create(String name, TaskPriority priority, LocalDate dueDate, boolean notificationsEnabled, int notificationThresholdDays, String notes) {
        return create(name, null, priority, dueDate, notificationsEnabled, notificationThresholdDays, notes);
    }

    public static Task create(String name, String description, TaskPriority priority, LocalDate dueDate, boolean notificationsEnabled, int notificationThresholdDays, String notes) {
        // COMPLETED is always inserted as FALSE and COMPLETION_DATE is left NULL, so new tasks
        // start open.
        String sql = "INSERT INTO Task (NAME, DESCRIPTION, PRIORITY, DUE_DATE, NOTIFICATIONS_ENABLED, NOTIFICATION_THRESHOLD_DAYS, COMPLETED, NOTES) VALUES (?, ?, ?, ?, ?, ?, FALSE, ?)";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name);
            statement.setString(2, description);
            // The priority is stored by its enum name, which mapRow relies on to read it back; a
            // null priority throws NullPointerException here.
            statement.setString(3, priority.name());
            setNullableDate(statement, 4, dueDate);
            statement.setBoolean(5, notificationsEnabled);
            statement.setInt(6, notificationThresholdDays);
            statement.setString(7, notes);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // The returned Task combines the caller's values with the generated ID and no
                // completion date, rather than re-reading the row.
                keys.next();
                return new Task(keys.getInt(1), name, description, priority, dueDate, notificationsEnabled, notificationThresholdDays, false, null, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create task", e);
        }
    }

    public static void update(Task task) {
        // Every column is overwritten from the task, including COMPLETED and COMPLETION_DATE
        // exactly as the object holds them; the row is located by ID.
        String sql = "UPDATE Task SET NAME = ?, DESCRIPTION = ?, PRIORITY = ?, DUE_DATE = ?, NOTIFICATIONS_ENABLED = ?, NOTIFICATION_THRESHOLD_DAYS = ?, COMPLETED = ?, COMPLETION_DATE = ?, NOTES = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, task.getName());
            statement.setString(2, task.getDescription());
            statement.setString(3, task.getPriority().name());
            setNullableDate(statement, 4, task.getDueDate());
            statement.setBoolean(5, task.isNotificationsEnabled());
            statement.setInt(6, task.getNotificationThresholdDays());
            statement.setBoolean(7, task.isCompleted());
            setNullableDate(statement, 8, task.getCompletionDate());
            statement.setString(9, task.getNotes());
            statement.setInt(10, task.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update task", e);
        }
    }

    public static void setCompleted(int taskId, boolean completed) {
        String sql = "UPDATE Task SET COMPLETED = ?, COMPLETION_DATE = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setBoolean(1, completed);
            // Completing stamps today's date; reopening clears the completion date to NULL.
            setNullableDate(statement, 2, completed ? LocalDate.now() : null);
            statement.setInt(3, taskId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update task completion", e);
        }
    }

    public static void delete(Task task) {
        // Only the task's ID is used to locate the row.
        String sql = "DELETE FROM Task WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, task.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete task", e);
        }
    }

    public static void deleteAll() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM Task");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all tasks", e);
        }
    }

    public static int count() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Task")) {
            // COUNT(*) always yields one row, so next() is called without checking its result.
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count tasks", e);
        }
    }

    /**
     * Writes an SQL NULL of DATE type for a missing date, since Date.valueOf cannot take null.
     */
    private static void setNullableDate(PreparedStatement statement, int index, LocalDate date) throws SQLException {
        if (date == null) {
            statement.setNull(index, Types.DATE);
        } else {
            statement.setDate(index, Date.valueOf(date));
        }
    }

    private static Task mapRow(ResultSet resultSet) throws SQLException {
        Date dueDate = resultSet.getDate("DUE_DATE");
        Date completionDate = resultSet.getDate("COMPLETION_DATE");
        // A priority string not matching a TaskPriority constant makes valueOf throw
        // IllegalArgumentException; getDate returns null for NULL columns, which is kept as a null
        // LocalDate.
        return new Task(
                resultSet.getInt("ID"),
                resultSet.getString("NAME"),
                resultSet.getString("DESCRIPTION"),
                TaskPriority.valueOf(resultSet.getString("PRIORITY")),
                dueDate == null ? null : dueDate.toLocalDate(),
                resultSet.getBoolean("NOTIFICATIONS_ENABLED"),
                resultSet.getInt("NOTIFICATION_THRESHOLD_DAYS"),
                resultSet.getBoolean("COMPLETED"),
                completionDate == null ? null : completionDate.toLocalDate(),
                resultSet.getString("NOTES")
        );
    }
}
