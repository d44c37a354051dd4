/*
 * Runs as a single instance that checks stored tasks at start and then every 30 minutes, and opens
 * one always-on-top window that lists tasks newly due for a reminder. notifiedTaskIds records
 * which task ids have been shown during this run, so a task is listed once until forgetTask
 * removes its id. The Timeline runs its handler on the JavaFX application thread, and start also
 * creates a Stage, so start has to be called on that thread.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Task;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskNotifier;
import com.zalrilin.pocketfuzz.util.ThemeManager;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class TaskNotificationScheduler {

    private static final TaskNotificationScheduler INSTANCE = new TaskNotificationScheduler();

    /**
     * Held only in memory, so it starts empty on each launch.
     */
    private final Set<Integer> notifiedTaskIds = new HashSet<>();
    /**
     * Guards against a second call to start creating another repeating Timeline.
     */
    private boolean started;

    private TaskNotificationScheduler() {
    }

    public static TaskNotificationScheduler getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (started) {
            return;
        }
        // The flag is set before the first check runs.
        started = true;
        TaskDAO.initSchema();
        checkNow();

        // Re-check every 30 minutes, indefinitely.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.minutes(30), event -> checkNow()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * Removing the id lets the task be listed again at the next check if it is still due.
     */
    public void forgetTask(int taskId) {
        notifiedTaskIds.remove(taskId);
    }

    public void checkNow() {
        LocalDate today = LocalDate.now();
        List<Task> dueTasks = new ArrayList<>();
        for (Task task : TaskDAO.findAll()) {
            // Ids are recorded while the tasks are collected, before the window is built.
            if (TaskNotifier.isDueForNotification(task, today) && !notifiedTaskIds.contains(task.getId())) {
                dueTasks.add(task);
                notifiedTaskIds.add(task.getId());
            }
        }

        // No window opens when no task is newly due.
        if (!dueTasks.isEmpty()) {
            showNotificationDialog(dueTasks);
        }
    }

    private void showNotificationDialog(List<Task> dueTasks) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/Fxml/TaskNotifications.fxml"));
            Parent root = loader.load();

            TaskNotificationsController controller = loader.getController();
            controller.setTasks(dueTasks);

            Scene scene = new Scene(root);
            ThemeManager.register(scene);

            // Each check with due tasks opens its own new Stage.
            Stage stage = new Stage();
            stage.setTitle("Task Reminders");
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.show();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to show task notifications", e);
        }
    }
}
