package com.zalrilin.pocketfuzz.util;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Reads the version/build stamp from the app.properties resource. The build
 * value is an ISO-8601 timestamp, shown in the short yyyyMMdd.HHmm format (UTC).
 */
public final class AppVersion {
    /**
     * Fixed to UTC so the same build shows the same stamp on every machine.
     */
    private static final DateTimeFormatter BUILD_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd.HHmm").withZone(ZoneOffset.UTC);

    public static final String VERSION;
    public static final String BUILD;

    static {
        Properties props = new Properties();
        // A missing resource gives a null stream. The empty props then make both VERSION and BUILD
        // fall back to "dev".
        try (InputStream in = AppVersion.class.getResourceAsStream("/app.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException ignored) {
        }
        VERSION = props.getProperty("version", "dev");
        BUILD = formatBuild(props.getProperty("build"));
    }

    private static String formatBuild(String rawTimestamp) {
        if (rawTimestamp == null) {
            return "dev";
        }
        try {
            // ISO-8601 -> this app's yyyyMMdd.HHmm format.
            return BUILD_FORMAT.format(Instant.parse(rawTimestamp));
        } catch (Exception ignored) {
            // Not a parseable ISO-8601 timestamp - show whatever was there
            // rather than nothing.
            return rawTimestamp;
        }
    }

    private AppVersion() {
    }
}
