/*
 * Kinds of payee, stored by constant name in Payee.TYPE; BOTH counts as both customer and vendor,
 * and toString gives the display label.
 */
package com.zalrilin.pocketfuzz.Models;

public enum PayeeType {
    OTHER("Other"),
    CUSTOMER("Customer"),
    VENDOR("Vendor"),
    BOTH("Customer & Vendor");

    private final String label;

    PayeeType(String label) {
        this.label = label;
    }

    public boolean isCustomer() {
        return this == CUSTOMER || this == BOTH;
    }

    public boolean isVendor() {
        return this == VENDOR || this == BOTH;
    }

    @Override
    public String toString() {
        return label;
    }
}
