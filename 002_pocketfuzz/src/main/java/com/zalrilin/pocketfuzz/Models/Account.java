/*
 * Holds one account's values in JavaFX properties, each created with this object as its bean and
 * with its own name. The getters and setters read and write those properties. Identity for equals
 * and hashCode rests on id alone, and toString gives the name.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property-backed model of one account row.
 */
public class Account {

    /**
     * The id has no setter, so the value that equals and hashCode use cannot change while the
     * object sits in a hash set or map.
     */
    private final IntegerProperty id;
    private final StringProperty name;
    private final IntegerProperty accountTypeId;
    /**
     * The opening balance is stored as a double, so it carries binary floating-point rounding.
     */
    private final DoubleProperty openingBalance;
    /**
     * Holds whatever LocalDate the constructor receives, including null.
     */
    private final ObjectProperty<LocalDate> openingDate;
    private final StringProperty notes;

    public Account(int id, String name, int accountTypeId, double openingBalance, LocalDate openingDate, String notes) {
        // Passing this and a property name lets a listener tell which account and which field
        // changed.
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.name = new SimpleStringProperty(this, "name", name);
        this.accountTypeId = new SimpleIntegerProperty(this, "accountTypeId", accountTypeId);
        this.openingBalance = new SimpleDoubleProperty(this, "openingBalance", openingBalance);
        this.openingDate = new SimpleObjectProperty<>(this, "openingDate", openingDate);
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

    public int getAccountTypeId() {
        return accountTypeId.get();
    }

    public void setAccountTypeId(int accountTypeId) {
        this.accountTypeId.set(accountTypeId);
    }

    public double getOpeningBalance() {
        return openingBalance.get();
    }

    public void setOpeningBalance(double openingBalance) {
        this.openingBalance.set(openingBalance);
    }

    public LocalDate getOpeningDate() {
        return openingDate.get();
    }

    public void setOpeningDate(LocalDate openingDate) {
        this.openingDate.set(openingDate);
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
        if (!(other instanceof Account)) {
            return false;
        }
        // Equality is by id alone, so a reloaded copy of the same row still matches.
        return getId() == ((Account) other).getId();
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, so equal accounts hash alike.
        return Integer.hashCode(getId());
    }

    /**
     * The name is the text that lists and pickers show.
     */
    @Override
    public String toString() {
        // Returns null when the name is null, since the property value is passed through
        // unchanged.
        return getName();
    }
}
