package com.zalrilin.pocketfuzz.util;

/**
 * The server endpoint used to verify license keys.
 */
public final class LicenseVerifyUrl {
    /**
     * Compile-time constant, so classes compiled against it inline the value and need recompiling
     * if it changes.
     */
    public static final String URL = "https://vendor.example/api/license/verify";

    private LicenseVerifyUrl() {
    }
}
