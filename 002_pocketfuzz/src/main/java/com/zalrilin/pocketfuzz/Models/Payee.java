package com.zalrilin.pocketfuzz.Models;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property-backed model of one payee row.
 */
public class Payee {

    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty notes;

    public Payee(int id, String name, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.name = new SimpleStringProperty(this, "name", name);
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
        if (!(other instanceof Payee)) {
            return false;
        }
        // Equality is by id alone, so a reloaded copy of the same row still matches.
        return getId() == ((Payee) other).getId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(getId());
    }

    /**
     * The name is the text that lists and pickers show.
     */
    @Override
    public String toString() {
        return getName();
    }
}
