package com.zalrilin.pocketfuzz.Models;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property-backed model of one category row. A null parentId marks a top-level category.
 */
public class Category {

    private final IntegerProperty id;
    private final StringProperty name;
    private final ObjectProperty<Integer> parentId;
    private final StringProperty notes;

    public Category(int id, String name, Integer parentId, String notes) {
        this.id = new SimpleIntegerProperty(this, "id", id);
        this.name = new SimpleStringProperty(this, "name", name);
        this.parentId = new SimpleObjectProperty<>(this, "parentId", parentId);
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

    public Integer getParentId() {
        return parentId.get();
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    /**
     * Top-level categories come from the seed and have no parent.
     */
    public boolean isTopLevel() {
        return getParentId() == null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Category)) {
            return false;
        }
        // Equality is by id alone, so a reloaded copy of the same row still matches.
        return getId() == ((Category) other).getId();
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
