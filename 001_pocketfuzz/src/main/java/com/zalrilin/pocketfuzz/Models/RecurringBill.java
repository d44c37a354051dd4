/*
 * JavaFX-property model of a bill repeated at a frequency from a start date until an end date, a
 * bill count, or whichever comes first. Each field is an observable property with a plain getter
 * and setter, so UI bindings see changes; the id has no setter and is fixed at construction.
 * computeOccurrenceDates expands the schedule into concrete dates by stepping with
 * RecurringFrequency.next.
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

public class RecurringBill {
    private final IntegerProperty id;
    private final IntegerProperty payeeId;
    private final StringProperty vendorReference;
    private final IntegerProperty dueDays;
    private final ObjectProperty<RecurringFrequency> frequency;
    private final ObjectProperty<LocalDate> startDate;
    /**
     * Null means no end date; computeOccurrenceDates then relies on numberOfBills alone.
     */
    private final ObjectProperty<LocalDate> endDate;
    /**
     * Boxed Integer so that null can mean no count limit.
     */
    private final ObjectProperty<Integer> numberOfBills;
    private final StringProperty notes;

    public RecurringBill(int id, int payeeId, String vendorReference, int dueDays, RecurringFrequency frequency,
                         LocalDate startDate, LocalDate endDate, Integer numberOfBills, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.payeeId = new SimpleIntegerProperty(this, "payeeId", payeeId);
        this.vendorReference = new SimpleStringProperty(this, "vendorReference", vendorReference);
        this.dueDays = new SimpleIntegerProperty(this, "dueDays", dueDays);
        this.frequency = new SimpleObjectProperty<>(this, "frequency", frequency);
        this.startDate = new SimpleObjectProperty<>(this, "startDate", startDate);
        this.endDate = new SimpleObjectProperty<>(this, "endDate", endDate);
        this.numberOfBills = new SimpleObjectProperty<>(this, "numberOfBills", numberOfBills);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    public int getId() { return id.get(); }
    public IntegerProperty idProperty() { return id; }

    public int getPayeeId() { return payeeId.get(); }
    public void setPayeeId(int payeeId) { this.payeeId.set(payeeId); }
    public IntegerProperty payeeIdProperty() { return payeeId; }

    public String getVendorReference() { return vendorReference.get(); }
    public void setVendorReference(String vendorReference) { this.vendorReference.set(vendorReference); }
    public StringProperty vendorReferenceProperty() { return vendorReference; }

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

    public Integer getNumberOfBills() { return numberOfBills.get(); }
    public void setNumberOfBills(Integer numberOfBills) { this.numberOfBills.set(numberOfBills); }
    public ObjectProperty<Integer> numberOfBillsProperty() { return numberOfBills; }

    public String getNotes() { return notes.get(); }
    public void setNotes(String notes) { this.notes.set(notes); }
    public StringProperty notesProperty() { return notes; }

    /**
     * Returns start, next(start), next(next(start)) and so on, keeping only dates not after the
     * end date and stopping once the list reaches the count. With both limits null it returns an
     * empty list instead of looping forever. For example, a count of 3 and no end gives three
     * dates; an end equal to the start and no count gives just the start; an end before the start,
     * or a count of 0, gives none.
     */
    public List<LocalDate> computeOccurrenceDates() {
        List<LocalDate> dates = new ArrayList<>();
        LocalDate end = getEndDate();
        Integer max = getNumberOfBills();
        if (end == null && max == null) {
            return dates;
        }
        LocalDate current = getStartDate();
        // Both limits apply together, and the first one reached stops the loop.
        while ((end == null || !current.isAfter(end)) && (max == null || dates.size() < max)) {
            dates.add(current);
            // Requires a non-null start date and frequency whenever either limit is set.
            current = getFrequency().next(current);
        }
        return dates;
    }
}
