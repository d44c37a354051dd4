/*
 * Drives the recurring-bill template screen: a table of saved templates, a detail form with a
 * line-item editor, and buttons that create, edit, delete or generate bills from a template.
 * refreshList builds display rows from RecurringBillDAO, PayeeDAO and BillDAO, and selecting a row
 * loads that template into the form in read-only mode. The Add and Edit handlers unlock the form
 * and lock the table, and handleSave either creates or updates depending on the pendingCreate
 * flag, then reloads the list and reselects the saved row. Line items live only in the in-memory
 * lineItems list until a save copies them to the DAO. Each time the root node is attached to a
 * parent, the form, vendor list and table are reloaded.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.RecurringBill;
import com.zalrilin.pocketfuzz.Models.RecurringBillDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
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
 * Works as a small state machine held in pendingCreate, the table's selection and the enabled
 * state of the buttons: idle with nothing selected, viewing a selected row, or editing after Add
 * or Edit.
 */
public class RecurringBillsController implements Initializable {

    /**
     * Prefilled into the due-days field by resetForm, so a new template starts with bills due 30
     * days after their bill date.
     */
    private static final int DEFAULT_DUE_DAYS = 30;

    @FXML private VBox root;

    @FXML private TableView<RecurringBillRow>   recurringTable;
    @FXML private TableColumn<RecurringBillRow, String> vendorColumn;
    @FXML private TableColumn<RecurringBillRow, String> referenceColumn;
    @FXML private TableColumn<RecurringBillRow, String> frequencyColumn;
    @FXML private TableColumn<RecurringBillRow, String> startDateColumn;
    @FXML private TableColumn<RecurringBillRow, String> endDateColumn;
    @FXML private TableColumn<RecurringBillRow, String> dueDaysColumn;
    @FXML private TableColumn<RecurringBillRow, String> totalColumn;
    @FXML private TableColumn<RecurringBillRow, String> generatedColumn;

    @FXML private ComboBox<Payee>             vendorComboBox;
    @FXML private Button                      addVendorButton;
    @FXML private TextField                   vendorReferenceField;
    @FXML private TextField                   dueDaysField;
    @FXML private ComboBox<RecurringFrequency> frequencyComboBox;
    @FXML private DatePicker                  startDatePicker;
    @FXML private DatePicker                  endDatePicker;
    @FXML private TextField                   numberOfBillsField;
    @FXML private TextArea                    notesField;

    @FXML private TableView<RecurringBillDAO.LineItem>          lineItemTable;
    @FXML private TableColumn<RecurringBillDAO.LineItem, String> lineDescriptionColumn;
    @FXML private TableColumn<RecurringBillDAO.LineItem, String> lineQuantityColumn;
    @FXML private TableColumn<RecurringBillDAO.LineItem, String> lineUnitPriceColumn;
    @FXML private TableColumn<RecurringBillDAO.LineItem, String> lineAmountColumn;
    @FXML private TableColumn<RecurringBillDAO.LineItem, Void>   lineRemoveColumn;
    @FXML private TextField                   newLineDescriptionField;
    @FXML private TextField                   newLineQuantityField;
    @FXML private TextField                   newLineUnitPriceField;
    @FXML private Label                       totalLabel;

    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;
    @FXML private Button generateButton;

    /**
     * Backs the template table; refreshList replaces its whole contents, so rows are snapshots and
     * are not updated in place.
     */
    private final ObservableList<RecurringBillRow> recurringRows  = FXCollections.observableArrayList();
    /**
     * Edit buffer for the lines of the template in the form; changes reach storage only when
     * handleSave passes a copy of it to the DAO.
     */
    private final ObservableList<RecurringBillDAO.LineItem> lineItems = FXCollections.observableArrayList();

    /**
     * True from handleAdd until a successful save, clear or row selection, and makes handleSave
     * choose create over update.
     */
    private boolean                      pendingCreate;
    /**
     * Line currently loaded into the entry fields; when non-null, handleAddLine overwrites this
     * item instead of appending a new one.
     */
    private RecurringBillDAO.LineItem    editingLineItem;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs before refreshList below, which is the first DAO read on this screen.
        RecurringBillDAO.initSchema();
        setupVendorComboBox();

