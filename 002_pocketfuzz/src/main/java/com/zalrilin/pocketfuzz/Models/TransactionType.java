package com.zalrilin.pocketfuzz.Models;

/**
 * The kind of an account transaction.
 */
public enum TransactionType {
    INCOME,
    EXPENSE,
    /**
     * SampleDataService generates only INCOME and EXPENSE entries.
     */
    TRANSFER
}
