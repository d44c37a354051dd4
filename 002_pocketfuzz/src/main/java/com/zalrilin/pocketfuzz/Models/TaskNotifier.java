package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

/**
 * Decides whether a task should currently raise a notification.
 */
public final class TaskNotifier {

    private TaskNotifier() {
    }

    /**
     * Returns true if notifications are enabled, the task is not completed, it has a due date, and the given date
     * is on or after the due date minus the task's notification threshold in days.
     */
    public static boolean isDueForNotification(Task task, LocalDate today) {
        if (!task.isNotificationsEnabled() || task.isCompleted() || task.getDueDate() == null) {
            return false;
        }
        // Example: due the 10th with threshold 3 notifies from the 7th onward, including after the
        // due date. With threshold 0, notification starts on the due date.
        LocalDate thresholdStart = task.getDueDate().minusDays(task.getNotificationThresholdDays());
        return !today.isBefore(thresholdStart);
    }
}
