/*
 * Editable model of a recurring transaction template that keeps each field in a JavaFX property,
 * so views can bind to the fields and observe edits. The optional references (category, transfer
 * account, payee) and the two bounds (end date, number of transactions) use ObjectProperty, so
 * null can mean "not set", which an IntegerProperty could not hold. computeOccurrenceDates turns
 * the start date, frequency and bounds into the list of concrete dates that
 * RecurringDAO.generateTransactions works from.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Recurring {

    /**
     * Read-only after construction because there is no setter, so the object keeps the database
     * key it was built with.
     */
    private final IntegerProperty id;
    private final IntegerProperty accountId;
    private final ObjectProperty<TransactionType> type;
    private final ObjectProperty<Integer> categoryId;
    private final ObjectProperty<Integer> transferAccountId;
    private final ObjectProperty<Integer> payeeId;
    private final DoubleProperty amount;
    private final ObjectProperty<RecurringFrequency> frequency;
    private final ObjectProperty<LocalDate> startDate;
    private final ObjectProperty<LocalDate> endDate;
    private final ObjectProperty<Integer> numberOfTransactions;
    private final StringProperty notes;

    /**
     * Each property is created with this object as its bean and its field name, so listeners can
     * tell which field changed. Values are stored as given; nothing is validated here.
     */
    public Recurring(int id, int accountId, TransactionType type, Integer categoryId,
                     Integer transferAccountId, Integer payeeId, double amount,
                     RecurringFrequency frequency, LocalDate startDate, LocalDate endDate,
                     Integer numberOfTransactions, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.accountId = new SimpleIntegerProperty(this, "accountId", accountId);
        this.type = new SimpleObjectProperty<>(this, "type", type);
        this.categoryId = new SimpleObjectProperty<>(this, "categoryId", categoryId);
        this.transferAccountId = new SimpleObjectProperty<>(this, "transferAccountId", transferAccountId);
        this.payeeId = new SimpleObjectProperty<>(this, "payeeId", payeeId);
        this.amount = new SimpleDoubleProperty(this, "amount", amount);
        this.frequency = new SimpleObjectProperty<>(this, "frequency", frequency);
        this.startDate = new SimpleObjectProperty<>(this, "startDate", startDate);
        this.endDate = new SimpleObjectProperty<>(this, "endDate", endDate);
        this.numberOfTransactions = new SimpleObjectProperty<>(this, "numberOfTransactions", numberOfTransactions);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    public int getId() { return id.get(); }
    public IntegerProperty idProperty() { return id; }

    public int getAccountId() { return accountId.get(); }
    public void setAccountId(int accountId) { this.accountId.set(accountId); }
    public IntegerProperty accountIdProperty() { return accountId; }

    public TransactionType getType() { return type.get(); }
    public void setType(TransactionType type) { this.type.set(type); }
    public ObjectProperty<TransactionType> typeProperty() { return type; }

    public Integer getCategoryId() { return categoryId.get(); }
    public void setCategoryId(Integer categoryId) { this.categoryId.set(categoryId); }
    public ObjectProperty<Integer> categoryIdProperty() { return categoryId; }

    public Integer getTransferAccountId() { return transferAccountId.get(); }
    public void setTransferAccountId(Integer transferAccountId) { this.transferAccountId.set(transferAccountId); }
    public ObjectProperty<Integer> transferAccountIdProperty() { return transferAccountId; }

    public Integer getPayeeId() { return payeeId.get(); }
    public void setPayeeId(Integer payeeId) { this.payeeId.set(payeeId); }
    public ObjectProperty<Integer> payeeIdProperty() { return payeeId; }

    public double getAmount() { return amount.get(); }
    public void setAmount(double amount) { this.amount.set(amount); }
    public DoubleProperty amountProperty() { return amount; }

    public RecurringFrequency getFrequency() { return frequency.get(); }
    public void setFrequency(RecurringFrequency frequency) { this.frequency.set(frequency); }
    public ObjectProperty<RecurringFrequency> frequencyProperty() { return frequency; }

    public LocalDate getStartDate() { return startDate.get(); }
    public void setStartDate(LocalDate startDate) { this.startDate.set(startDate); }
    public ObjectProperty<LocalDate> startDateProperty() { return startDate; }

    public LocalDate getEndDate() { return endDate.get(); }
    public void setEndDate(LocalDate endDate) { this.endDate.set(endDate); }
    public ObjectProperty<LocalDate> endDateProperty() { return endDate; }

    public Integer getNumberOfTransactions() { return numberOfTransactions.get(); }
    public void setNumberOfTransactions(Integer numberOfTransactions) { this.numberOfTransactions.set(numberOfTransactions); }
    public ObjectProperty<Integer> numberOfTransactionsProperty() { return numberOfTransactions; }

    public String getNotes() { return notes.get(); }
    public void setNotes(String notes) { this.notes.set(notes); }
    public StringProperty notesProperty() { return notes; }

    /**
     * Returns an empty list when neither endDate nor numberOfTransactions is set. Otherwise it
     * walks from startDate by frequency.next and stops at whichever bound is reached first, with
     * the end date inclusive. Example: WEEKLY with numberOfTransactions 3 and no end date gives
     * start, start+7 and start+14 days; adding an end date 10 days after start keeps only the
     * first two.
     */
    public List<LocalDate> computeOccurrenceDates() {
        List<LocalDate> dates = new ArrayList<>();
        LocalDate end = getEndDate();
        Integer max = getNumberOfTransactions();
        // With both bounds null the loop below would never end, so an unbounded schedule yields no
        // dates at all.
        if (end == null && max == null) {
            return dates;
        }
        LocalDate current = getStartDate();
        // A date is added only while both conditions hold, and a null bound counts as unlimited.
        // Because dates.size() is checked before adding, a count of 0 yields no dates, and a start
        // date after the end date yields none either.
        while ((end == null || !current.isAfter(end)) && (max == null || dates.size() < max)) {
            dates.add(current);
            // Each step advances from the previous result, not from startDate. For MONTHLY, a
            // start on the 31st is clamped to a shorter month's last day, and every later date
            // keeps that clamped day.
            current = getFrequency().next(current);
        }
        return dates;
    }
}
