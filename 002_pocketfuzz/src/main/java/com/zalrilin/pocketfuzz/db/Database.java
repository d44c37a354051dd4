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
 * Owns the single shared H2 connection. All opening, closing and path switching happens under
 * CONNECTION_LOCK.
 */
public final class Database {
    private static final Object CONNECTION_LOCK = new Object();
    // The configured database location, or the default one if none is configured.
    private static volatile Path currentBasePath = AppConfig.getDatabasePath()
            .orElseGet(Database::getDefaultBasePath);
    /**
     * Guarded by CONNECTION_LOCK. It is null until the first getConnection() and after
     * closeConnection().
     */
    private static Connection realConnection;

    private Database() {
    }

    /**
     * The base path of the built-in database file, ~/.pocketfuzz/pocketfuzz.mv.db,
     * used when no other database has been chosen.
     */
    public static Path getDefaultBasePath() {
        return Path.of(System.getProperty("user.home"), ".pocketfuzz", "pocketfuzz");
    }

    public static Path getCurrentBasePath() {
        return currentBasePath;
    }

    /**
     * The old connection is closed before the path changes, so the next getConnection() opens the
     * new file. Holding the lock keeps another thread from reopening the old one in between.
     */
    public static void switchDatabase(Path newBasePath) {
        synchronized (CONNECTION_LOCK) {
            closeConnection();
            currentBasePath = newBasePath;
            AppConfig.setDatabasePath(newBasePath);
        }
    }

    /**
     * Returns a connection wrapper whose close() does nothing — so call sites
     * using try-with-resources blocks won't close the shared connection out
     * from under everything else. Real shutdown happens via closeConnection().
     */
    public static Connection getConnection() throws SQLException {
        synchronized (CONNECTION_LOCK) {
            // A connection is reopened if it is closed or fails a two-second validity check, not
            // only when it is missing.
            if (realConnection == null || realConnection.isClosed() || !realConnection.isValid(2)) {
                // AUTO_SERVER=TRUE is H2's mixed mode, which lets another process open the same
                // file while this one holds it.
                String jdbcUrl = "jdbc:h2:" + currentBasePath + ";AUTO_SERVER=TRUE";
                realConnection = DriverManager.getConnection(jdbcUrl, "sa", "");
            }
            // Each call returns a new proxy, but every proxy shares the same real connection.
            return wrapWithNoOpClose(realConnection);
        }
    }

    public static void closeConnection() {
        synchronized (CONNECTION_LOCK) {
            if (realConnection != null) {
                try {
                    if (!realConnection.isClosed()) {
                        realConnection.close();
                    }
                } catch (SQLException ignored) {
                    // Nothing useful to do at shutdown time.
                }
                // Cleared even if close() threw, so the next getConnection() always opens a fresh
                // connection.
                realConnection = null;
            }
        }
    }

    // Proxies every call to the real connection except the no-argument close(),
    // which is swallowed.
    private static Connection wrapWithNoOpClose(Connection real) {
        InvocationHandler handler = (proxy, method, args) -> {
            // Only the no-argument close() is swallowed. Every other method, including isClosed(),
            // goes to the real connection.
            if ("close".equals(method.getName()) && (args == null || args.length == 0)) {
                return null;
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // The reflection wrapper is unwrapped so callers see the driver's own
                // SQLException.
                throw e.getCause();
            }
        };
        return (Connection) Proxy.newProxyInstance(
                Database.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                handler
        );
    }

    /**
     * Safe to call on every start, since IF NOT EXISTS makes it a no-op once the table exists.
     */
    public static void initSchema() {
        // Closing the connection here only closes the proxy, but the Statement is really closed.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS click_log (
                        id INT AUTO_INCREMENT PRIMARY KEY,
                        clicked_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
                    )
                    """);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize database schema", e);
        }
    }

    /**
     * Creates a timestamped backup of the current database file, placed in a
     * "backups" folder next to the live database file. Returns the path of the
     * new backup so the caller can show it to the user.
     */
    public static Path backupNow() throws SQLException {
        try {
            // The folder is a sibling of the database file, e.g. base ~/.pocketfuzz/pocketfuzz
            // gives ~/.pocketfuzz/backups.
            Path backupDir = currentBasePath.toAbsolutePath().getParent().resolve("backups");
            Files.createDirectories(backupDir);
            String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
            // Second-resolution timestamp, so the name looks like
            // pocketfuzz-backup-yyyyMMdd-HHmmss.zip.
            Path backupFile = backupDir.resolve(currentBasePath.getFileName() + "-backup-" + timestamp + ".zip");

            // H2's own BACKUP command takes a consistent snapshot of the
            // database as seen by the connection running it, so it is safe
            // to run against a live database.
            try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
                // Single quotes are doubled so the path stays one SQL string literal.
                statement.execute("BACKUP TO '" + backupFile.toString().replace("'", "''") + "'");
            }
            return backupFile;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create backup directory", e);
        }
    }

    /**
     * Records a click and returns the running total across all recorded clicks.
     */
    public static long recordClickAndGetTotal() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO click_log DEFAULT VALUES");
            // COUNT(*) always yields exactly one row, so next() needs no check.
            try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM click_log")) {
                resultSet.next();
                return resultSet.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to record click in database", e);
        }
    }
}
