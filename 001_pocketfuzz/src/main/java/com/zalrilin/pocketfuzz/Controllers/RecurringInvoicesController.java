/*
 * A JavaFX controller that manages recurring invoice templates: the customer, due days, frequency,
 * date range or invoice count, notes and draft line items. Selecting a table row loads that
 * template into a read-only form. Add or Edit unlocks the form and locks the table, and Save
 * validates the form, writes through RecurringInvoiceDAO, reloads the list and reselects the saved
 * row. The fields pendingCreate and editingLineItem and the observable lineItems list are shared
 * across handlers, so each handler sets them in a fixed order around selection changes. Generate
 * asks the DAO to create the missing concrete invoices for the selected template.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.RecurringInvoice;
import com.zalrilin.pocketfuzz.Models.RecurringInvoiceDAO;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Manages Recurring Invoice templates, including their line items, and
 * generates concrete invoices from them on demand.
 */
public class RecurringInvoicesController implements Initializable {

    /** Default number of days after the issue date that generated invoices are due. */
    private static final int DEFAULT_DUE_DAYS = 30;

    /**
     * The root is watched in initialize so the screen resets and reloads its data each time it is
     * attached to a new parent.
     */
    @FXML private VBox root;

    /**
     * Holds RecurringInvoiceRow snapshots built by refreshList, and its selection drives what the
     * form shows.
     */
    @FXML private TableView<RecurringInvoiceRow> recurringTable;
    @FXML private TableColumn<RecurringInvoiceRow, String> customerColumn;
    @FXML private TableColumn<RecurringInvoiceRow, String> frequencyColumn;
    @FXML private TableColumn<RecurringInvoiceRow, String> startDateColumn;
    @FXML private TableColumn<RecurringInvoiceRow, String> endDateColumn;
    @FXML private TableColumn<RecurringInvoiceRow, String> dueDaysColumn;
    @FXML private TableColumn<RecurringInvoiceRow, String> totalColumn;
    @FXML private TableColumn<RecurringInvoiceRow, String> generatedColumn;

    @FXML private ComboBox<Payee> customerComboBox;
    @FXML private Button addCustomerButton;
    @FXML private TextField dueDaysField;
    @FXML private ComboBox<RecurringFrequency> frequencyComboBox;
    @FXML private DatePicker startDatePicker;
    @FXML private DatePicker endDatePicker;
    @FXML private TextField numberOfInvoicesField;
    @FXML private TextArea notesField;

    /**
     * Shows the draft lineItems list, which is only written to the database when Save is pressed.
     */
    @FXML private TableView<RecurringInvoiceDAO.LineItem> lineItemTable;
    @FXML private TableColumn<RecurringInvoiceDAO.LineItem, String> lineDescriptionColumn;
    @FXML private TableColumn<RecurringInvoiceDAO.LineItem, String> lineQuantityColumn;
    @FXML private TableColumn<RecurringInvoiceDAO.LineItem, String> lineUnitPriceColumn;
    @FXML private TableColumn<RecurringInvoiceDAO.LineItem, String> lineAmountColumn;
    @FXML private TableColumn<RecurringInvoiceDAO.LineItem, Void> lineRemoveColumn;

    @FXML private TextField newLineDescriptionField;
    @FXML private TextField newLineQuantityField;
    @FXML private TextField newLineUnitPriceField;
    @FXML private Label totalLabel;

    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;
    @FXML private Button generateButton;

    /**
     * Replaced as a whole by refreshList, so rows are new objects after each reload and must be
     * matched by template ID.
     */
    private final ObservableList<RecurringInvoiceRow> recurringRows = FXCollections.observableArrayList();
    /**
     * The draft line items of the open template; Save passes a new ArrayList holding these same
     * item objects to the DAO.
     */
    private final ObservableList<RecurringInvoiceDAO.LineItem> lineItems = FXCollections.observableArrayList();

