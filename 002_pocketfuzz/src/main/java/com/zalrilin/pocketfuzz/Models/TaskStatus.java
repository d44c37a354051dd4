package com.zalrilin.pocketfuzz.Models;

/**
 * Whether a task is still to do or done; derived from its completed flag.
 */
public enum TaskStatus {
    OPEN("Open"),
    COMPLETED("Completed");

    private final String label;

    TaskStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