        frequencyComboBox.setItems(FXCollections.observableArrayList(RecurringFrequency.values()));

        recurringTable.setItems(recurringRows);
        lineItemTable.setItems(lineItems);

        setupTableColumns();
        setupLineItemTable();

        // Every selection change, including a cleared selection, goes through onRowSelected, which
        // loads or locks the form.
        recurringTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSel, newSel) -> onRowSelected(newSel)
        );

        startDatePicker.setConverter(Formats.dateConverter());
        endDatePicker.setConverter(Formats.dateConverter());

        // The screen starts idle: nothing is selected, so the form is read-only and only Add is
        // usable.
        setFormFieldsDisabled(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
        refreshList();

        // Runs each time root gets a non-null parent, resetting any half-finished edit and
        // reloading payees and templates so changes made on other screens appear.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                refreshVendorComboBoxItems(null);
                refreshList();
            }
        });
    }

    /**
     * Lists payees whose type counts as a vendor, plus the payee with requiredPayeeId whatever its
     * type, so a template whose payee is not a vendor can still show it as selected. With null,
     * only vendor-type payees are listed.
     */
    private void refreshVendorComboBoxItems(Integer requiredPayeeId) {
        List<Payee> options = new ArrayList<>();
        for (Payee payee : PayeeDAO.findAll()) {
            // The null check runs first, so the Integer is unboxed for the id comparison only when
            // it is present.
            if (payee.getType().isVendor() || (requiredPayeeId != null && payee.getId() == requiredPayeeId)) {
                options.add(payee);
            }
        }
        vendorComboBox.setItems(FXCollections.observableArrayList(options));
    }

    private void setupVendorComboBox() {
        refreshVendorComboBoxItems(null);

        // Shows the payee's name and an empty string for no selection; fromString returns null, so
        // text is never turned back into a payee.
        StringConverter<Payee> converter = new StringConverter<Payee>() {
            @Override
            public String toString(Payee payee) {
                return payee == null ? "" : payee.getName();
            }

            @Override
            public Payee fromString(String string) {
                return null;
            }
        };

        vendorComboBox.setConverter(converter);
        // A custom cell so the dropdown rows show payee names as well, not just the button area
        // that the converter covers.
        vendorComboBox.setCellFactory(list -> new ListCell<Payee>() {
            @Override
            protected void updateItem(Payee payee, boolean empty) {
                super.updateItem(payee, empty);
                setText(empty || payee == null ? null : payee.getName());
            }
        });
    }

    /**
     * Each column wraps a value read from the row into a new property, so cells change only when
     * refreshList supplies new rows.
     */
    private void setupTableColumns() {
        vendorColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().vendorName));
        referenceColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().recurringBill.getVendorReference()));
        frequencyColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().recurringBill.getFrequency().toString()));
        startDateColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatDate(data.getValue().recurringBill.getStartDate())));
        endDateColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatDate(data.getValue().recurringBill.getEndDate())));
        dueDaysColumn.setCellValueFactory(data ->
                new SimpleStringProperty(String.valueOf(data.getValue().recurringBill.getDueDays())));
        totalColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().total)));
        totalColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        generatedColumn.setCellValueFactory(data ->
                new SimpleStringProperty(String.valueOf(data.getValue().generatedCount)));
    }

    private void setupLineItemTable() {
        lineDescriptionColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDescription()));
        lineQuantityColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getQuantity())));
        lineQuantityColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        lineUnitPriceColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getUnitPrice())));
        lineUnitPriceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        lineAmountColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getLineAmount())));
        lineAmountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        // The remove column holds no value (Void); each non-empty cell just shows an "x" button.
        lineRemoveColumn.setCellFactory(column -> new TableCell<RecurringBillDAO.LineItem, Void>() {
            private final Button removeButton = new Button("x");
            {
                removeButton.setOnAction(event -> {
                    // Looks up the item by the cell's current index at click time, because table
                    // cells are reused for different rows while scrolling.
                    RecurringBillDAO.LineItem item = getTableView().getItems().get(getIndex());
                    // Removing the line that is loaded for editing also clears the entry fields,
                    // so a later Add line creates a new item instead of changing the removed one.
                    if (item == editingLineItem) clearLineEntryFields();
                    lineItems.remove(item);
                    updateTotalLabel();
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });

        // Selecting a line loads its values into the entry fields and marks it as the line being
        // edited; a null selection clears editingLineItem but leaves the field text as it is.
        lineItemTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            editingLineItem = newSel;
            if (newSel != null) {
                newLineDescriptionField.setText(newSel.getDescription());
                newLineQuantityField.setText(Formats.formatAmountForEditing(newSel.getQuantity()));
                newLineUnitPriceField.setText(Formats.formatAmountForEditing(newSel.getUnitPrice()));
            }
        });
    }

    /**
     * Clearing the selection fires the listener above with null, which sets editingLineItem to
     * null again; the result is the same either way.
     */
    private void clearLineEntryFields() {
        editingLineItem = null;
        newLineDescriptionField.clear();
        newLineQuantityField.clear();
        newLineUnitPriceField.clear();
        lineItemTable.getSelectionModel().clearSelection();
    }

    /**
     * Locks or unlocks the template inputs and the new-line entry fields together.
     */
    private void setFormFieldsDisabled(boolean disabled) {
        vendorComboBox.setDisable(disabled);
        addVendorButton.setDisable(disabled);
        vendorReferenceField.setDisable(disabled);
        dueDaysField.setDisable(disabled);
        frequencyComboBox.setDisable(disabled);
        startDatePicker.setDisable(disabled);
        endDatePicker.setDisable(disabled);
        numberOfBillsField.setDisable(disabled);
        notesField.setDisable(disabled);
        newLineDescriptionField.setDisable(disabled);
        newLineQuantityField.setDisable(disabled);
        newLineUnitPriceField.setDisable(disabled);
    }

    /**
     * Builds an id-to-payee map once instead of looking each template's payee up separately. A
     * template whose payee is not in the map gets an empty vendor name, and the generated count is
     * the number of bill dates BillDAO returns for that template.
     */
    private void refreshList() {
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) payeesById.put(payee.getId(), payee);

        List<RecurringBillRow> rows = new ArrayList<>();
        for (RecurringBill template : RecurringBillDAO.findAll()) {
            Payee vendor = payeesById.get(template.getPayeeId());
            double total = RecurringBillDAO.getTotal(template.getId());
            int generatedCount = BillDAO.findBillDatesByRecurringBillId(template.getId()).size();
            rows.add(new RecurringBillRow(template, vendor == null ? "" : vendor.getName(), total, generatedCount));
        }
        // The rows are new objects, so a caller that wants a row selected afterwards has to
        // reselect it by id, as selectRecurringById does.
        recurringRows.setAll(rows);
    }

    /**
     * Any selection change cancels a pending create. A null row locks the form and disables the
     * row actions but leaves the form's current values in place.
     */
    private void onRowSelected(RecurringBillRow row) {
        pendingCreate = false;
        addButton.setDisable(false);
        if (row == null) {
            editButton.setDisable(true);
            saveButton.setDisable(true);
            deleteButton.setDisable(true);
            generateButton.setDisable(true);
            setFormFieldsDisabled(true);
            return;
        }

        RecurringBill template = row.recurringBill;
        // Passing the template's payee id keeps that payee in the list even if it is no longer of
        // a vendor type, so the lookup below can find it.
        refreshVendorComboBoxItems(template.getPayeeId());
        vendorComboBox.getItems().stream()
                .filter(p -> p.getId() == template.getPayeeId())
                .findFirst()
                .ifPresent(vendorComboBox::setValue);
        vendorReferenceField.setText(template.getVendorReference());
        dueDaysField.setText(String.valueOf(template.getDueDays()));
        frequencyComboBox.setValue(template.getFrequency());
        startDatePicker.setValue(template.getStartDate());
        endDatePicker.setValue(template.getEndDate());
        numberOfBillsField.setText(template.getNumberOfBills() == null
                ? "" : String.valueOf(template.getNumberOfBills()));
        notesField.setText(template.getNotes());

        // Reloads the lines from storage, dropping any unsaved line edits made earlier.
        lineItems.setAll(RecurringBillDAO.findLineItemsByRecurringBillId(template.getId()));
        clearLineEntryFields();
        updateTotalLabel();

        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
        generateButton.setDisable(false);
        // A selected template is only shown; Edit has to be pressed before the form unlocks.
        setFormFieldsDisabled(true);
    }

    @FXML
    private void handleAdd() {
        // Clearing the selection triggers onRowSelected(null), which resets pendingCreate to
        // false, so pendingCreate has to be set after this line and after resetForm.
        recurringTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        // Locking the table keeps the selection from changing, and so from reloading the form,
        // while a new template is being entered.
        recurringTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
    }

    /**
     * Leaves pendingCreate false, so handleSave takes the update branch and uses the selected row,
     * which stays fixed because the table is locked.
     */
    @FXML
    private void handleEdit() {
        RecurringBillRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        setFormFieldsDisabled(false);
        recurringTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
    }

    /**
     * Asks for a name, then reuses the payee with that name or creates a new vendor, and finally
     * selects it in the vendor box.
     */
    @FXML
    private void handleAddVendor() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Vendor");
        dialog.setHeaderText("Add a new vendor");
        dialog.setContentText("Name:");

        Optional<String> result = dialog.showAndWait();
        if (result.isEmpty() || result.get().isBlank()) return;

        // The lookup uses the text as entered, while a new payee is created from the trimmed text.
        Payee vendor = PayeeDAO.findByName(result.get());
        if (vendor == null) {
            // The plan limit is checked only when a new payee would be created, using the current
            // payee count.
            if (LicenseManager.getInstance().hasReachedLimit(
                    LicenseManager.LimitedEntity.PAYEES,
                    PayeeDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                                + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            vendor = PayeeDAO.create(result.get().trim(), null, null, null, null, PayeeType.VENDOR);
        } else if (!vendor.getType().isVendor()) {
            // An existing payee that is not a vendor becomes BOTH if it was a CUSTOMER, and VENDOR
            // otherwise.
            vendor.setType(vendor.getType() == PayeeType.CUSTOMER
                    ? PayeeType.BOTH : PayeeType.VENDOR);
            PayeeDAO.update(vendor);
        }

        int vendorId = vendor.getId();
        // Passing the id makes sure the chosen payee is in the list before it is selected, even if
        // its type does not count as a vendor.
        refreshVendorComboBoxItems(vendorId);
        vendorComboBox.getItems().stream()
                .filter(p -> p.getId() == vendorId)
                .findFirst()
                .ifPresent(vendorComboBox::setValue);
    }

    /**
     * Validates the entry fields, then either updates the line loaded for editing or appends a new
     * line, and recomputes the total.
     */
    @FXML
    private void handleAddLine() {
        String description = newLineDescriptionField.getText();
        Double quantity  = Formats.parseAmount(newLineQuantityField.getText());
        Double unitPrice = Formats.parseAmount(newLineUnitPriceField.getText());

        // The amount fields are invalid when parseAmount returns null for them; nothing is changed
        // and the fields keep their text.
        if (description == null || description.isBlank() || quantity == null || unitPrice == null) {
            showAlert(Alert.AlertType.WARNING, "Cannot add line", "Enter a description, quantity, and unit price.");
            return;
        }

        if (editingLineItem != null) {
            editingLineItem.setDescription(description.trim());
            editingLineItem.setQuantity(quantity);
            editingLineItem.setUnitPrice(unitPrice);
            // Changing an item's fields does not notify the list, and cells hold property copies,
            // so the table must be redrawn to show the new values.
            lineItemTable.refresh();
            clearLineEntryFields();
        } else {
            lineItems.add(new RecurringBillDAO.LineItem(description.trim(), quantity, unitPrice));
            newLineDescriptionField.clear();
            newLineQuantityField.clear();
            newLineUnitPriceField.clear();
        }
        updateTotalLabel();
    }

    /**
     * Sums the line amounts of the buffer; an empty buffer shows the formatted zero.
     */
    private void updateTotalLabel() {
        double total = 0;
        for (RecurringBillDAO.LineItem item : lineItems) total += item.getLineAmount();
        totalLabel.setText(Formats.formatAmount(total));
    }

    /**
     * Collects every missing or invalid field before alerting, so the user sees all problems in
     * one message.
     */
    @FXML
    private void handleSave() {
        Payee vendor = vendorComboBox.getValue();
        String reference = vendorReferenceField.getText();
        // A blank reference is stored as null rather than as an empty string; notes below are
        // handled the same way.
        String trimmedReference = reference == null || reference.isBlank() ? null : reference.trim();
        Integer dueDays = parseDueDays();
        RecurringFrequency frequency = frequencyComboBox.getValue();
        LocalDate startDate = startDatePicker.getValue();
        LocalDate endDate = endDatePicker.getValue();
        Integer numberOfBills = parseNumberOfBills();

        List<String> missing = new ArrayList<>();
        if (vendor == null) missing.add("Vendor");
        // parseDueDays returns null both for a blank field and for negative or non-numeric text,
        // so all of these are reported under the same message.
        if (dueDays == null) missing.add("Due (days after bill), must be a non-negative whole number");
        if (frequency == null) missing.add("Frequency");
        if (startDate == null) missing.add("Start Date");
        // For example, "0" makes parseNumberOfBills return null and this check true, so only this
        // message appears and the end-condition message below is skipped.
        if (numberOfBillsFieldHasInvalidText()) missing.add("Number of Bills (must be a positive whole number)");
        // At least one end condition is required: an End Date or a Number of Bills.
        if (endDate == null && numberOfBills == null && !numberOfBillsFieldHasInvalidText()) {
            missing.add("End Date or Number of Bills");
        }
        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot save recurring bill",
                    "Please fill in: " + String.join(", ", missing));
            return;
        }

        String notes = notesField.getText();
        String trimmedNotes = notes == null || notes.isBlank() ? null : notes.trim();

        RecurringBill selected;
        // The recurring-bill plan limit is checked only when creating, against the current
        // template count.
        if (pendingCreate) {
            if (LicenseManager.getInstance().hasReachedLimit(
                    LicenseManager.LimitedEntity.RECURRING_BILLS,
                    RecurringBillDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.RECURRING_BILLS)
                                + " recurring bills. Upgrade to Premium for unlimited recurring bills.");
                return;
            }
            // A copy of the buffer is passed, so later edits to lineItems do not change the list
            // handed to the DAO.
            selected = RecurringBillDAO.create(vendor.getId(), trimmedReference, dueDays,
                    frequency, startDate, endDate, numberOfBills, trimmedNotes,
                    new ArrayList<>(lineItems));
            pendingCreate = false;
        } else {
            // In edit mode the locked table still holds the row chosen before Edit was pressed.
            RecurringBillRow selectedRow = recurringTable.getSelectionModel().getSelectedItem();
            if (selectedRow == null) return;
            RecurringBill template = selectedRow.recurringBill;
            // The selected row's RecurringBill object is changed in place and then written
            // together with the current lines.
            template.setPayeeId(vendor.getId());
            template.setVendorReference(trimmedReference);
            template.setDueDays(dueDays);
            template.setFrequency(frequency);
            template.setStartDate(startDate);
            template.setEndDate(endDate);
            template.setNumberOfBills(numberOfBills);
            template.setNotes(trimmedNotes);
            RecurringBillDAO.update(template, new ArrayList<>(lineItems));
            selected = template;
        }

        // Reselecting the saved row runs onRowSelected, which reloads the form from storage in
        // read-only mode; only then is the table unlocked again.
        refreshList();
        selectRecurringById(selected.getId());
        recurringTable.setDisable(false);
    }

    /**
     * Linear search over the current rows; if no row has the id, the selection is left unchanged.
     */
    private void selectRecurringById(int recurringBillId) {
        for (RecurringBillRow row : recurringRows) {
            if (row.recurringBill.getId() == recurringBillId) {
                recurringTable.getSelectionModel().select(row);
                return;
            }
        }
    }

    /**
     * Confirms with the user, telling them how many bills were already generated from this
     * template, then deletes it and returns the screen to idle.
     */
    @FXML
    private void handleDelete() {
        RecurringBillRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        RecurringBill template = selected.recurringBill;
        int generatedCount = BillDAO.findBillDatesByRecurringBillId(template.getId()).size();

        StringBuilder message = new StringBuilder("Delete this recurring bill?");
        if (generatedCount > 0) {
            message.append("\n\n").append(generatedCount)
                    .append(" already-generated bill(s) will remain in Bills but will no longer be linked to this template.");
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message.toString(),
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete Recurring Bill");
        confirm.setHeaderText("Delete Recurring Bill");
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog without choosing counts the same as Cancel.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        RecurringBillDAO.delete(template);
        refreshList();
        handleClear();
    }

    /**
     * Asks the DAO to create the template's due bills and treats the returned number as how many
     * were created; zero gets its own message.
     */
    @FXML
    private void handleGenerate() {
        RecurringBillRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        int created = RecurringBillDAO.generateBills(selected.recurringBill);
        // Refreshing updates the generated-count column; the row is then reselected because
        // refreshList replaced it.
        refreshList();
        selectRecurringById(selected.recurringBill.getId());

        String message = created == 0
                ? "No new bills to generate — all occurrences already exist."
                : "Generated " + created + " new bill(s), ready for review in Bills.";
        showAlert(Alert.AlertType.INFORMATION, "Generate Bills", message);
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Recurring Bills");
    }

    /**
     * Returns to idle: no pending create, no selection, a reset form with default values, and an
     * unlocked table with only Add available.
     */
    @FXML
    private void handleClear() {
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
     * Sets the defaults for a new template: no vendor, due in DEFAULT_DUE_DAYS days, monthly,
     * starting today, with no end date, no bill count and no lines.
     */
    private void resetForm() {
        // Passing null drops any non-vendor payee that a previously selected template had added to
        // the list.
        refreshVendorComboBoxItems(null);
        vendorComboBox.setValue(null);
        vendorReferenceField.clear();
        dueDaysField.setText(String.valueOf(DEFAULT_DUE_DAYS));
        frequencyComboBox.setValue(RecurringFrequency.MONTHLY);
        startDatePicker.setValue(LocalDate.now());
        endDatePicker.setValue(null);
        numberOfBillsField.clear();
        notesField.clear();
        lineItems.clear();
        clearLineEntryFields();
        updateTotalLabel();
    }

    /**
     * Accepts zero or any larger whole number; for example " 14 " gives 14, while "-5", "abc" or a
     * value too large for an int all give null.
     */
    private Integer parseDueDays() {
        String text = dueDaysField.getText();
        if (text == null || text.isBlank()) return null;
        try {
            int value = Integer.parseInt(text.trim());
            return value >= 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Unlike due days, zero is rejected here: "3" gives 3, while "0", "-1" and non-numeric text
     * give null, the same as a blank field.
     */
    private Integer parseNumberOfBills() {
        String text = numberOfBillsField.getText();
        if (text == null || text.isBlank()) return null;
        try {
            int value = Integer.parseInt(text.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tells a blank field, which is allowed and means no count was given, apart from text that
     * parseNumberOfBills rejects: "" is false, "12" is false, "0" and "x" are true.
     */
    private boolean numberOfBillsFieldHasInvalidText() {
        String text = numberOfBillsField.getText();
        if (text == null || text.isBlank()) return false;
        try {
            return Integer.parseInt(text.trim()) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Blocks until the user closes the alert, which shows the title as its header too.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /** Table row flattening a template together with computed display-only fields. */
    private static class RecurringBillRow {
        /**
         * Total and generatedCount are computed by refreshList and are not updated after the row
         * is built.
         */
        final RecurringBill recurringBill;
        final String        vendorName;
        final double        total;
        final int           generatedCount;

        RecurringBillRow(RecurringBill recurringBill, String vendorName, double total, int generatedCount) {
            this.recurringBill = recurringBill;
            this.vendorName    = vendorName;
            this.total         = total;
            this.generatedCount = generatedCount;
        }
    }
}
