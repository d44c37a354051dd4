/*
 * Lists the four states a bill can hold, each with the display label that toString returns.
 */
package com.zalrilin.pocketfuzz.Models;

/** Processing state of a Bill.*/
public enum BillStatus {
    OPEN("Open"),
    PAID("Paid"),
    VOID("Void"),
    CANCELLED("Cancelled");

    private final String label;

    BillStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
