/*
 * Defines invoice processing states, each paired with the display text that toString returns.
 */
package com.zalrilin.pocketfuzz.Models;

/** Processing state of an Invoice.*/
public enum InvoiceStatus {
    DRAFT("Draft"),
    SENT("Sent"),
    PAID("Paid"),
    VOID("Void"),
    CANCELLED("Cancelled");

    private final String label;

    InvoiceStatus(String label) {
        this.label = label;
    }

    /**
     * Returns the label rather than name(), so VOID displays as "Void".
     */
    @Override
    public String toString() {
        return label;
    }
}
