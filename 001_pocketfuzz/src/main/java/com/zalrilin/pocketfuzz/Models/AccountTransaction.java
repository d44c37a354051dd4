/*
 * A JavaFX model of one account transaction that stores each field in an observable property, so
 * that UI bindings and listeners see every change. The shorter constructors each pass their
 * arguments to the next longer one, which fills the omitted trailing fields with null or false,
 * until the fifteen-argument constructor builds all properties. Each field has a getter that reads
 * the property's current value and a property accessor that returns the property object itself,
 * and every field except id also has a setter. getSignedAmount combines type, transferIn and
 * amount to give the change in the account balance.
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
 * Holds no state outside its properties, so code bound to a property accessor sees exactly what
 * the getters and setters read and write.
 */
public class AccountTransaction {
    /**
     * Has no setter, so after construction it can only be changed through idProperty().
     */
    private final IntegerProperty id;
    private final IntegerProperty accountId;
    private final ObjectProperty<TransactionType> type;
    /**
     * Uses ObjectProperty<Integer> rather than IntegerProperty so that null can stand for "no
     * category". An IntegerProperty could not hold null and would report 0 instead. The other
     * ObjectProperty<Integer> id fields follow the same rule.
     */
    private final ObjectProperty<Integer> categoryId;
    private final ObjectProperty<Integer> transferAccountId;
    private final ObjectProperty<Integer> payeeId;
    private final ObjectProperty<LocalDate> date;
    /**
     * The sign of this value is not interpreted here; getSignedAmount applies it. For a non-income
     * type a stored -30 comes back as +30.
     */
    private final DoubleProperty amount;
    private final BooleanProperty reconciled;
    private final ObjectProperty<Integer> recurringId;
    /**
     * Read only by getSignedAmount, and only when type is TRANSFER. For every other type it has no
     * effect on the signed amount.
     */
    private final BooleanProperty transferIn;
    private final ObjectProperty<Integer> linkedTransactionId;
    private final StringProperty notes;
    private final ObjectProperty<Integer> invoiceId;
    private final ObjectProperty<Integer> billId;

    /**
     * Leaves recurringId null, then chains to the next constructor, which also sets transferIn to
     * false and leaves linkedTransactionId, notes, invoiceId and billId null.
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

    /**
     * Sets transferIn to false and leaves linkedTransactionId and notes null. Invoice and bill ids
     * are left null by the next constructor.
     */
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
        this(id, accountId, type, categoryId, transferAccountId, payeeId, date, amount, reconciled, recurringId, false, null, null);
    }

    /**
     * Leaves invoiceId and billId null, so the result is not tied to an invoice or a bill.
     */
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
        this(id, accountId, type, categoryId, transferAccountId, payeeId, date, amount, reconciled, recurringId, transferIn, linkedTransactionId, notes, null, null);
    }

    /**
     * Every other constructor ends here. Each property gets this object as its bean and the field
     * name as its name, so a listener can tell through getBean() and getName() which transaction
     * and field changed.
     */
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
                              String notes,
                              Integer invoiceId,
                              Integer billId) {
        // Primitive id and accountId go into IntegerProperty, and the nullable Integer ids go into
        // ObjectProperty so their null values are kept.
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
        this.invoiceId = new SimpleObjectProperty<>(this, "invoiceId", invoiceId);
        this.billId = new SimpleObjectProperty<>(this, "billId", billId);
    }

    public int getId() {
        return id.get();
    }

    /**
     * Returns the live property rather than a copy, so a caller that sets or binds it changes this
     * transaction's id even though there is no setId.
     */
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
     * May return null when no category was given, so a caller that unboxes the result into an int
     * would throw NullPointerException.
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
     * Returns the stored amount without any sign applied. Balance calculations use getSignedAmount
     * instead.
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

    public Integer getInvoiceId() {
        return invoiceId.get();
    }

    public void setInvoiceId(Integer invoiceId) {
        this.invoiceId.set(invoiceId);
    }

    public ObjectProperty<Integer> invoiceIdProperty() {
        return invoiceId;
    }

    public Integer getBillId() {
        return billId.get();
    }

    public void setBillId(Integer billId) {
        this.billId.set(billId);
    }

    public ObjectProperty<Integer> billIdProperty() {
        return billId;
    }

    /**
     * Amount as it affects the account balance: income and incoming transfers
     * are positive, everything else is negative.
     */
    public double getSignedAmount() {
        // An INCOME transaction with amount 120 returns +120.
        if (getType() == TransactionType.INCOME) {
            return getAmount();
        }
        // For a transfer of 50, the result is +50 when transferIn is true (money arriving) and -50
        // when it is false (money leaving). The same transfer can therefore be recorded once on
        // each account.
        if (getType() == TransactionType.TRANSFER) {
            return isTransferIn() ? getAmount() : -getAmount();
        }
        // Any other type, including a null type (both comparisons above are then false), counts as
        // money leaving. Amount 40 returns -40.
        return -getAmount();
    }
}
