/*
 * Drives a payee editing screen: a list view backed by payees loaded from PayeeDAO, plus a form
 * whose fields stay disabled until Add or Edit unlocks them. Selecting a list item copies that
 * payee into the form and returns everything to read-only, while Add clears the form and raises
 * pendingCreate. The pendingCreate flag is the shared state that makes handleSave insert a new
 * payee rather than update the selected one. Whenever root is attached to a new parent, the form
 * is cleared and the list reloaded from the database.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class PayeesController implements Initializable {

    @FXML
    private HBox root;

    @FXML
    private ListView<Payee> payeeListView;

    @FXML
    private TextField nameField;

    @FXML
    private ComboBox<PayeeType> typeComboBox;

    @FXML
    private TextField emailField;

    @FXML
    private TextField phoneField;

    @FXML
    private TextArea addressField;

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
     * Kept in step with the database by hand: setAll on load and reattachment, add after a create,
     * remove after a delete.
     */
    private final ObservableList<Payee> payees = FXCollections.observableArrayList();
    /**
     * True only between handleAdd and a successful save, a duplicate-name match or any reset; the
     * selection listener, handleClear and handleSave all set it back to false.
     */
    private boolean pendingCreate;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    // Schema setup runs before the findAll call below reads payees.
    PayeeDAO.initSchema();
    AppSettingDAO.initSchema();
        payeeListView.setItems(payees);
        payees.setAll(PayeeDAO.findAll());

        typeComboBox.setItems(FXCollections.observableArrayList(PayeeType.values()));
        // Payees of type OTHER show only their name; any other type is appended after two spaces
        // in parentheses, using the enum constant's string form.
        payeeListView.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Payee item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must clear its text or it
                // would keep showing a previous payee.
                if (empty || item == null) {
                    setText(null);
                } else if (item.getType() == PayeeType.OTHER) {
                    setText(item.getName());
                } else {
                    setText(item.getName() + "  (" + item.getType() + ")");
                }
            }
        });

        // Any selection change, including clearing the selection, cancels a pending create and
        // puts the form back into read-only mode; Edit and Delete are enabled only when a payee is
        // selected.
        payeeListView.getSelectionModel().selectedItemProperty().addListener((obs, oldPayee, selected) -> {
            pendingCreate = false;
            nameField.setText(selected == null ? "" : selected.getName());
            typeComboBox.setValue(selected == null ? PayeeType.OTHER : selected.getType());
            emailField.setText(selected == null ? "" : selected.getEmailAddress());
            phoneField.setText(selected == null ? "" : selected.getPhone());
            addressField.setText(selected == null ? "" : selected.getAddress());
            notesField.setText(selected == null ? "" : selected.getNotes());
            setFieldsDisabled(true);
            addButton.setDisable(false);
            editButton.setDisable(selected == null);
            saveButton.setDisable(true);
            deleteButton.setDisable(selected == null);
        });

        // Starting state: nothing selected, so only Add is usable.
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setFieldsDisabled(true);

        // Fires whenever the view is placed into a container again, so each time the screen is
        // shown the form starts blank and the list is re-read from PayeeDAO.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                payees.setAll(PayeeDAO.findAll());
            }
        });
    }

    private void setFieldsDisabled(boolean disabled) {
        nameField.setDisable(disabled);
        typeComboBox.setDisable(disabled);
        emailField.setDisable(disabled);
        phoneField.setDisable(disabled);
        addressField.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    @FXML
    private void handleAdd() {
        // handleClear, and the selection listener that clearing a selection can fire, both reset
        // pendingCreate, so the flag must be set after this call.
        handleClear();
        pendingCreate = true;
        setFieldsDisabled(false);
        // The list is locked while editing so a selection change cannot fire the listener and drop
        // pendingCreate halfway through.
        payeeListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleEdit() {
        // pendingCreate stays false here, so the following Save updates this payee in place.
        Payee selected = payeeListView.getSelectionModel().getSelectedItem();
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
        // Name is the only required field; whitespace-only names count as blank.
        if (name == null || name.isBlank()) {
            showAlert("Cannot save payee", "Please enter a name.");
            return;
        }
        // No type chosen falls back to OTHER, matching the default handleClear sets.
        PayeeType type = typeComboBox.getValue() == null ? PayeeType.OTHER : typeComboBox.getValue();
        String email = emailField.getText();
        String emailVal = email == null || email.isBlank() ? null : email.trim();
        String phone = phoneField.getText();
        String phoneVal = phone == null || phone.isBlank() ? null : phone.trim();
        String address = addressField.getText();
        String addressVal = address == null || address.isBlank() ? null : address.trim();
        String notes = notesField.getText();
        String notesVal = notes == null || notes.isBlank() ? null : notes.trim();

        if (pendingCreate) {
            // The lookup uses the name as typed. If a payee with that name exists, no new record
            // is made: selecting the existing one fires the listener, which replaces the typed
            // values with the stored ones.
            Payee existing = PayeeDAO.findByName(name);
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
            // The current database count is checked against the licence limit; on refusal nothing
            // is created and the form stays editable so the user can change it or clear it.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                                + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            Payee created = PayeeDAO.create(name.trim(), notesVal, emailVal, phoneVal, addressVal, type);
            // Adding to the observable list updates the list view without a reload; selecting the
            // new payee fires the listener, which also shows its saved values.
            payees.add(created);
            pendingCreate = false;
            payeeListView.getSelectionModel().select(created);
        } else {
            // Update path: the Payee object held in the list is changed in place and then written
            // back.
            Payee selected = payeeListView.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            selected.setName(name.trim());
            selected.setType(type);
            selected.setEmailAddress(emailVal);
            selected.setPhone(phoneVal);
            selected.setAddress(addressVal);
            selected.setNotes(notesVal);
            PayeeDAO.update(selected);
            // Changing fields on an existing item does not notify the ObservableList, so the cells
            // are redrawn explicitly to show the new name or type.
            payeeListView.refresh();
        }

        // Both save paths end read-only with the saved payee still selected, so Edit and Delete
        // stay available.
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
        try {
            // A payee still referenced by other records is refused with IllegalStateException; the
            // list and selection are then left unchanged.
            PayeeDAO.delete(selected);
        } catch (IllegalStateException inUse) {
            showAlert("Cannot delete payee",
                    "This payee is still referenced by a transaction, recurring entry, invoice, or bill. "
                            + "Remove those first, then try deleting again.");
            return;
        }
        // Removed from the list only after the database delete succeeded.
        payees.remove(selected);
        handleClear();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Payees");
    }

    @FXML
    private void handleClear() {
        pendingCreate = false;
        payeeListView.getSelectionModel().clearSelection();
        nameField.clear();
        typeComboBox.setValue(PayeeType.OTHER);
        emailField.clear();
        phoneField.clear();
        addressField.clear();
        notesField.clear();
        setFieldsDisabled(true);
        payeeListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    /**
     * The title serves as both window title and header; showAndWait blocks until the user
     * dismisses the warning.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
