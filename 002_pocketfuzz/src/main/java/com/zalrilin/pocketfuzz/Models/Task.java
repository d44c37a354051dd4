/*
 * Holds one task's editable fields as JavaFX properties, each created with this object as bean and
 * a fixed property name, so controls and listeners bound to them see changes made through the
 * setters. Every getter reads and every setter writes its property directly, with no checks, and
 * getStatus derives OPEN or COMPLETED from the completed flag alone.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property-backed model of one task row. Due date and completion date may be null.
 */
public class Task {

    /**
     * The id has no setter, so it stays fixed for the object's life; unlike Category and Payee,
     * Task does not override equals or hashCode, so two objects loaded for the same row count as
     * distinct in sets and maps.
     */
    private final IntegerProperty id;
    private final StringProperty name;
    private final ObjectProperty<TaskPriority> priority;
    private final ObjectProperty<LocalDate> dueDate;
    private final BooleanProperty notificationsEnabled;
    private final IntegerProperty notificationThresholdDays;
    /**
     * The completed flag and completionDate are set independently; neither setter changes the
     * other, so callers that want them to agree set both.
     */
    private final BooleanProperty completed;
    private final ObjectProperty<LocalDate> completionDate;
    private final StringProperty notes;

    /**
     * Stores each argument as given: null name, priority, dates or notes and any threshold value,
     * negative included, are accepted without checks.
     */
    public Task(int id, String name, TaskPriority priority, LocalDate dueDate, boolean notificationsEnabled, int notificationThresholdDays, boolean completed, LocalDate completionDate, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.name = new SimpleStringProperty(this, "name", name);
        this.priority = new SimpleObjectProperty<>(this, "priority", priority);
        this.dueDate = new SimpleObjectProperty<>(this, "dueDate", dueDate);
        this.notificationsEnabled = new SimpleBooleanProperty(this, "notificationsEnabled", notificationsEnabled);
        this.notificationThresholdDays = new SimpleIntegerProperty(this, "notificationThresholdDays", notificationThresholdDays);
        this.completed = new SimpleBooleanProperty(this, "completed", completed);
        this.completionDate = new SimpleObjectProperty<>(this, "completionDate", completionDate);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    public int getId() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public TaskPriority getPriority() {
        return priority.get();
    }

    public void setPriority(TaskPriority priority) {
        this.priority.set(priority);
    }

    public LocalDate getDueDate() {
        return dueDate.get();
    }

    public void setDueDate(LocalDate dueDate) {
        this.dueDate.set(dueDate);
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled.get();
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled.set(notificationsEnabled);
    }

    public int getNotificationThresholdDays() {
        return notificationThresholdDays.get();
    }

    public void setNotificationThresholdDays(int notificationThresholdDays) {
        this.notificationThresholdDays.set(notificationThresholdDays);
    }

    public boolean isCompleted() {
        return completed.get();
    }

    public void setCompleted(boolean completed) {
        this.completed.set(completed);
    }

    public LocalDate getCompletionDate() {
        return completionDate.get();
    }

    public void setCompletionDate(LocalDate completionDate) {
        this.completionDate.set(completionDate);
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    /**
     * A task with completed true is COMPLETED even if completionDate is null, and one with
     * completed false is OPEN even if a completionDate is set.
     */
    public TaskStatus getStatus() {
        return isCompleted() ? TaskStatus.COMPLETED : TaskStatus.OPEN;
    }
}
