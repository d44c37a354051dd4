/*
 * Holds one account transaction as JavaFX properties, so UI controls can bind to and observe each
 * field. Three constructors chain, each filling defaults for the fields the shorter ones omit.
 * Optional references such as category, transfer account, payee, recurring entry and linked
 * transaction use ObjectProperty<Integer>, so null can mean "none". getSignedAmount turns the
 * stored amount, type and transfer direction into a signed value.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX bindable representation of a transaction belonging to an account.
 */
public class AccountTransaction {
    /**
     * No setter is offered for id, but idProperty() hands out the writable property itself.
     */
    private final IntegerProperty id;
    private final IntegerProperty accountId;
    private final ObjectProperty<TransactionType> type;
    /**
     * ObjectProperty<Integer> rather than IntegerProperty so the value can be null; an
     * IntegerProperty cannot hold null.
     */
    private final ObjectProperty<Integer> categoryId;
    private final ObjectProperty<Integer> transferAccountId;
    private final ObjectProperty<Integer> payeeId;
    private final ObjectProperty<LocalDate> date;
    private final DoubleProperty amount;
    private final BooleanProperty reconciled;
    /** Id of the recurring entry this transaction belongs to, if any. */
    private final ObjectProperty<Integer> recurringId;
    /**
     * Only read by getSignedAmount for TRANSFER rows, where it picks the sign of the amount.
     */
    private final BooleanProperty transferIn;
    private final ObjectProperty<Integer> linkedTransactionId;
    private final StringProperty notes;

    /**
     * Short form: recurringId becomes null, then the ten-argument constructor fills the rest.
     */
    public AccountTransaction(int id,
                              int accountId,
                              TransactionType type,
                              Integer categoryId,
                              Integer transferAccountId,
                              Integer payeeId,
                              LocalDate date,
                              double amount,
                              boolean reconciled) {
        this(id, accountId, type, categoryId, transferAccountId, payeeId, date, amount, reconciled, null);
    }

    public AccountTransaction(int id,
                              int accountId,
                              TransactionType type,
                              Integer categoryId,
                              Integer transferAccountId,
                              Integer payeeId,
                              LocalDate date,
                              double amount,
                              boolean reconciled,
                              Integer recurringId) {
        // Defaults transferIn to false, linkedTransactionId to null and notes to null. A TRANSFER
        // built through this path or the nine-argument one therefore signs as outgoing in
        // getSignedAmount.
        this(id, accountId, type, categoryId, transferAccountId, payeeId, date, amount, reconciled, recurringId, false, null, null);
    }

    public AccountTransaction(int id,
                              int accountId,
                              TransactionType type,
                              Integer categoryId,
                              Integer transferAccountId,
                              Integer payeeId,
                              LocalDate date,
                              double amount,
                              boolean reconciled,
                              Integer recurringId,
                              boolean transferIn,
                              Integer linkedTransactionId,
                              String notes) {
        // Each property is given this object as its bean and the field name as its property name,
        // so a listener can tell which transaction and field changed.
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.accountId = new SimpleIntegerProperty(this, "accountId", accountId);
        this.type = new SimpleObjectProperty<>(this, "type", type);
        this.categoryId = new SimpleObjectProperty<>(this, "categoryId", categoryId);
        this.transferAccountId = new SimpleObjectProperty<>(this, "transferAccountId", transferAccountId);
        this.payeeId = new SimpleObjectProperty<>(this, "payeeId", payeeId);
        this.date = new SimpleObjectProperty<>(this, "date", date);
        this.amount = new SimpleDoubleProperty(this, "amount", amount);
        this.reconciled = new SimpleBooleanProperty(this, "reconciled", reconciled);
        this.recurringId = new SimpleObjectProperty<>(this, "recurringId", recurringId);
        this.transferIn = new SimpleBooleanProperty(this, "transferIn", transferIn);
        this.linkedTransactionId = new SimpleObjectProperty<>(this, "linkedTransactionId", linkedTransactionId);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    public int getId() {
        return id.get();
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public int getAccountId() {
        return accountId.get();
    }

    public void setAccountId(int accountId) {
        this.accountId.set(accountId);
    }

    public IntegerProperty accountIdProperty() {
        return accountId;
    }

    public TransactionType getType() {
        return type.get();
    }

    public void setType(TransactionType type) {
        this.type.set(type);
    }

    public ObjectProperty<TransactionType> typeProperty() {
        return type;
    }

    /**
     * May return null when no category is set, so unboxing into an int throws
     * NullPointerException.
     */
    public Integer getCategoryId() {
        return categoryId.get();
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId.set(categoryId);
    }

    public ObjectProperty<Integer> categoryIdProperty() {
        return categoryId;
    }

    public Integer getTransferAccountId() {
        return transferAccountId.get();
    }

    public void setTransferAccountId(Integer transferAccountId) {
        this.transferAccountId.set(transferAccountId);
    }

    public ObjectProperty<Integer> transferAccountIdProperty() {
        return transferAccountId;
    }

    public Integer getPayeeId() {
        return payeeId.get();
    }

    public void setPayeeId(Integer payeeId) {
        this.payeeId.set(payeeId);
    }

    public ObjectProperty<Integer> payeeIdProperty() {
        return payeeId;
    }

    public LocalDate getDate() {
        return date.get();
    }

    public void setDate(LocalDate date) {
        this.date.set(date);
    }

    public ObjectProperty<LocalDate> dateProperty() {
        return date;
    }

    /**
     * The stored amount carries no sign of its own here; use getSignedAmount for a balance
     * contribution.
     */
    public double getAmount() {
        return amount.get();
    }

    public void setAmount(double amount) {
        this.amount.set(amount);
    }

    public DoubleProperty amountProperty() {
        return amount;
    }

    public boolean isReconciled() {
        return reconciled.get();
    }

    public void setReconciled(boolean reconciled) {
        this.reconciled.set(reconciled);
    }

    public BooleanProperty reconciledProperty() {
        return reconciled;
    }

    public Integer getRecurringId() {
        return recurringId.get();
    }

    public void setRecurringId(Integer recurringId) {
        this.recurringId.set(recurringId);
    }

    public ObjectProperty<Integer> recurringIdProperty() {
        return recurringId;
    }

    /**
     * Meaningful only together with a TRANSFER type; other types ignore it in getSignedAmount.
     */
    public boolean isTransferIn() {
        return transferIn.get();
    }

    public void setTransferIn(boolean transferIn) {
        this.transferIn.set(transferIn);
    }

    public BooleanProperty transferInProperty() {
        return transferIn;
    }

    public Integer getLinkedTransactionId() {
        return linkedTransactionId.get();
    }

    public void setLinkedTransactionId(Integer linkedTransactionId) {
        this.linkedTransactionId.set(linkedTransactionId);
    }

    public ObjectProperty<Integer> linkedTransactionIdProperty() {
        return linkedTransactionId;
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    public StringProperty notesProperty() {
        return notes;
    }

    /**
     * Returns the transaction amount as a signed value based on its type.
     */
    public double getSignedAmount() {
        // The type is compared by reference against enum constants, so a null type falls through
        // to the negative branch instead of throwing.
        if (getType() == TransactionType.INCOME) {
            return getAmount();
        }
        if (getType() == TransactionType.TRANSFER) {
            // For transfers, direction depends on which side of the pair this row represents.
            return isTransferIn() ? getAmount() : -getAmount();
        }
        // Any type other than INCOME and TRANSFER, including a null type, counts against the
        // balance: amount 30 returns -30.
        return -getAmount();
    }
}
