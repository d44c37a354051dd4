package com.zalrilin.pocketfuzz.Models;

/**
 * Importance of a task. TaskDAO stores name() and orders HIGH, MEDIUM, then the rest.
 */
public enum TaskPriority {
    HIGH,
    MEDIUM,
    LOW
}
