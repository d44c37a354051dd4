/*
 * Holds one constant mail address; the private constructor prevents instances.
 */
package com.zalrilin.pocketfuzz.util;

public final class SupportEmail {
    public static final String ADDRESS = "support@vendor.example";

    private SupportEmail() {
    }
}
