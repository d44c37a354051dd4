package com.zalrilin.pocketfuzz.util;

/**
 * The sales page opened by the License menu's "Buy a Subscription" option.
 */
public final class BuyLicenseUrl {
    /**
     * Compile-time constant, so classes compiled against it inline the value and need recompiling
     * if it changes.
     */
    public static final String URL = "https://vendor.example/purchase";

    private BuyLicenseUrl() {
    }
}
