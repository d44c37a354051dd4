package com.zalrilin.pocketfuzz.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Small persistent key/value store for app-level settings (database location,
 * license key, backup-on-close and arbitrary values), kept outside the database
 * itself in a plain properties file.
 *
 * loadProperties()/saveProperties() re-read and re-write the whole file on
 * every call — nothing is cached, so changes always take effect immediately.
 */
public final class AppConfig {
    private static final Path CONFIG_DIR = Path.of(System.getProperty("user.home"), ".pocketfuzz");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("app-config.properties");
    private static final String DATABASE_PATH_KEY = "database.path";
    private static final String LICENSE_KEY_KEY = "license.key";
    private static final String BACKUP_ON_CLOSE_KEY = "backup.onClose";

    private AppConfig() {
    }

    public static Optional<Path> getDatabasePath() {
        String value = loadProperties().getProperty(DATABASE_PATH_KEY);
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(Path.of(value));
    }

    public static void setDatabasePath(Path basePath) {
        Properties properties = loadProperties();
        properties.setProperty(DATABASE_PATH_KEY, basePath.toString());
        saveProperties(properties);
    }

    public static boolean isBackupOnCloseEnabled() {
        // Off by default.
        return Boolean.parseBoolean(loadProperties().getProperty(BACKUP_ON_CLOSE_KEY, "false"));
    }

    public static void setBackupOnCloseEnabled(boolean enabled) {
        Properties properties = loadProperties();
        properties.setProperty(BACKUP_ON_CLOSE_KEY, String.valueOf(enabled));
        saveProperties(properties);
    }

    public static String getLicenseKey() {
        return loadProperties().getProperty(LICENSE_KEY_KEY);
    }

    public static void setLicenseKey(String key) {
        Properties properties = loadProperties();
        if (key == null) {
            properties.remove(LICENSE_KEY_KEY);
        } else {
            properties.setProperty(LICENSE_KEY_KEY, key);
        }
        saveProperties(properties);
    }

    /**
     * Generic accessors for the settings file, for callers that store values
     * under their own keys.
     */
    public static String getValue(String key) {
        return loadProperties().getProperty(key);
    }

    public static void setValue(String key, String value) {
        if (value == null) {
            removeValue(key);
        } else {
            Properties properties = loadProperties();
            properties.setProperty(key, value);
            saveProperties(properties);
        }
    }

    public static void removeValue(String key) {
        Properties properties = loadProperties();
        properties.remove(key);
        saveProperties(properties);
    }

    /**
     * Writes a batch of key/value pairs with a single load/save round-trip.
     * A null value for a key removes that key instead of storing the literal
     * string "null".
     */
    public static void setValues(Map<String, String> values) {
        Properties properties = loadProperties();
        for (var entry : values.entrySet()) {
            if (entry.getValue() == null) {
                properties.remove(entry.getKey());
            } else {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        saveProperties(properties);
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        if (Files.exists(CONFIG_FILE)) {
            try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read app config", e);
            }
        }
        return properties;
    }

    private static void saveProperties(Properties properties) {
        try {
            Files.createDirectories(CONFIG_DIR);
            try (OutputStream out = Files.newOutputStream(CONFIG_FILE)) {
                properties.store(out, "PocketFuzz app config - do not edit while the app is running");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save app config", e);
        }
    }
}