    /** True when the form is open for a brand-new recurring invoice. */
    private boolean pendingCreate;

    /** The line item currently being edited in the entry fields, or null if none. */
    private RecurringInvoiceDAO.LineItem editingLineItem;

    /**
     * Initializes the controller and sets up UI components.
     *
     * @param location  the location used to resolve relative paths for the root
     * @param resources the resources used to localize the root
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The schema must exist before any DAO query, including the refreshList call further down.
        RecurringInvoiceDAO.initSchema();

        setupCustomerComboBox();
        frequencyComboBox.setItems(FXCollections.observableArrayList(RecurringFrequency.values()));

        recurringTable.setItems(recurringRows);
        lineItemTable.setItems(lineItems);

        setupTableColumns();
        setupLineItemTable();

        // Every selection change goes through onRowSelected, including the null selection caused
        // by clearSelection in handleAdd and handleClear.
        recurringTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> onRowSelected(newValue));

        startDatePicker.setConverter(Formats.dateConverter());
        endDatePicker.setConverter(Formats.dateConverter());

        // Nothing is selected at startup, so the form stays read-only and only Add is usable.
        setFormFieldsDisabled(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);

        refreshList();

        // Only attachment to a non-null parent triggers a reload, so payees or invoices changed on
        // other screens show up when the user comes back; detaching does nothing.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                refreshCustomerComboBoxItems(null);
                refreshList();
            }
        });
    }

    /**
     * Repopulates the customer combo box with customer-type payees, also
     * including the payee with the given ID even if it is not marked as a
     * customer.
     */
    private void refreshCustomerComboBoxItems(Integer requiredPayeeId) {
        // The requiredPayeeId check keeps a template's payee listed even if it is no longer a
        // customer, e.g. a VENDOR with ID 7 is still offered when 7 is passed; the null test comes
        // first because the comparison unboxes the Integer.
        List<Payee> options = new ArrayList<>();
        for (Payee payee : PayeeDAO.findAll()) {
            if (payee.getType().isCustomer() || (requiredPayeeId != null && payee.getId() == requiredPayeeId)) {
                options.add(payee);
            }
        }
        // Setting new items replaces the Payee objects, so callers that need a value reselect it
        // by ID afterwards.
        customerComboBox.setItems(FXCollections.observableArrayList(options));
    }

