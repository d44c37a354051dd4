/*
 * Holds a recurring invoice template as JavaFX properties, so UI controls can bind to and edit
 * each field. computeOccurrenceDates expands the template into its schedule: it starts at the
 * start date and asks the frequency for each following date. The walk stops at the end date, at
 * the invoice count, or at whichever of the two comes first when both are set.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A template that defines how to generate a series of invoices for a Payee on a
 * recurring schedule.
 */
public class RecurringInvoice {

    private final IntegerProperty id;
    private final IntegerProperty payeeId;
    private final IntegerProperty dueDays;
    private final ObjectProperty<RecurringFrequency> frequency;
    private final ObjectProperty<LocalDate> startDate;
    /**
     * null means the schedule has no end date, and only numberOfInvoices can then stop it.
     */
    private final ObjectProperty<LocalDate> endDate;
    /**
     * An object property rather than an IntegerProperty, so that null can mean no count limit.
     */
    private final ObjectProperty<Integer> numberOfInvoices;
    private final StringProperty notes;

    public RecurringInvoice(int id, int payeeId, int dueDays,
                             RecurringFrequency frequency, LocalDate startDate, LocalDate endDate,
                             Integer numberOfInvoices, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.payeeId = new SimpleIntegerProperty(this, "payeeId", payeeId);
        this.dueDays = new SimpleIntegerProperty(this, "dueDays", dueDays);
        this.frequency = new SimpleObjectProperty<>(this, "frequency", frequency);
        this.startDate = new SimpleObjectProperty<>(this, "startDate", startDate);
        this.endDate = new SimpleObjectProperty<>(this, "endDate", endDate);
        this.numberOfInvoices = new SimpleObjectProperty<>(this, "numberOfInvoices", numberOfInvoices);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    public int getId() { return id.get(); }
    public IntegerProperty idProperty() { return id; }

    public int getPayeeId() { return payeeId.get(); }
    public void setPayeeId(int payeeId) { this.payeeId.set(payeeId); }
    public IntegerProperty payeeIdProperty() { return payeeId; }

    public int getDueDays() { return dueDays.get(); }
    public void setDueDays(int dueDays) { this.dueDays.set(dueDays); }
    public IntegerProperty dueDaysProperty() { return dueDays; }

    public RecurringFrequency getFrequency() { return frequency.get(); }
    public void setFrequency(RecurringFrequency frequency) { this.frequency.set(frequency); }
    public ObjectProperty<RecurringFrequency> frequencyProperty() { return frequency; }

    public LocalDate getStartDate() { return startDate.get(); }
    public void setStartDate(LocalDate startDate) { this.startDate.set(startDate); }
    public ObjectProperty<LocalDate> startDateProperty() { return startDate; }

    public LocalDate getEndDate() { return endDate.get(); }
    public void setEndDate(LocalDate endDate) { this.endDate.set(endDate); }
    public ObjectProperty<LocalDate> endDateProperty() { return endDate; }

    public Integer getNumberOfInvoices() { return numberOfInvoices.get(); }
    public void setNumberOfInvoices(Integer numberOfInvoices) { this.numberOfInvoices.set(numberOfInvoices); }
    public ObjectProperty<Integer> numberOfInvoicesProperty() { return numberOfInvoices; }

    public String getNotes() { return notes.get(); }
    public void setNotes(String notes) { this.notes.set(notes); }
    public StringProperty notesProperty() { return notes; }

    /**
     * Computes the occurrence dates this template represents, starting at the start date
     * and stopping at the end date or after the number of invoices, whichever comes first.
     * Returns an empty list when neither limit is set. The template itself is never modified.
     */
    public List<LocalDate> computeOccurrenceDates() {
        List<LocalDate> dates = new ArrayList<>();
        LocalDate end = getEndDate();
        Integer max = getNumberOfInvoices();
        // Without either bound the loop below would never stop, so an empty list is returned at
        // once.
        if (end == null && max == null) {
            return dates;
        }
        LocalDate current = getStartDate();
        while (true) {
            // The end date is inclusive: an occurrence that falls exactly on it is kept.
            if (end != null && current.isAfter(end)) {
                break;
            }
            // The count is checked before adding, so a max of 3 yields exactly three dates and a
            // max of 0 yields none.
            if (max != null && dates.size() >= max) {
                break;
            }
            dates.add(current);
            // The loop ends only through the two checks above, so each call to next must move the
            // date forward.
            current = getFrequency().next(current);
        }
        return dates;
    }
}
