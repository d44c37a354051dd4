/*
 * Holds one bill's header fields (payee, vendor reference, dates, status, notes) as JavaFX
 * properties, so bindings and listeners can observe each edit. Line items and the recurring-bill
 * link are not kept here. BillDAO loads and saves those separately, and it builds Bill objects
 * either from rows or from the values it just inserted.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Bill {

    // Backing properties for the bill header row
    private final IntegerProperty id;
    /**
     * Refers to a Payee row by its ID; no Payee object is held here.
     */
    private final IntegerProperty payeeId;
    private final StringProperty vendorReference;
    private final ObjectProperty<LocalDate> billDate;
    private final ObjectProperty<LocalDate> dueDate;
    private final ObjectProperty<BillStatus> status;
    private final StringProperty notes;

    /**
     * Each property is created with this object as its bean and the field's name, so a listener
     * can tell which bill and which field changed. No argument is checked, so a null date or
     * status is accepted here and only fails later when BillDAO writes it.
     */
    public Bill(int id, int payeeId, String vendorReference, LocalDate billDate,
                LocalDate dueDate, BillStatus status, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.payeeId = new SimpleIntegerProperty(this, "payeeId", payeeId);
        this.vendorReference = new SimpleStringProperty(this, "vendorReference", vendorReference);
        this.billDate = new SimpleObjectProperty<>(this, "billDate", billDate);
        this.dueDate = new SimpleObjectProperty<>(this, "dueDate", dueDate);
        this.status = new SimpleObjectProperty<>(this, "status", status);
        this.notes = new SimpleStringProperty(this, "notes", notes);
    }

    /**
     * The ID has no plain setter. equals and hashCode rest on it, so changing it through
     * idProperty changes the object's identity.
     */
    public int getId() {
        return id.get();
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public int getPayeeId() {
        return payeeId.get();
    }

    public void setPayeeId(int payeeId) {
        this.payeeId.set(payeeId);
    }

    public IntegerProperty payeeIdProperty() {
        return payeeId;
    }

    public String getVendorReference() {
        return vendorReference.get();
    }

    public void setVendorReference(String vendorReference) {
        this.vendorReference.set(vendorReference);
    }

    public StringProperty vendorReferenceProperty() {
        return vendorReference;
    }

    public LocalDate getBillDate() {
        return billDate.get();
    }

    public void setBillDate(LocalDate billDate) {
        this.billDate.set(billDate);
    }

    public ObjectProperty<LocalDate> billDateProperty() {
        return billDate;
    }

    public LocalDate getDueDate() {
        return dueDate.get();
    }

    public void setDueDate(LocalDate dueDate) {
        this.dueDate.set(dueDate);
    }

    public ObjectProperty<LocalDate> dueDateProperty() {
        return dueDate;
    }

    public BillStatus getStatus() {
        return status.get();
    }

    public void setStatus(BillStatus status) {
        this.status.set(status);
    }

    public ObjectProperty<BillStatus> statusProperty() {
        return status;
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
     * Two bills are equal when their IDs match, whatever their other fields hold, so an edited
     * copy and a freshly loaded copy of the same row compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Bill)) {
            return false;
        }
        Bill bill = (Bill) other;
        return getId() == bill.getId();
    }

    /**
     * Hashes the ID alone, matching equals, so editing payee, dates or status does not move a bill
     * inside a hash-based set or map.
     */
    @Override
    public int hashCode() {
        return Integer.hashCode(getId());
    }
}
