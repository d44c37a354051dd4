/*
 * Holds one invoice header as JavaFX properties, each created with this object as its bean and its
 * field name. Plain getters and setters read and write the property values. Every field comes from
 * the constructor, and only the id has no setter. Equality and hash code use the id alone, so
 * instances with the same id are equal however their other fields differ.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property-backed model of one invoice header row. Line items are held separately and
 * loaded by invoice id.
 */
public class Invoice {

    /**
     * Set once by the constructor and never exposed, so the id-based equals and hashCode stay
     * stable while an instance sits in a hash set or map.
     */
    private final IntegerProperty id;
    private final IntegerProperty payeeId;
    private final StringProperty invoiceNumber;
    private final ObjectProperty<LocalDate> issueDate;
    private final ObjectProperty<LocalDate> dueDate;
    private final ObjectProperty<InvoiceStatus> status;
    private final StringProperty notes;

    /**
     * Arguments are stored as given, null included for the strings, dates and status; the issue
     * and due dates need no particular order here.
     */
    public Invoice(int id, int payeeId, String invoiceNumber, LocalDate issueDate, LocalDate dueDate, InvoiceStatus status, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.payeeId = new SimpleIntegerProperty(this, "payeeId", payeeId);
        this.invoiceNumber = new SimpleStringProperty(this, "invoiceNumber", invoiceNumber);
        this.issueDate = new SimpleObjectProperty<>(this, "issueDate", issueDate);
        this.dueDate = new SimpleObjectProperty<>(this, "dueDate", dueDate);
        this.status = new SimpleObjectProperty<>(this, "status", status);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    public int getId() {
        return id.get();
    }

    public int getPayeeId() {
        return payeeId.get();
    }

    public void setPayeeId(int payeeId) {
        this.payeeId.set(payeeId);
    }

    public String getInvoiceNumber() {
        return invoiceNumber.get();
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber.set(invoiceNumber);
    }

    public LocalDate getIssueDate() {
        return issueDate.get();
    }

    public void setIssueDate(LocalDate issueDate) {
        this.issueDate.set(issueDate);
    }

    public LocalDate getDueDate() {
        return dueDate.get();
    }

    public void setDueDate(LocalDate dueDate) {
        this.dueDate.set(dueDate);
    }

    public InvoiceStatus getStatus() {
        return status.get();
    }

    public void setStatus(InvoiceStatus status) {
        this.status.set(status);
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if (!(other instanceof Invoice)) {
            return false;
        }
        // Equality is by id alone, so a reloaded copy of the same row still matches.
        return getId() == ((Invoice) other).getId();
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so id 7 hashes to 7, consistent with id-only
        // equality.
        return Integer.hashCode(getId());
    }
}
