/*
 * Holds one payee as JavaFX properties, each created with this object as its bean and its field
 * name, and reads and writes them through plain getters and setters. Every field but the id has a
 * setter. Equality and hash code use the id alone. toString returns the current name, so a renamed
 * payee shows its new name wherever it is rendered as text.
 */
package com.zalrilin.pocketfuzz.Models;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property-backed model of one payee row of the business edition: a customer, a vendor,
 * both or other, with contact details.
 */
public class Payee {

    /**
     * Has no setter and is never exposed, so the id-based equals and hashCode cannot change for a
     * live instance.
     */
    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty notes;
    private final StringProperty emailAddress;
    private final StringProperty phone;
    private final StringProperty address;
    /**
     * Holds the payee's kind as a PayeeType value, which is null if the constructor is given null.
     */
    private final ObjectProperty<PayeeType> type;

    public Payee(int id, String name, String notes, String emailAddress, String phone, String address, PayeeType type) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.name = new SimpleStringProperty(this, "name", name);
        this.notes = new SimpleStringProperty(this, "notes", notes);
        this.emailAddress = new SimpleStringProperty(this, "emailAddress", emailAddress);
        this.phone = new SimpleStringProperty(this, "phone", phone);
        this.address = new SimpleStringProperty(this, "address", address);
        this.type = new SimpleObjectProperty<>(this, "type", type);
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

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    public String getEmailAddress() {
        return emailAddress.get();
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress.set(emailAddress);
    }

    public String getPhone() {
        return phone.get();
    }

    public void setPhone(String phone) {
        this.phone.set(phone);
    }

    public String getAddress() {
        return address.get();
    }

    public void setAddress(String address) {
        this.address.set(address);
    }

    public PayeeType getType() {
        return type.get();
    }

    public void setType(PayeeType type) {
        this.type.set(type);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Also false for null, since instanceof never matches null.
        if (!(other instanceof Payee)) {
            return false;
        }
        // Equality is by id alone, so a reloaded copy of the same row still matches.
        return getId() == ((Payee) other).getId();
    }

    @Override
    public int hashCode() {
        // Returns the id itself, for example 12 for id 12, matching id-only equality.
        return Integer.hashCode(getId());
    }

    /**
     * The name is the text that lists and pickers show.
     */
    @Override
    public String toString() {
        // Reads the property on each call, so it returns null when the name is null.
        return getName();
    }
}
