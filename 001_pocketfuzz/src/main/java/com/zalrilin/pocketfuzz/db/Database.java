package com.zalrilin.pocketfuzz.db;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * All callers share one H2 connection per process. They only ever get it wrapped so that close()
 * does nothing; only closeConnection() and switchDatabase() really close it.
 */
public final class Database {

    // Guards the shared connection and database switches.
    private static final Object connectionLock = new Object();
    // volatile so a switch to a different database is immediately visible to any other thread's
    // getConnection() call, even if it happens right as the switch takes place.
    private static volatile Path currentBasePath;
    /**
     * Read and written only while holding connectionLock. Null means the next getConnection()
     * opens a fresh connection.
     */
    private static Connection realConnection;

    static {
        // Runs once at class load. A blank or absent config entry falls back to the default path.
        // An unreadable config file makes AppConfig throw, which fails class initialization.
        currentBasePath = AppConfig.getDatabasePath().orElseGet(Database::getDefaultBasePath);
    }

    private Database() {
    }

    public static Path getDefaultBasePath() {
        // This is a base path without extension; H2 adds ".mv.db" to it when it creates the file.
        return Path.of(System.getProperty("user.home"), ".pocketfuzz-business", "pocketfuzz");
    }

    public static Path getCurrentBasePath() {
        return currentBasePath;
    }

    /**
     * Closes the current database connection and points the app at a different database file,
     * persisting that choice in the same app-config file used for the license key.
     */
    public static void switchDatabase(Path newBasePath) {
        synchronized (connectionLock) {
            // The old connection is closed before the path changes, so the next getConnection()
            // opens the new file rather than reusing the old one.
            closeConnection();
            currentBasePath = newBasePath;
            AppConfig.setDatabasePath(newBasePath);
        }
    }

    public static Connection getConnection() throws SQLException {
        synchronized (connectionLock) {
            // A connection is reopened when it is closed, or when isValid() fails within a
            // 2-second timeout.
            if (realConnection == null || realConnection.isClosed() || !realConnection.isValid(2)) {
                // AUTO_SERVER=TRUE lets a second process open the same file through H2's mixed
                // mode instead of failing on the file lock.
                String jdbcUrl = "jdbc:h2:" + currentBasePath + ";AUTO_SERVER=TRUE";
                realConnection = DriverManager.getConnection(jdbcUrl, "sa", "");
            }
            // Each call returns a new proxy, but every proxy forwards to the same connection, so
            // auto-commit and transaction state are shared across callers.
            return wrapWithNoOpClose(realConnection);
        }
    }

    public static void closeConnection() {
        synchronized (connectionLock) {
            if (realConnection != null) {
                try {
                    if (!realConnection.isClosed()) {
                        realConnection.close();
                    }
                } catch (SQLException ignored) {
                    // Shutting down anyway - no useful recovery here.
                }
                realConnection = null;
            }
        }
    }

    /**
     * Returns a Connection whose close() is a no-op, so try-with-resources blocks throughout the
     * codebase don't accidentally close the one shared H2 connection.
     */
    private static Connection wrapWithNoOpClose(Connection real) {
        InvocationHandler handler = (proxy, method, args) -> {
            // Only the no-argument close() is swallowed; every other call is forwarded.
            if ("close".equals(method.getName()) && (args == null || args.length == 0)) {
                return null;
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // The cause is unwrapped so callers see the driver's SQLException rather than
                // InvocationTargetException.
                throw e.getCause();
            }
        };

        return (Connection) Proxy.newProxyInstance(
                Database.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                handler);
    }

    public static void initSchema() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS click_log (
                        id INT AUTO_INCREMENT PRIMARY KEY,
                        clicked_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)
                    """);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize database schema", e);
        }
    }

    /**
     * Tells H2 to back up the whole open database to a standalone zip file, using H2's own
     * {@code BACKUP TO} command. Backups are written to a sibling "backups" folder next to the
     * current database.
     */
    public static Path backupNow() throws SQLException {
        try {
            // Backups go in a sibling folder of the base path. For example, ".../pocketfuzz"
            // produces ".../backups/pocketfuzz-backup-yyyyMMdd-HHmmss.zip". Two backups in the
            // same second get the same name.
            Path backupDir = currentBasePath.toAbsolutePath().getParent().resolve("backups");
            Files.createDirectories(backupDir);
            String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
            Path backupFile = backupDir.resolve(currentBasePath.getFileName() + "-backup-" + timestamp + ".zip");

            try (Connection connection = getConnection();
                 Statement statement = connection.createStatement()) {
                // Single quotes are doubled so the path stays a valid SQL string literal.
                statement.execute("BACKUP TO '" + backupFile.toString().replace("'", "''") + "'");
            }
            return backupFile;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create backup directory", e);
        }
    }

    public static long recordClickAndGetTotal() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO click_log DEFAULT VALUES");
            try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM click_log")) {
                // COUNT(*) always returns exactly one row, so the unchecked next() is enough.
                resultSet.next();
                return resultSet.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to record click in database", e);
        }
    }
}
