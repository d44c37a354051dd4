/*
 * Runs a master-detail screen for vendor bills. The table holds one BillRow per stored bill, built
 * by refreshList from BillDAO and PayeeDAO lookups. Selecting a row fills a read-only form with
 * the bill's line items and a payment section that writes expense transactions linked to the bill.
 * Add or Edit unlock the form and lock the table until Save or Clear; pendingCreate decides
 * whether Save creates or updates, and editingLineItem decides whether the line entry fields
 * replace a line or append one. Every write ends with refreshList and then selectBillById, whose
 * selection runs onRowSelected again.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.Bill;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.BillStatus;
import com.zalrilin.pocketfuzz.Models.InvoicingSettings;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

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
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

/**
 * Controller for the bills view: vendor bills, their line items and the payments recorded
 * against them.
 */
public class BillsController implements Initializable {

    /**
     * Snapshot of one bill with its vendor name, totals and display status, computed once in
     * refreshList so the cell factories only read fields; the values go stale until the next
     * refreshList.
     */
    private static class BillRow {
        final Bill bill;
        final String vendorName;
        final double total;
        final double paid;
        final double balanceDue;
        /**
         * Text from BillDAO.displayStatus, which can differ from the bill's stored status; the
         * actions menu compares it to "Partially Paid".
         */
        final String displayStatus;

        BillRow(Bill bill, String vendorName, double total, double paid, double balanceDue, String displayStatus) {
            this.bill = bill;
            this.vendorName = vendorName;
            this.total = total;
            this.paid = paid;
            this.balanceDue = balanceDue;
            this.displayStatus = displayStatus;
        }
    }

    @FXML private VBox root;

    @FXML private TableView<BillRow> billTable;
    @FXML private TableColumn<BillRow, String> vendorColumn;
    @FXML private TableColumn<BillRow, String> referenceColumn;
    @FXML private TableColumn<BillRow, String> billDateColumn;
    @FXML private TableColumn<BillRow, String> dueDateColumn;
    @FXML private TableColumn<BillRow, String> totalColumn;
    @FXML private TableColumn<BillRow, String> paidColumn;
    @FXML private TableColumn<BillRow, String> balanceColumn;
    @FXML private TableColumn<BillRow, String> statusColumn;
    @FXML private TableColumn<BillRow, Void> actionsColumn;

    @FXML private ComboBox<Payee> vendorComboBox;
    @FXML private Button addVendorButton;
    @FXML private TextField vendorReferenceField;
    @FXML private DatePicker billDatePicker;
    @FXML private DatePicker dueDatePicker;
    @FXML private ComboBox<BillStatus> statusComboBox;
    @FXML private TextArea notesField;

    @FXML private TableView<BillDAO.LineItem> lineItemTable;
    @FXML private TableColumn<BillDAO.LineItem, String> lineDescriptionColumn;
    @FXML private TableColumn<BillDAO.LineItem, String> lineQuantityColumn;
    @FXML private TableColumn<BillDAO.LineItem, String> lineUnitPriceColumn;
    @FXML private TableColumn<BillDAO.LineItem, String> lineAmountColumn;
    @FXML private TableColumn<BillDAO.LineItem, Void> lineRemoveColumn;
    @FXML private TextField newLineDescriptionField;
    @FXML private TextField newLineQuantityField;
    @FXML private TextField newLineUnitPriceField;
    @FXML private Label totalLabel;

    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;

    @FXML private ComboBox<Account> paymentAccountComboBox;
    @FXML private DatePicker paymentDatePicker;
    @FXML private TextField paymentAmountField;
    @FXML private Button recordPaymentButton;

    /**
     * Backing list of billTable; refreshList replaces its whole contents.
     */
    private final ObservableList<BillRow> billRows = FXCollections.observableArrayList();
    /**
     * Lines being edited in the form; they are written to the store only when handleSave passes a
     * copy of this list to BillDAO.
     */
    private final ObservableList<BillDAO.LineItem> lineItems = FXCollections.observableArrayList();

    /**
     * True from handleAdd until a save, a clear or any selection change; handleSave uses it to
     * choose between create and update.
     */
    private boolean pendingCreate;
    /**
     * Line currently selected in lineItemTable; while it is non-null, handleAddLine overwrites it
     * instead of appending a new line.
     */
    private BillDAO.LineItem editingLineItem;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        AccountTransactionDAO.initSchema();