    /**
     * Configures the customer combo box and adjusts its cell factory to display
     * customer names instead of the object's string representation.
     */
    private void setupCustomerComboBox() {
        refreshCustomerComboBoxItems(null);
        // toString supplies the text shown for the chosen value, blank when nothing is chosen;
        // fromString returns null.
        StringConverter<Payee> converter = new StringConverter<Payee>() {
            @Override public String toString(Payee payee) { return payee == null ? "" : payee.getName(); }
            @Override public Payee fromString(String string) { return null; }
        };
        customerComboBox.setConverter(converter);
        // The cell factory sets the dropdown entries' text to the payee name, separately from the
        // converter.
        customerComboBox.setCellFactory(list -> new ListCell<Payee>() {
            @Override protected void updateItem(Payee item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getName());
            }
        });
    }

    /**
     * Sets up the table columns to display value representations.
     */
    private void setupTableColumns() {
        // The customer name, total and generated count are precomputed in refreshList, so these
        // cell factories make no database calls.
        customerColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().customerName));
        frequencyColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().recurringInvoice.getFrequency().toString()));
        startDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().recurringInvoice.getStartDate())));
        endDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().recurringInvoice.getEndDate())));
        dueDaysColumn.setCellValueFactory(data -> new SimpleStringProperty(String.valueOf(data.getValue().recurringInvoice.getDueDays())));
        totalColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().total)));
        totalColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        generatedColumn.setCellValueFactory(data -> new SimpleStringProperty(String.valueOf(data.getValue().generatedCount)));
    }

    /**
     * Sets up the draft line-item table, including clicking a row to edit it
     * in the entry fields and a per-row remove button.
     */
    private void setupLineItemTable() {
        lineDescriptionColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDescription()));
        lineQuantityColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getQuantity())));
        lineQuantityColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        lineUnitPriceColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getUnitPrice())));
        lineUnitPriceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        lineAmountColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getLineAmount())));
        lineAmountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        // The remove column has no value (Void), so each cell finds its row through its index
        // rather than through an item.
        lineRemoveColumn.setCellFactory(column -> new TableCell<>() {
            private final Button removeButton = new Button("x");
            {
                // The index is read at click time because table cells are reused for different
                // rows as the table scrolls or changes.
                removeButton.setOnAction(event -> {
                    RecurringInvoiceDAO.LineItem item = getTableView().getItems().get(getIndex());
                    // If the removed item is the one loaded into the entry fields, those fields
                    // are cleared so a later Add Line cannot write to an item that is no longer in
                    // the list.
                    if (item == editingLineItem) {
                        clearLineEntryFields();
                    }
                    lineItems.remove(item);
                    updateTotalLabel();
                });
            }

            @Override protected void updateItem(Void value, boolean empty) {
                super.updateItem(value, empty);
                // Empty filler rows get no button, so only real line items can be removed.
                setGraphic(empty ? null : removeButton);
            }
        });

        // Selecting a line item enters edit mode by making it editingLineItem and copying its
        // values into the entry fields; a null selection leaves edit mode but keeps the field
        // text.
        lineItemTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            editingLineItem = newValue;
            if (newValue != null) {
                newLineDescriptionField.setText(newValue.getDescription());
                newLineQuantityField.setText(Formats.formatAmountForEditing(newValue.getQuantity()));
                newLineUnitPriceField.setText(Formats.formatAmountForEditing(newValue.getUnitPrice()));
            }
        });
    }

    /**
     * Clears the line-item entry fields and exits edit mode.
     */
    private void clearLineEntryFields() {
        // editingLineItem is cleared before the selection is cleared, and the selection listener
        // then sets it to null again.
        editingLineItem = null;
        newLineDescriptionField.clear();
        newLineQuantityField.clear();
        newLineUnitPriceField.clear();
        lineItemTable.getSelectionModel().clearSelection();
    }

    /**
     * Enables or disables all data-entry fields together.
     *
     * @param disabled true to disable the fields, false to enable them
     */
    private void setFormFieldsDisabled(boolean disabled) {
        customerComboBox.setDisable(disabled);
        addCustomerButton.setDisable(disabled);
        dueDaysField.setDisable(disabled);
        frequencyComboBox.setDisable(disabled);
        startDatePicker.setDisable(disabled);
        endDatePicker.setDisable(disabled);
        numberOfInvoicesField.setDisable(disabled);
        notesField.setDisable(disabled);
        newLineDescriptionField.setDisable(disabled);
        newLineQuantityField.setDisable(disabled);
        newLineUnitPriceField.setDisable(disabled);
    }

    /**
     * Refreshes the recurring invoice list from the database.
     */
    private void refreshList() {
        // Payees are loaded once into an ID map instead of being looked up per template; a
        // template whose payee is not found gets a blank customer name.
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeesById.put(payee.getId(), payee);
        }

        List<RecurringInvoiceRow> rows = new ArrayList<>();
        for (RecurringInvoice recurring : RecurringInvoiceDAO.findAll()) {
            Payee customer = payeesById.get(recurring.getPayeeId());
            // Each template costs two more queries, one for its line-item total and one for its
            // generated invoices, besides the two findAll calls.
            double total = RecurringInvoiceDAO.getTotal(recurring.getId());
            // The generated count is the number of issue dates found for invoices linked to this
            // template.
            int generatedCount = InvoiceDAO.findIssueDatesByRecurringInvoiceId(recurring.getId()).size();
            rows.add(new RecurringInvoiceRow(recurring,
                    customer == null ? "" : customer.getName(),
                    total,
                    generatedCount));
        }
        // Callers that need the selection back after this reload call selectRecurringById.
        recurringRows.setAll(rows);
    }

    /**
     * Populates the form with the selected recurring invoice's saved values and
     * adjusts button/field enabled states accordingly.
     */
    private void onRowSelected(RecurringInvoiceRow row) {
        // Any selection change, including one to null, cancels a pending create and makes Add
        // available again.
        pendingCreate = false;
        addButton.setDisable(false);

        // A null row comes from clearSelection, so the form is locked and every button that acts
        // on a selection is disabled.
        if (row == null) {
            editButton.setDisable(true);
            saveButton.setDisable(true);
            deleteButton.setDisable(true);
            generateButton.setDisable(true);
            setFormFieldsDisabled(true);
            return;
        }

        RecurringInvoice recurring = row.recurringInvoice;
        // The template's own payee ID is passed so its payee is in the list even if it is no
        // longer a customer, which lets the setValue below find it.
        refreshCustomerComboBoxItems(recurring.getPayeeId());
        // Payees are matched by ID because refreshCustomerComboBoxItems has just built new Payee
        // objects.
        customerComboBox.getItems().stream()
                .filter(payee -> payee.getId() == recurring.getPayeeId())
                .findFirst()
                .ifPresent(customerComboBox::setValue);
        dueDaysField.setText(String.valueOf(recurring.getDueDays()));
        frequencyComboBox.setValue(recurring.getFrequency());
        startDatePicker.setValue(recurring.getStartDate());
        endDatePicker.setValue(recurring.getEndDate());
        numberOfInvoicesField.setText(recurring.getNumberOfInvoices() == null ? "" : String.valueOf(recurring.getNumberOfInvoices()));
        notesField.setText(recurring.getNotes());
        // Line items are reloaded from the database, which discards any unsaved draft lines from
        // an earlier edit.
        lineItems.setAll(RecurringInvoiceDAO.findLineItemsByRecurringInvoiceId(recurring.getId()));
        clearLineEntryFields();
        updateTotalLabel();

        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
        generateButton.setDisable(false);
        // A selected template is shown read-only until Edit is pressed.
        setFormFieldsDisabled(true);
    }

    /**
     * Clears all fields and enables them for creating a new recurring invoice.
     */
    @FXML
    private void handleAdd() {
        // Clearing the selection fires onRowSelected(null), which sets pendingCreate to false and
        // locks the form, so the create-mode state must be set after this call.
        recurringTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        // The table is locked so the selection cannot change during a create, since that would
        // call onRowSelected and cancel pendingCreate.
        recurringTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
    }

    /**
     * Enables the form fields to edit the selected recurring invoice.
     */
    @FXML
    private void handleEdit() {
        // pendingCreate stays false, so Save later updates this selected template instead of
        // creating a new one.
        RecurringInvoiceRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        setFormFieldsDisabled(false);
        recurringTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
    }

    /**
     * Shows a dialog to add a new customer payee, or to mark an existing payee
     * with that name as a customer, respecting the Free plan payee limit.
     */
    @FXML
    private void handleAddCustomer() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Customer");
        dialog.setHeaderText("Add a new customer");
        dialog.setContentText("Name:");

        Optional<String> result = dialog.showAndWait();
        // A cancelled dialog gives an empty Optional, and a blank name is ignored in the same way.
        if (result.isEmpty() || result.get().isBlank()) {
            return;
        }

        Payee customer = PayeeDAO.findByName(result.get());
        if (customer == null) {
            // The Free plan limit is checked only when a new payee would be created; promoting an
            // existing payee to customer does not add to the count.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                                + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            customer = PayeeDAO.create(result.get().trim(), null, null, null, null, PayeeType.CUSTOMER);
        } else if (!customer.getType().isCustomer()) {
            // An existing VENDOR becomes BOTH, and any other non-customer type becomes CUSTOMER.
            customer.setType(customer.getType() == PayeeType.VENDOR ? PayeeType.BOTH : PayeeType.CUSTOMER);
            PayeeDAO.update(customer);
        }

        // The ID is copied into an effectively final local so the lambda below can use it.
        final int customerId = customer.getId();
        // Passing the ID makes sure the new or promoted payee is in the list before it is
        // selected.
        refreshCustomerComboBoxItems(customerId);
        customerComboBox.getItems().stream()
                .filter(payee -> payee.getId() == customerId)
                .findFirst()
                .ifPresent(customerComboBox::setValue);
    }

    /**
     * Adds the draft line currently described by the entry fields to the
     * line-item table, or — when a row is being edited — applies the entry
     * fields back onto that row.
     */
    @FXML
    private void handleAddLine() {
        // A quantity or price that parseAmount returns as null is treated as invalid, the same as
        // a blank description.
        String description = newLineDescriptionField.getText();
        Double quantity = Formats.parseAmount(newLineQuantityField.getText());
        Double unitPrice = Formats.parseAmount(newLineUnitPriceField.getText());
        if (description == null || description.isBlank() || quantity == null || unitPrice == null) {
            showAlert(Alert.AlertType.WARNING, "Cannot add line", "Enter a description, quantity, and unit price.");
            return;
        }

        // In edit mode the existing item is changed in place, and refresh is needed because the
        // cells hold string snapshots that do not follow the item's fields.
        if (editingLineItem != null) {
            editingLineItem.setDescription(description.trim());
            editingLineItem.setQuantity(quantity);
            editingLineItem.setUnitPrice(unitPrice);
            lineItemTable.refresh();
            clearLineEntryFields();
        } else {
            // In add mode the new item goes to the end of the list, and only the text fields are
            // cleared because no row is selected.
            lineItems.add(new RecurringInvoiceDAO.LineItem(description.trim(), quantity, unitPrice));
            newLineDescriptionField.clear();
            newLineQuantityField.clear();
            newLineUnitPriceField.clear();
        }
        updateTotalLabel();
    }

    /**
     * Recalculates and displays the grand total across all draft line items.
     */
    private void updateTotalLabel() {
        // The total is summed again from all draft items after each change; with no items it shows
        // a formatted zero.
        double total = 0;
        for (RecurringInvoiceDAO.LineItem item : lineItems) {
            total += item.getLineAmount();
        }
        totalLabel.setText(Formats.formatAmount(total));
    }

    /**
     * Saves the current form as a new recurring invoice or applies edits to the
     * selected one.
     */
    @FXML
    private void handleSave() {
        // All fields are read first so one alert can list every problem at once.
        Payee customer = customerComboBox.getValue();
        Integer dueDays = parseDueDays();
        RecurringFrequency frequency = frequencyComboBox.getValue();
        LocalDate startDate = startDatePicker.getValue();
        LocalDate endDate = endDatePicker.getValue();
        Integer numberOfInvoices = parseNumberOfInvoices();

        List<String> missing = new ArrayList<>();
        if (customer == null) missing.add("Customer");
        if (dueDays == null) missing.add("Due (days after issue), must be a non-negative whole number");
        if (frequency == null) missing.add("Frequency");
        if (startDate == null) missing.add("Start Date");
        // Invalid text is reported separately from a blank field; for example "0" makes
        // parseNumberOfInvoices return null and this check true, so only the invalid message
        // appears and the End Date rule below is skipped.
        if (numberOfInvoicesFieldHasInvalidText()) missing.add("Number of Invoices (must be a positive whole number)");
        // At least one bound is required, either an end date or a valid count, and both may be
        // given.
        if (endDate == null && numberOfInvoices == null && !numberOfInvoicesFieldHasInvalidText()) {
            missing.add("End Date or Number of Invoices");
        }
        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot save recurring invoice",
                    "Please fill in: " + String.join(", ", missing));
            return;
        }

        String notes = notesField.getText();
        // Blank notes are stored as null, and other notes are trimmed.
        String trimmedNotes = notes == null || notes.isBlank() ? null : notes.trim();

        RecurringInvoice saved;
        // pendingCreate, set only by handleAdd, decides between create and update.
        if (pendingCreate) {
            // The recurring-invoice limit is checked only after validation passes and only for new
            // templates, so edits are never blocked by it.
            if (LicenseManager.getInstance().hasReachedLimit(
                    LicenseManager.LimitedEntity.RECURRING_INVOICES, RecurringInvoiceDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.RECURRING_INVOICES)
                                + " recurring invoices. Upgrade to Premium for unlimited recurring invoices.");
                return;
            }
            // A new list is passed so that later changes to lineItems do not change the list given
            // to the DAO.
            saved = RecurringInvoiceDAO.create(customer.getId(), dueDays, frequency, startDate, endDate,
                    numberOfInvoices, trimmedNotes, new ArrayList<>(lineItems));
            pendingCreate = false;
        } else {
            // The table is locked during an edit, so the selection is still the template being
            // edited.
            RecurringInvoiceRow selected = recurringTable.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            // The row's RecurringInvoice object is changed in place before update, so its values
            // stay changed in memory until refreshList builds new rows.
            RecurringInvoice recurring = selected.recurringInvoice;
            recurring.setPayeeId(customer.getId());
            recurring.setDueDays(dueDays);
            recurring.setFrequency(frequency);
            recurring.setStartDate(startDate);
            recurring.setEndDate(endDate);
            recurring.setNumberOfInvoices(numberOfInvoices);
            recurring.setNotes(trimmedNotes);
            RecurringInvoiceDAO.update(recurring, new ArrayList<>(lineItems));
            saved = recurring;
        }

        // The reload makes new row objects, and reselecting by ID triggers onRowSelected, which
        // puts the saved template back in read-only view.
        refreshList();
        selectRecurringById(saved.getId());
        // The table is unlocked only after reselection, and Save does not get here when validation
        // or the limit check fails, so the form stays editable then.
        recurringTable.setDisable(false);
    }

    /**
     * Re-selects the recurring invoice with the given ID after a refresh.
     */
    private void selectRecurringById(int recurringInvoiceId) {
        // Rows are matched by template ID because refreshList replaced the row objects; if no row
        // matches, nothing is selected.
        for (RecurringInvoiceRow row : recurringRows) {
            if (row.recurringInvoice.getId() == recurringInvoiceId) {
                recurringTable.getSelectionModel().select(row);
                return;
            }
        }
    }

    /**
     * Deletes the selected recurring invoice after confirmation. Invoices
     * already generated from it are intentionally left in place.
     */
    @FXML
    private void handleDelete() {
        RecurringInvoiceRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        RecurringInvoice recurring = selected.recurringInvoice;
        // Generated invoices are counted again from the database here, for the warning text,
        // instead of using the row's cached count.
        int generatedCount = InvoiceDAO.findIssueDatesByRecurringInvoiceId(recurring.getId()).size();

        StringBuilder message = new StringBuilder("Delete this recurring invoice?");
        if (generatedCount > 0) {
            message.append("\n\n").append(generatedCount)
                    .append(" already-generated invoice(s) will remain in Invoices but will no longer be linked to this template.");
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete Recurring Invoice");
        confirm.setHeaderText("Delete Recurring Invoice");
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog gives an empty result or CANCEL, and both leave the template in
        // place.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        // The list is reloaded before handleClear so the deleted row is gone when the form resets.
        RecurringInvoiceDAO.delete(recurring);
        refreshList();
        handleClear();
    }

    /**
     * Generates the invoices for this template that do not exist yet and
     * reports how many were created.
     */
    @FXML
    private void handleGenerate() {
        RecurringInvoiceRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // The DAO returns how many invoices it created, with 0 meaning every occurrence already
        // existed.
        int created = RecurringInvoiceDAO.generateInvoices(selected.recurringInvoice);
        refreshList();
        // The reload updates the generated-count column, and reselecting keeps the same template
        // shown.
        selectRecurringById(selected.recurringInvoice.getId());

        String message = created == 0
                ? "No new invoices to generate — all occurrences already exist."
                : "Generated " + created + " new invoice(s) as Draft, ready for review in Invoices.";
        showAlert(Alert.AlertType.INFORMATION, "Generate Invoices", message);
    }

    /**
     * Displays the help content documentation.
     */
    @FXML
    private void handleHelp() {
        HelpContent.show("Recurring Invoices");
    }

    /**
     * Clears the form and exits create/edit mode.
     */
    @FXML
    private void handleClear() {
        // Clearing the selection also calls onRowSelected(null), and the fixed states below then
        // apply whatever that call did.
        pendingCreate = false;
        recurringTable.getSelectionModel().clearSelection();
        resetForm();
        addButton.setDisable(false);
        recurringTable.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
        setFormFieldsDisabled(true);
    }

    /**
     * Resets all form fields to their defaults.
     */
    private void resetForm() {
        // Defaults are no customer, 30 due days, MONTHLY, a start date of today, no end date or
        // count, and no line items.
        refreshCustomerComboBoxItems(null);
        customerComboBox.setValue(null);
        dueDaysField.setText(String.valueOf(DEFAULT_DUE_DAYS));
        frequencyComboBox.setValue(RecurringFrequency.MONTHLY);
        startDatePicker.setValue(LocalDate.now());
        endDatePicker.setValue(null);
        numberOfInvoicesField.clear();
        notesField.clear();
        lineItems.clear();
        clearLineEntryFields();
        updateTotalLabel();
    }

    /**
     * Parses the due-days field as a non-negative whole number, returning
     * {@code null} if it is blank or not a valid whole number.
     */
    private Integer parseDueDays() {
        // Examples: " 15 " gives 15, "-1" gives null because it is negative, and "abc" or a value
        // too large for int gives null through NumberFormatException.
        String text = dueDaysField.getText();
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(text.trim());
            return parsed >= 0 ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses the number-of-invoices field as a positive whole number, returning
     * {@code null} if it is blank, not a valid whole number, or not positive.
     */
    private Integer parseNumberOfInvoices() {
        String text = numberOfInvoicesField.getText();
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(text.trim());
            // Zero is rejected here as well as negatives, so "0" gives null just as blank text
            // does.
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns true when the number-of-invoices field contains text that is not
     * a valid positive whole number, so the save can report it as invalid
     * rather than treating it the same as simply being left blank.
     */
    private boolean numberOfInvoicesFieldHasInvalidText() {
        // Tells bad text apart from blank text: blank gives false, "5" gives false, and "0", "-3"
        // or "x" give true.
        String text = numberOfInvoicesField.getText();
        if (text == null || text.isBlank()) {
            return false;
        }
        try {
            return Integer.parseInt(text.trim()) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Displays a dialog with the given type, title, and message.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        // The title is also used as the header text, and showAndWait blocks until the dialog is
        // closed.
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /**
     * Represents a row in the recurring invoice table, pairing the template
     * with its customer's name, current line-item total, and how many concrete
     * invoices have already been generated from it.
     */
    private static class RecurringInvoiceRow {
        /**
         * Fields are final, but handleSave changes the referenced RecurringInvoice in place before
         * passing it to the DAO.
         */
        final RecurringInvoice recurringInvoice;
        final String customerName;
        final double total;
        final int generatedCount;

        RecurringInvoiceRow(RecurringInvoice recurringInvoice, String customerName, double total, int generatedCount) {
            this.recurringInvoice = recurringInvoice;
            this.customerName = customerName;
            this.total = total;
            this.generatedCount = generatedCount;
        }
    }
}
