/*
 * Drives a payee list and a detail form in three modes: browsing, where the fields are locked and
 * the selection fills the form; creating, where pendingCreate is true and the list is locked; and
 * editing the selected payee, where the list is also locked. Each handler sets the disabled state
 * of the four buttons, the list and both fields together, so the controls always match one mode.
 * The payees list holds the ListView's items and is kept in step with PayeeDAO by adding created
 * payees, removing deleted ones, and reloading whenever the view gains a new parent. Saving reuses
 * a payee with the same name, stops at the license limit, or writes through PayeeDAO.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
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
import javafx.scene.layout.HBox;

/**
 * Controller for the Payees view: a payee list with a detail form for the
 * selected payee.
 */
public class PayeesController implements Initializable {

    @FXML
    private HBox root;
    @FXML
    private ListView<Payee> payeeListView;
    @FXML
    private TextField nameField;
    @FXML
    private TextArea notesField;
    @FXML
    private Button addButton;
    @FXML
    private Button editButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button deleteButton;

    /**
     * Serves as the ListView's items, so setAll, add and remove update the display directly.
     */
    private final ObservableList<Payee> payees = FXCollections.observableArrayList();
    /**
     * True only from handleAdd until a save, a clear or a selection change, and it tells
     * handleSave to insert rather than update.
     */
    private boolean pendingCreate;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        PayeeDAO.initSchema();
        AppSettingDAO.initSchema();

        payeeListView.setItems(payees);
        payees.setAll(PayeeDAO.findAll());

        // A selection change, including a change to null, cancels create mode and shows the payee
        // read-only; Edit and Delete are enabled only when a payee is selected.
        payeeListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            pendingCreate = false;
            nameField.setText(newValue == null ? "" : newValue.getName());
            notesField.setText(newValue == null ? "" : newValue.getNotes());
            setFieldsDisabled(true);
            addButton.setDisable(false);
            editButton.setDisable(newValue == null);
            saveButton.setDisable(true);
            deleteButton.setDisable(newValue == null);
        });

        // The starting state matches an empty selection, so only Add is usable.
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setFieldsDisabled(true);

        // Reset the form and reload payees whenever the view is attached again.
        root.parentProperty().addListener((observable, oldParent, newParent) -> {
            // A null newParent means the view was detached, so only reattachment resets the form
            // and reloads from the store.
            if (newParent != null) {
                handleClear();
                payees.setAll(PayeeDAO.findAll());
            }
        });
    }

    private void setFieldsDisabled(boolean disabled) {
        nameField.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    @FXML
    private void handleAdd() {
        // handleClear sets pendingCreate to false, so the flag has to be set after this call.
        handleClear();
        pendingCreate = true;
        setFieldsDisabled(false);
        // The list is locked so a selection change cannot cancel create mode while the user is
        // typing.
        payeeListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleEdit() {
        Payee selected = payeeListView.getSelectionModel().getSelectedItem();
        // pendingCreate stays false here, so the next save takes the update branch.
        if (selected == null) {
            return;
        }

        setFieldsDisabled(false);
        payeeListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleSave() {
        String name = nameField.getText();
        // A name that is empty or only whitespace is rejected, and the form stays editable so it
        // can be corrected.
        if (name == null || name.isBlank()) {
            showAlert("Cannot save payee", "Please enter a name.");
            return;
        }
        String notes = notesField.getText();
        // Blank notes are stored as null and other notes are trimmed, so "  call back " becomes
        // "call back" and "   " becomes null.
        String trimmedNotes = (notes == null || notes.isBlank()) ? null : notes.trim();

        if (pendingCreate) {
            // Reuse an existing payee with the same name instead of creating
            // a duplicate; no new row is stored in that case.
            Payee existing = PayeeDAO.findByName(name);
            // handleAdd cleared the selection, so selecting the existing payee fires the listener,
            // which refills the form from that payee; the typed notes are not saved.
            if (existing != null) {
                pendingCreate = false;
                payeeListView.getSelectionModel().select(existing);
                setFieldsDisabled(true);
                payeeListView.setDisable(false);
                addButton.setDisable(false);
                editButton.setDisable(false);
                saveButton.setDisable(true);
                deleteButton.setDisable(false);
                return;
            }
            // The count is read before any insert, and on refusal the form stays in create mode
            // with the typed values still in place.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of "
                        + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                        + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            // Adding the new payee to the list shows it without a reload, and selecting it runs
            // the listener, which locks the fields.
            Payee created = PayeeDAO.create(name.trim(), trimmedNotes);
            payees.add(created);
            pendingCreate = false;
            payeeListView.getSelectionModel().select(created);
        } else {
            Payee selected = payeeListView.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            // The selected object is changed in place and then persisted. The ObservableList
            // reports no change for that, so refresh is needed to redraw the row.
            selected.setName(name.trim());
            selected.setNotes(trimmedNotes);
            PayeeDAO.update(selected);
            payeeListView.refresh();
        }

        // Both successful branches end in browse mode with a payee selected, which is why Edit and
        // Delete are enabled.
        setFieldsDisabled(true);
        payeeListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
    }

    @FXML
    private void handleDelete() {
        Payee selected = payeeListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // The row is removed from the store first and then from the list. handleClear then puts
        // the form back in its empty state.
        PayeeDAO.delete(selected);
        payees.remove(selected);
        handleClear();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Payees");
    }

    @FXML
    private void handleClear() {
        // Clearing the selection fires the listener, and the lines after it set the list and
        // buttons to the no-selection browse state.
        pendingCreate = false;
        payeeListView.getSelectionModel().clearSelection();
        nameField.clear();
        notesField.clear();
        setFieldsDisabled(true);
        payeeListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    /**
     * showAndWait blocks until the user closes the warning, and callers return right after it.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