        setupVendorComboBox();
        statusComboBox.setItems(FXCollections.observableArrayList(BillStatus.values()));
        billTable.setItems(billRows);
        billTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        lineItemTable.setItems(lineItems);

        paymentAccountComboBox.setItems(AccountDAO.findAll());
        setupTableColumns();
        setupLineItemTable();

        // Every selection change reaches onRowSelected, including programmatic ones from
        // clearSelection and selectBillById.
        billTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onRowSelected(newValue));

        billDatePicker.setConverter(Formats.dateConverter());
        dueDatePicker.setConverter(Formats.dateConverter());
        paymentDatePicker.setConverter(Formats.dateConverter());
        paymentAmountField.setTextFormatter(Formats.amountInputFormatter());
        paymentAmountField.setAlignment(Pos.CENTER_RIGHT);

        // The screen starts with nothing selected, so the form, the edit, save and delete buttons
        // and the payment section all start disabled.
        setFormFieldsDisabled(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setPaymentSectionDisabled(true);

        refreshList();

        // When the view is attached to a parent again, the form is reset and the vendors, accounts
        // and rows are reloaded, so data changed elsewhere shows up; detaching (a null parent)
        // does nothing.
        root.parentProperty().addListener((observable, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                refreshVendorComboBoxItems(null);
                paymentAccountComboBox.setItems(AccountDAO.findAll());
                refreshList();
            }
        });
    }

    /**
     * Fills the vendor dropdown with payees whose type is a vendor type. The payee with
     * requiredPayeeId is included even if it is not a vendor, so a bill already assigned to it
     * still shows its name instead of a blank.
     */
    private void refreshVendorComboBoxItems(Integer requiredPayeeId) {
        List<Payee> vendors = new ArrayList<>();
        for (Payee payee : PayeeDAO.findAll()) {
            if (payee.getType().isVendor() || (requiredPayeeId != null && payee.getId() == requiredPayeeId)) {
                vendors.add(payee);
            }
        }
        vendorComboBox.setItems(FXCollections.observableArrayList(vendors));
    }

    private void setupVendorComboBox() {
        refreshVendorComboBoxItems(null);
        // Only toString is used, to show the chosen vendor's name; fromString returns null, so
        // typed text would not map to a payee.
        javafx.util.StringConverter<Payee> converter = new javafx.util.StringConverter<>() {
            @Override
            public String toString(Payee payee) { return payee == null ? "" : payee.getName(); }
            @Override
            public Payee fromString(String string) { return null; }
        };
        vendorComboBox.setConverter(converter);
        // Dropdown cells show the payee name, and empty or null cells show no text.
        vendorComboBox.setCellFactory(listView -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(Payee payee, boolean empty) {
                super.updateItem(payee, empty);
                setText(empty || payee == null ? null : payee.getName());
            }
        });
    }

    private void setupTableColumns() {
        // Each column wraps a snapshot field in a new property, so cells change only when
        // refreshList replaces the rows.
        vendorColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().vendorName));
        vendorColumn.setStyle("-fx-alignment: CENTER;");

        referenceColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().bill.getVendorReference()));
        referenceColumn.setStyle("-fx-alignment: CENTER;");

        billDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().bill.getBillDate())));
        billDateColumn.setStyle("-fx-alignment: CENTER;");

        dueDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().bill.getDueDate())));
        dueDateColumn.setStyle("-fx-alignment: CENTER;");

        totalColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().total)));
        totalColumn.setStyle("-fx-alignment: CENTER;");

        paidColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().paid)));
        paidColumn.setStyle("-fx-alignment: CENTER;");

        balanceColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().balanceDue)));
        balanceColumn.setStyle("-fx-alignment: CENTER;");

        statusColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().displayStatus));
        statusColumn.setStyle("-fx-alignment: CENTER;");

        // The column carries no value; each cell builds one menu and reads the row at click time
        // through getTableRow, so a reused cell acts on whatever row it shows now.
        actionsColumn.setCellFactory(column -> new TableCell<>() {
            private final MenuItem payItem = new MenuItem("Mark as Paid");
            private final MenuItem voidItem = new MenuItem("Void");
            private final MenuItem cancelItem = new MenuItem("Cancel");
            private final MenuButton actionsButton = new MenuButton("", new FontAwesomeIconView(FontAwesomeIcon.ELLIPSIS_V));

            {
                actionsButton.setTooltip(new Tooltip("Change status"));
                actionsButton.getItems().addAll(payItem, voidItem, cancelItem);
                payItem.setOnAction(event -> {
                    BillRow row = getTableRow().getItem();
                    if (row != null) markAsPaid(row);
                });
                voidItem.setOnAction(event -> {
                    BillRow row = getTableRow().getItem();
                    if (row != null) voidBill(row);
                });
                cancelItem.setOnAction(event -> {
                    BillRow row = getTableRow().getItem();
                    if (row != null) cancelBill(row);
                });
            }

            /**
             * Only offers actions that are valid from the current state:
             * - "Mark as Paid": unless the bill is already Paid, Void or Cancelled.
             * - "Void": only for a Paid bill that is not shown as partially paid.
             * - "Cancel": only for an Open bill that is not shown as partially paid.
             */
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and rows not yet attached to an item get no menu button.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                BillRow row = getTableRow().getItem();
                BillStatus status = row.bill.getStatus();
                // Partial payment is detected from the display text, so this depends on the exact
                // wording BillDAO.displayStatus returns.
                boolean partiallyPaid = "Partially Paid".equals(row.displayStatus);
                // Example: an OPEN bill shown as "Partially Paid" keeps "Mark as Paid" enabled
                // while "Void" and "Cancel" are disabled; a PAID bill shown as paid enables only
                // "Void".
                payItem.setDisable(status == BillStatus.PAID || status == BillStatus.VOID || status == BillStatus.CANCELLED);
                voidItem.setDisable(partiallyPaid || status != BillStatus.PAID);
                cancelItem.setDisable(partiallyPaid || status != BillStatus.OPEN);
                setGraphic(actionsButton);
            }
        });
    }

    private void setupLineItemTable() {
        lineDescriptionColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDescription()));
        lineQuantityColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getQuantity())));
        lineQuantityColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        lineUnitPriceColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getUnitPrice())));
        lineUnitPriceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        lineAmountColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().getLineAmount())));
        lineAmountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        lineRemoveColumn.setCellFactory(column -> new TableCell<>() {
            private final Button removeButton = new Button("x");
            {
                removeButton.setOnAction(event -> {
                    // The line is looked up by the cell's index when clicked, not when the cell
                    // was built.
                    BillDAO.LineItem item = getTableView().getItems().get(getIndex());
                    // Removing the line under edit also clears the entry fields, so a later Add
                    // Line appends instead of writing into a line no longer in the list.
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

        // Selecting a line loads it into the entry fields for editing; deselecting sets
        // editingLineItem to null, so the next Add Line appends.
        lineItemTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            editingLineItem = newValue;
            if (newValue != null) {
                newLineDescriptionField.setText(newValue.getDescription());
                newLineQuantityField.setText(Formats.formatAmountForEditing(newValue.getQuantity()));
                newLineUnitPriceField.setText(Formats.formatAmountForEditing(newValue.getUnitPrice()));
            }
        });
    }

    private void clearLineEntryFields() {
        editingLineItem = null;
        newLineDescriptionField.clear();
        newLineQuantityField.clear();
        newLineUnitPriceField.clear();
        // Clearing the selection also fires the listener above with null.
        lineItemTable.getSelectionModel().clearSelection();
    }

    /**
     * Covers the bill fields and the line entry fields; the payment section has its own switch.
     */
    private void setFormFieldsDisabled(boolean disabled) {
        vendorComboBox.setDisable(disabled);
        addVendorButton.setDisable(disabled);
        vendorReferenceField.setDisable(disabled);
        billDatePicker.setDisable(disabled);
        dueDatePicker.setDisable(disabled);
        statusComboBox.setDisable(disabled);
        notesField.setDisable(disabled);
        newLineDescriptionField.setDisable(disabled);
        newLineQuantityField.setDisable(disabled);
        newLineUnitPriceField.setDisable(disabled);
    }

    private void setPaymentSectionDisabled(boolean disabled) {
        paymentAccountComboBox.setDisable(disabled);
        paymentDatePicker.setDisable(disabled);
        paymentAmountField.setDisable(disabled);
        recordPaymentButton.setDisable(disabled);
    }

    /**
     * Payees are loaded once into a map by id so each bill's vendor name is a map lookup; a bill
     * whose payee is not found gets an empty name.
     */
    private void refreshList() {
        Map<Integer, Payee> payeeById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeeById.put(payee.getId(), payee);
        }
        List<BillRow> rows = new ArrayList<>();
        for (Bill bill : BillDAO.findAll()) {
            Payee payee = payeeById.get(bill.getPayeeId());
            // Three DAO calls per bill fill the total, paid and balance columns.
            double total = BillDAO.getTotal(bill.getId());
            double paid = BillDAO.getAmountPaid(bill.getId());
            double balanceDue = BillDAO.getBalanceDue(bill.getId());
            rows.add(new BillRow(bill, payee == null ? "" : payee.getName(), total, paid, balanceDue, BillDAO.displayStatus(bill)));
        }
        // Replaces the rows in place; callers that need the selection back call selectBillById
        // afterwards.
        billRows.setAll(rows);
    }

    private void onRowSelected(BillRow row) {
        // Any selection change ends a pending create, so Save after this updates the selected
        // bill.
        pendingCreate = false;
        addButton.setDisable(false);

        // Null arrives when the selection is cleared, as in handleAdd and handleClear.
        if (row == null) {
            editButton.setDisable(true);
            saveButton.setDisable(true);
            deleteButton.setDisable(true);
            setFormFieldsDisabled(true);
            setPaymentSectionDisabled(true);
            return;
        }

        Bill bill = row.bill;
        // The bill's own payee is passed in so it stays selectable even if it is no longer a
        // vendor. If no item matches, the vendor is cleared.
        refreshVendorComboBoxItems(bill.getPayeeId());
        vendorComboBox.setValue(vendorComboBox.getItems().stream().filter(p -> p.getId() == bill.getPayeeId()).findFirst()
                .orElse(null));
        vendorReferenceField.setText(bill.getVendorReference());
        billDatePicker.setValue(bill.getBillDate());
        dueDatePicker.setValue(bill.getDueDate());
        statusComboBox.setValue(bill.getStatus());
        notesField.setText(bill.getNotes());

        // Lines are reloaded from the store, so unsaved line edits from a previous selection are
        // discarded.
        lineItems.setAll(BillDAO.findLineItemsByBillId(bill.getId()));
        clearLineEntryFields();
        updateTotalLabel();

        // A selected bill starts read-only; Save is enabled only after Edit.
        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
        setFormFieldsDisabled(true);

        // The payment amount defaults to the remaining balance, clamped at zero; a balance of 300
        // shows 300, a balance of -100 shows 0.
        paymentAmountField.setText(Formats.formatAmountForEditing(Math.max(row.balanceDue, 0)));
        paymentDatePicker.setValue(LocalDate.now());
        paymentAccountComboBox.setValue(defaultPaymentAccount());
        // Payments stay possible for OPEN and PAID bills but not for VOID or CANCELLED ones.
        setPaymentSectionDisabled(row.bill.getStatus() == BillStatus.VOID || row.bill.getStatus() == BillStatus.CANCELLED);
    }

    /**
     * Finds the globally selected account among the combo's own items by id, so the value set is
     * an item of the list; returns null when nothing is selected or no id matches.
     */
    private Account defaultPaymentAccount() {
        Account selected = Model.getInstance().getSelectedAccount();
        if (selected == null) return null;
        return paymentAccountComboBox.getItems().stream().filter(account -> account.getId() == selected.getId()).findFirst().orElse(null);
    }

    @FXML
    private void handleAdd() {
        // Clearing the selection first runs onRowSelected(null), which disables the form and
        // resets pendingCreate, so the create state is set only after it.
        billTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        // Locking the table keeps the selection from changing mid-edit, which would reset
        // pendingCreate and reload the form.
        billTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        setPaymentSectionDisabled(true);
    }

    @FXML
    private void handleEdit() {
        BillRow row = billTable.getSelectionModel().getSelectedItem();
        if (row == null) return;
        // pendingCreate stays false here, so Save updates the selected bill.
        setFormFieldsDisabled(false);
        billTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        setPaymentSectionDisabled(true);
    }

    @FXML
    private void handleAddVendor() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Vendor");
        dialog.setHeaderText("Add a new vendor");
        dialog.setContentText("Name:");
        Optional<String> result = dialog.showAndWait();
        // A cancelled dialog or a blank name adds nothing.
        if (result.isEmpty() || result.get().isBlank()) return;

        // An existing payee with that name is reused instead of creating a duplicate.
        Payee existing = PayeeDAO.findByName(result.get());
        Payee vendor;
        if (existing == null) {
            // The payee limit is checked only when a new payee would be created.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached", "You've reached the Free plan limit of "
                        + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES) + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            vendor = PayeeDAO.create(result.get().trim(), null, null, null, null, PayeeType.VENDOR);
        } else {
            vendor = existing;
            if (!existing.getType().isVendor()) {
                // A CUSTOMER becomes BOTH so it keeps its customer role; any other non-vendor type
                // becomes VENDOR.
                existing.setType(existing.getType() == PayeeType.CUSTOMER ? PayeeType.BOTH : PayeeType.VENDOR);
                PayeeDAO.update(existing);
            }
        }
        final int vendorId = vendor.getId();
        // Passing the new id keeps the vendor in the list even if its type were not a vendor type,
        // so it can be selected.
        refreshVendorComboBoxItems(vendorId);
        vendorComboBox.getItems().stream().filter(p -> p.getId() == vendorId).findFirst().ifPresent(vendorComboBox::setValue);
    }

    @FXML
    private void handleAddLine() {
        String description = newLineDescriptionField.getText();
        Double quantity = Formats.parseAmount(newLineQuantityField.getText());
        Double unitPrice = Formats.parseAmount(newLineUnitPriceField.getText());
        // parseAmount yields null for text it cannot read, so unparsable quantity or price is
        // treated like a missing one.
        if (description == null || description.isBlank() || quantity == null || unitPrice == null) {
            showAlert(Alert.AlertType.WARNING, "Cannot add line", "Enter a description, quantity, and unit price.");
            return;
        }
        // The selected line is changed in place; refresh is needed because the cells copy getter
        // values into new properties and would not notice the change.
        if (editingLineItem != null) {
            editingLineItem.setDescription(description.trim());
            editingLineItem.setQuantity(quantity);
            editingLineItem.setUnitPrice(unitPrice);
            lineItemTable.refresh();
            clearLineEntryFields();
        } else {
            lineItems.add(new BillDAO.LineItem(description.trim(), quantity, unitPrice));
            newLineDescriptionField.clear();
            newLineQuantityField.clear();
            newLineUnitPriceField.clear();
        }
        updateTotalLabel();
    }

    private void updateTotalLabel() {
        double total = 0;
        // The total is summed from the in-memory lines, so it reflects unsaved edits; e.g. lines
        // of 2 x 50 and 1 x 25 show 125 if getLineAmount is quantity times unit price.
        for (BillDAO.LineItem item : lineItems) total += item.getLineAmount();
        totalLabel.setText(Formats.formatAmount(total));
    }

    @FXML
    private void handleSave() {
        Payee vendor = vendorComboBox.getValue();
        LocalDate billDate = billDatePicker.getValue();
        LocalDate dueDate = dueDatePicker.getValue();
        BillStatus status = statusComboBox.getValue();
        String reference = vendorReferenceField.getText();
        // Blank reference and notes are stored as null rather than empty text.
        reference = (reference == null || reference.isBlank()) ? null : reference.trim();
        String notes = notesField.getText();
        notes = (notes == null || notes.isBlank()) ? null : notes.trim();

        List<String> missing = new ArrayList<>();
        if (vendor == null) missing.add("Vendor");
        if (billDate == null) missing.add("Bill Date");
        if (dueDate == null) missing.add("Due Date");
        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot save bill", "Please fill in: " + String.join(", ", missing));
            return;
        }

        // Voiding an existing bill that already has payments only warns; the payments are kept.
        if (status == BillStatus.VOID && !pendingCreate) {
            Bill existing = billTable.getSelectionModel().getSelectedItem().bill;
            double paid = BillDAO.getAmountPaid(existing.getId());
            if (paid > 0) {
                showAlert(Alert.AlertType.WARNING, "Bill has recorded payments",
                        "This bill has " + Formats.formatAmount(paid) + " in recorded payments. Voiding it won't remove them - adjust in Budget if needed.");
            }
        }

        Bill updatedBill;
        if (pendingCreate) {
            // The limit is checked against the current count before creating, and failing it
            // leaves the form in add mode.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.BILLS, BillDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached", "You've reached the Free plan limit of "
                        + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.BILLS) + " bills. Upgrade to Premium for unlimited bills.");
                return;
            }
            // A copy of the lines is passed, so the DAO gets a list separate from the one bound to
            // the table.
            updatedBill = BillDAO.create(vendor.getId(), reference, billDate, dueDate, status, notes, new ArrayList<>(lineItems));
            pendingCreate = false;
        } else {
            // The Bill object held by the selected row is changed in place and then written.
            Bill bill = billTable.getSelectionModel().getSelectedItem().bill;
            bill.setPayeeId(vendor.getId());
            bill.setVendorReference(reference);
            bill.setBillDate(billDate);
            bill.setDueDate(dueDate);
            bill.setStatus(status);
            bill.setNotes(notes);
            BillDAO.update(bill, new ArrayList<>(lineItems));
            updatedBill = bill;
        }

        // Reselecting runs onRowSelected, which makes the form read-only again; the table is
        // unlocked only after that, while the earlier returns leave it locked in edit mode.
        refreshList();
        selectBillById(updatedBill.getId());
        billTable.setDisable(false);
    }

    @FXML
    private void handleDelete() {
        BillRow row = billTable.getSelectionModel().getSelectedItem();
        if (row == null) return;
        Bill bill = row.bill;

        // Payments are looked up only to tell the user how many will lose their link to the bill.
        List<AccountTransaction> relatedPayments = AccountTransactionDAO.findByBillId(bill.getId());
        StringBuilder message = new StringBuilder("Delete this bill?");
        if (!relatedPayments.isEmpty()) {
            message.append("\n\n").append(relatedPayments.size())
                    .append(" recorded payment(s) will remain in Budget but will no longer be linked to this bill.");
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle("Delete Bill");
        alert.setHeaderText("Delete Bill");
        Optional<ButtonType> answer = alert.showAndWait();
        if (answer.isEmpty() || answer.get() != ButtonType.OK) {
            return;
        }

        BillDAO.delete(bill);
        refreshList();
        // Deleting leaves nothing selected, so the form is reset to its empty state.
        handleClear();
    }

    @FXML
    private void handleRecordPayment() {
        BillRow row = billTable.getSelectionModel().getSelectedItem();
        if (row == null) return;
        Account account = paymentAccountComboBox.getValue();
        LocalDate date = paymentDatePicker.getValue();
        Double amount = Formats.parseAmount(paymentAmountField.getText());

        List<String> missing = new ArrayList<>();
        if (account == null) missing.add("Account");
        if (date == null) missing.add("Date");
        if (amount == null) missing.add("Amount");
        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot record payment", "Please fill in: " + String.join(", ", missing));
            return;
        }

        Bill bill = row.bill;
        // Records an expense in the accounts-payable category from InvoicingSettings, with the
        // bill's payee, linked to this bill by its id.
        AccountTransactionDAO.create(account.getId(), TransactionType.EXPENSE, InvoicingSettings.getApCategoryId(), null,
                bill.getPayeeId(), date, amount, false, null, null, null, bill.getId());

        // After the payment the bill becomes PAID once its balance reaches zero or less, unless it
        // is VOID or already PAID; e.g. a balance of 300 paid with 300 leaves 0 and becomes PAID,
        // while 100 leaves 200 and keeps its status.
        if (bill.getStatus() != BillStatus.VOID && BillDAO.getBalanceDue(bill.getId()) <= 0 && bill.getStatus() != BillStatus.PAID) {
            bill.setStatus(BillStatus.PAID);
            // The update takes the line list, so the stored lines are reloaded and written back
            // unchanged.
            BillDAO.update(bill, BillDAO.findLineItemsByBillId(bill.getId()));
        }

        refreshList();
        selectBillById(bill.getId());
    }

    /**
     * Linear search over the current rows; if no row has the id, the selection is left as it is.
     */
    private void selectBillById(int billId) {
        for (BillRow row : billRows) {
            if (row.bill.getId() == billId) {
                billTable.getSelectionModel().select(row);
                return;
            }
        }
    }

    /**
     * With a balance above zero the user picks an account and a payment for the whole balance is
     * recorded today; a balance of zero or less only sets the status; cancelling the account
     * choice changes nothing.
     */
    private void markAsPaid(BillRow row) {
        Bill bill = row.bill;
        double balanceDue = BillDAO.getBalanceDue(bill.getId());
        if (balanceDue > 0) {
            Account account = promptForPaymentAccount();
            if (account == null) return;
            AccountTransactionDAO.create(account.getId(), TransactionType.EXPENSE, InvoicingSettings.getApCategoryId(), null,
                    bill.getPayeeId(), LocalDate.now(), balanceDue, false, null, null, null, bill.getId());
        }
        bill.setStatus(BillStatus.PAID);
        BillDAO.update(bill, BillDAO.findLineItemsByBillId(bill.getId()));
        refreshList();
        selectBillById(bill.getId());
    }

    /**
     * Marks a bill as VOID after confirmation and deletes any payments already recorded
     * against it.
     */
    private void voidBill(BillRow row) {
        Bill bill = row.bill;
        if (!confirmStatusChangeWithPayments(bill, "Void", true)) return;

        // Payments are deleted before the status is written.
        for (AccountTransaction payment : AccountTransactionDAO.findByBillId(bill.getId())) {
            AccountTransactionDAO.delete(payment);
        }
        bill.setStatus(BillStatus.VOID);
        BillDAO.update(bill, BillDAO.findLineItemsByBillId(bill.getId()));
        refreshList();
        selectBillById(bill.getId());
    }

    /**
     * Marks a bill as CANCELLED after confirmation, leaving any recorded payments in place.
     */
    private void cancelBill(BillRow row) {
        Bill bill = row.bill;
        if (!confirmStatusChangeWithPayments(bill, "Cancel", false)) return;

        bill.setStatus(BillStatus.CANCELLED);
        BillDAO.update(bill, BillDAO.findLineItemsByBillId(bill.getId()));
        refreshList();
        selectBillById(bill.getId());
    }

    /**
     * Asks for confirmation before a status change. If payments are recorded, the message states
     * their total and whether they will be deleted (isVoid) or kept.
     */
    private boolean confirmStatusChangeWithPayments(Bill bill, String actionLabel, boolean isVoid) {
        double paid = BillDAO.getAmountPaid(bill.getId());
        StringBuilder message = new StringBuilder().append(actionLabel).append(" this bill?");
        if (paid > 0) {
            message.append("\n\nIt has recorded payments totaling ").append(Formats.formatAmount(paid));
            if (isVoid) {
                message.append(" - they will be permanently deleted.");
            } else {
                message.append(" - this won't remove them, adjust in Budget if needed.");
            }
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(actionLabel + " Bill");
        alert.setHeaderText(actionLabel + " Bill");
        Optional<ButtonType> answer = alert.showAndWait();
        return answer.isPresent() && answer.get() == ButtonType.OK;
    }

    /**
     * Returns null when there are no accounts or the dialog is cancelled; callers then abort.
     */
    private Account promptForPaymentAccount() {
        List<Account> accounts = AccountDAO.findAll();
        if (accounts.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No accounts", "Create an account first before marking a bill as paid.");
            return null;
        }
        Account selected = Model.getInstance().getSelectedAccount();
        // The default is the globally selected account if it is in the list, otherwise the first
        // account.
        Account defaultAccount = (selected == null) ? accounts.get(0)
                                                    : accounts.stream().filter(account -> account.getId() == selected.getId()).findFirst().orElse(accounts.get(0));

        ChoiceDialog<Account> dialog = new ChoiceDialog<>(defaultAccount, accounts);
        dialog.setTitle("Record Payment");
        dialog.setHeaderText("Which account paid this?");
        dialog.setContentText("Account:");
        Optional<Account> result = dialog.showAndWait();
        return result.orElse(null);
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Bills");
    }

    @FXML
    private void handleClear() {
        // Clearing the selection runs onRowSelected(null) before the form is reset.
        pendingCreate = false;
        billTable.getSelectionModel().clearSelection();
        resetForm();
        addButton.setDisable(false);
        billTable.setDisable(false);

        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setFormFieldsDisabled(true);
        setPaymentSectionDisabled(true);
    }

    /**
     * Restores defaults for a new bill: today as bill date, a due date 30 days later and OPEN
     * status.
     */
    private void resetForm() {
        refreshVendorComboBoxItems(null);
        vendorComboBox.setValue(null);
        vendorReferenceField.clear();
        billDatePicker.setValue(LocalDate.now());
        dueDatePicker.setValue(LocalDate.now().plusDays(30));
        statusComboBox.setValue(BillStatus.OPEN);
        notesField.clear();
        lineItems.clear();
        // Also drops editingLineItem, so the next Add Line appends.
        clearLineEntryFields();
        updateTotalLabel();
        // The payment account is left as it was; only the amount and date are reset.
        paymentAmountField.clear();
        paymentDatePicker.setValue(LocalDate.now());
    }

    /**
     * Uses the title as the header too and waits until the user closes the alert.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
