/*
 * Repeat intervals for recurring entries: each constant overrides next to step a date forward by
 * its interval. toString returns a human-readable label, while name() stays the value written to
 * the database.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

public enum RecurringFrequency {
    DAILY("Daily") {
        @Override
        public LocalDate next(LocalDate date) {
            return date.plusDays(1);
        }
    },
    WEEKLY("Weekly") {
        @Override
        public LocalDate next(LocalDate date) {
            return date.plusWeeks(1);
        }
    },
    BIWEEKLY("Bi-weekly") {
        @Override
        public LocalDate next(LocalDate date) {
            return date.plusWeeks(2);
        }
    },
    MONTHLY("Monthly") {
        @Override
        public LocalDate next(LocalDate date) {
            return date.plusMonths(1);
        }
    },
    QUARTERLY("Quarterly") {
        @Override
        public LocalDate next(LocalDate date) {
            return date.plusMonths(3);
        }
    },
    /**
     * plusYears clamps an invalid day, so a leap day steps to the 28th of the following year, and
     * later steps continue from the 28th.
     */
    YEARLY("Yearly") {
        @Override
        public LocalDate next(LocalDate date) {
            return date.plusYears(1);
        }
    };

    private final String label;

    RecurringFrequency(String label) {
        this.label = label;
    }

    public abstract LocalDate next(LocalDate date);

    @Override
    public String toString() {
        return label;
    }
}
