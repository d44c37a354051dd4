/*
 * Drives a master-detail editor for account types: a list bound to an observable copy of the
 * stored rows, and name and notes fields that are editable only while adding or editing. Selecting
 * a row shows its values read-only. Add or Edit unlocks the fields and locks the list, and Save
 * either creates a row through the DAO or updates the selected one, then relocks the form. The
 * pendingCreate flag tells Save which of the two to do, and a selection change or Clear resets it.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AccountType;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class AccountTypeController implements Initializable {

    @FXML private ListView<AccountType> accountTypeListView;
    @FXML private TextField nameField;
    @FXML private TextArea notesField;
    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;

    /**
     * These are the list view's items. After each DAO create or delete, the same object is added
     * or removed here to keep them in step.
     */
    private final ObservableList<AccountType> accountTypes = FXCollections.observableArrayList();

    /**
     * This is true only between Add and a successful Save; a selection change or handleClear sets
     * it back to false.
     */
    private boolean pendingCreate;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Schema setup runs before the first findAll below reads the rows.
        AccountTypeDAO.initSchema();

        accountTypeListView.setItems(accountTypes);
        accountTypes.setAll(AccountTypeDAO.findAll());

        accountTypeListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            // A new selection cancels any pending create and shows that row read-only, or blanks
            // the fields when nothing is selected.
            pendingCreate = false;

            nameField.setText(newSelection == null ? "" : newSelection.getName());
            notesField.setText(newSelection == null ? "" : newSelection.getNotes());

            setFieldsDisabled(true);
            addButton.setDisable(false);
            editButton.setDisable(newSelection == null);
            saveButton.setDisable(true);
            deleteButton.setDisable(newSelection == null);
        });

        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setFieldsDisabled(true);
    }

    private void setFieldsDisabled(boolean disabled) {
        nameField.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    @FXML
    private void handleAdd() {
        handleClear();
        pendingCreate = true;

        setFieldsDisabled(false);
        // Locking the list stops the user from changing the selection mid-edit, which would clear
        // pendingCreate and overwrite the fields through the listener.
        accountTypeListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleEdit() {
        AccountType selected = accountTypeListView.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        setFieldsDisabled(false);
        accountTypeListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleSave() {
        String name = nameField.getText();
        if (name == null || name.isBlank()) {
            showAlert("Cannot save account type", "Please enter a name.");
            return;
        }

        String notes = notesField.getText();
        // Blank notes are stored as null, and the name is trimmed below, so "  Cash " saves as
        // "Cash".
        String cleanedNotes = (notes == null || notes.isBlank()) ? null : notes.trim();

        if (pendingCreate) {
            AccountType created = AccountTypeDAO.create(name.trim(), cleanedNotes);
            accountTypes.add(created);
            pendingCreate = false;
            // Selecting the new row fires the selection listener, which loads it into the now
            // read-only fields.
            accountTypeListView.getSelectionModel().select(created);
        } else {
            AccountType selected = accountTypeListView.getSelectionModel().getSelectedItem();
            if (selected == null) return;
            selected.setName(name.trim());
            selected.setNotes(cleanedNotes);
            AccountTypeDAO.update(selected);
            // The selected object is changed in place, so the list must be refreshed to redraw its
            // text.
            accountTypeListView.refresh();
        }

        setFieldsDisabled(true);
        accountTypeListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
    }

    @FXML
    private void handleDelete() {
        AccountType selected = accountTypeListView.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        AccountTypeDAO.delete(selected);
        // The row is deleted in the DAO first and then leaves the list, and handleClear returns
        // the form to its empty state.
        accountTypes.remove(selected);

        handleClear();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Account Type");
    }

    @FXML
    private void handleClear() {
        pendingCreate = false;
        // Clearing the selection fires the listener, but the fields and buttons are set explicitly
        // afterwards anyway.
        accountTypeListView.getSelectionModel().clearSelection();
        nameField.clear();
        notesField.clear();

        setFieldsDisabled(true);
        accountTypeListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
