/*
 * Reads and writes the Task table over JDBC, taking one connection from Database.getConnection per
 * call and closing it with try-with-resources. initSchema must run before the other methods so
 * that the table and all its columns exist. Priority is stored as the TaskPriority constant name
 * and dates as SQL DATE, with setNullableDate and mapRow converting in each direction. Each
 * SQLException is rethrown as an unchecked IllegalStateException with a short message.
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

/**
 * Data access object for Task rows.
 */
public final class TaskDAO {

    private TaskDAO() {
    }

    /**
     * Can run on every start: each statement uses IF NOT EXISTS, so repeated calls leave an
     * existing table and its rows as they are.
     */
    public static void initSchema() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement()) {
            // This CREATE already holds every column; the ALTER statements below only take effect
            // on a Task table that exists without those columns, since CREATE TABLE IF NOT EXISTS
            // leaves an existing table unchanged.
            stmt.execute("CREATE TABLE IF NOT EXISTS Task ("
                    + "ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "NAME CHARACTER VARYING(200) NOT NULL, "
                    + "PRIORITY VARCHAR(10) NOT NULL, "
                    + "DUE_DATE DATE, "
                    + "NOTIFICATIONS_ENABLED BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "NOTIFICATION_THRESHOLD_DAYS INT NOT NULL DEFAULT 0, "
                    + "COMPLETED BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "COMPLETION_DATE DATE, "
                    + "NOTES CLOB)");
            // NOT NULL DEFAULT 0 lets the column be added to a table that already has rows.
            stmt.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS NOTIFICATION_THRESHOLD_DAYS INT NOT NULL DEFAULT 0");
            stmt.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS COMPLETION_DATE DATE");
            stmt.execute("ALTER TABLE Task ADD COLUMN IF NOT EXISTS NOTES CLOB");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Task schema", e);
        }
    }

    public static ObservableList<Task> findAll() {
        // A JavaFX observable list, so the result can be handed straight to a JavaFX control.
        ObservableList<Task> results = FXCollections.observableArrayList();
        // Open tasks come before completed ones (FALSE sorts first), then HIGH, MEDIUM and any
        // other priority, then dated tasks by date before undated ones, then by name. Example: an
        // open HIGH task with no date comes before an open LOW task due tomorrow.
        String sql = "SELECT ID, NAME, PRIORITY, DUE_DATE, NOTIFICATIONS_ENABLED, "
                + "NOTIFICATION_THRESHOLD_DAYS, COMPLETED, COMPLETION_DATE, NOTES "
                + "FROM Task "
                + "ORDER BY COMPLETED, "
                + "CASE PRIORITY WHEN 'HIGH' THEN 0 WHEN 'MEDIUM' THEN 1 ELSE 2 END, "
                + "DUE_DATE IS NULL, DUE_DATE, NAME";
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                results.add(mapRow(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load tasks", e);
        }
        return results;
    }

    public static Task create(String name, TaskPriority priority, LocalDate dueDate,
                              boolean notificationsEnabled, int notificationThresholdDays,
                              String notes) {
        // COMPLETED is written as FALSE and COMPLETION_DATE is left out, so a new task starts open
        // with no completion date.
        String sql = "INSERT INTO Task (NAME, PRIORITY, DUE_DATE, NOTIFICATIONS_ENABLED, "
                + "NOTIFICATION_THRESHOLD_DAYS, COMPLETED, NOTES) VALUES (?, ?, ?, ?, ?, FALSE, ?)";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            // priority must not be null; its constant name is what mapRow later passes to
            // TaskPriority.valueOf.
            ps.setString(2, priority.name());
            setNullableDate(ps, 3, dueDate);
            ps.setBoolean(4, notificationsEnabled);
            ps.setInt(5, notificationThresholdDays);
            ps.setString(6, notes);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The returned Task is built from the arguments plus the generated ID rather than
                // read back from the table.
                keys.next();
                return new Task(keys.getInt(1), name, priority, dueDate,
                        notificationsEnabled, notificationThresholdDays, false, null, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create task", e);
        }
    }

    public static void update(Task task) {
        // Writes every column from the task object, completion fields included; if no row has this
        // ID, nothing changes and no error is raised.
        String sql = "UPDATE Task SET NAME = ?, PRIORITY = ?, DUE_DATE = ?, NOTIFICATIONS_ENABLED = ?, "
                + "NOTIFICATION_THRESHOLD_DAYS = ?, COMPLETED = ?, COMPLETION_DATE = ?, NOTES = ? "
                + "WHERE ID = ?";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, task.getName());
            ps.setString(2, task.getPriority().name());
            setNullableDate(ps, 3, task.getDueDate());
            ps.setBoolean(4, task.isNotificationsEnabled());
            ps.setInt(5, task.getNotificationThresholdDays());
            ps.setBoolean(6, task.isCompleted());
            setNullableDate(ps, 7, task.getCompletionDate());
            ps.setString(8, task.getNotes());
            ps.setInt(9, task.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update task", e);
        }
    }

    /**
     * Completes or reopens an existing task, stamping today's date on completion.
     */
    public static void setCompleted(int taskId, boolean completed) {
        String sql = "UPDATE Task SET COMPLETED = ?, COMPLETION_DATE = ? WHERE ID = ?";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setBoolean(1, completed);
            // Reopening writes NULL so that a reopened task carries no old completion date;
            // completing stamps the system's current date.
            setNullableDate(ps, 2, completed ? LocalDate.now() : null);
            ps.setInt(3, taskId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update task completion", e);
        }
    }

    public static void delete(Task task) {
        String sql = "DELETE FROM Task WHERE ID = ?";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, task.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete task", e);
        }
    }

    public static void deleteAll() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute("DELETE FROM Task");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all tasks", e);
        }
    }

    public static int count() {
        try (Connection conn = Database.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Task")) {
            // COUNT(*) returns exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count tasks", e);
        }
    }

    /**
     * Needed because Date.valueOf throws on a null LocalDate; Types.DATE gives the driver the type
     * of the NULL.
     */
    private static void setNullableDate(PreparedStatement ps, int index, LocalDate value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.DATE);
        } else {
            ps.setDate(index, Date.valueOf(value));
        }
    }

    private static Task mapRow(ResultSet rs) throws SQLException {
        // getDate returns null for SQL NULL, hence the null checks before toLocalDate.
        Date dueDate = rs.getDate("DUE_DATE");
        Date completionDate = rs.getDate("COMPLETION_DATE");
        // TaskPriority.valueOf throws IllegalArgumentException if a stored priority is not a
        // constant name; the column names read here must all appear in the SELECT list of findAll.
        return new Task(
                rs.getInt("ID"),
                rs.getString("NAME"),
                TaskPriority.valueOf(rs.getString("PRIORITY")),
                dueDate == null ? null : dueDate.toLocalDate(),
                rs.getBoolean("NOTIFICATIONS_ENABLED"),
                rs.getInt("NOTIFICATION_THRESHOLD_DAYS"),
                rs.getBoolean("COMPLETED"),
                completionDate == null ? null : completionDate.toLocalDate(),
                rs.getString("NOTES")
        );
    }
}
