/*
 * Drives an invoice screen: a table of invoices with computed totals, a form for one invoice and
 * its line items, a payment panel, and a per-row menu for status changes. Selecting a row copies
 * that invoice into the form through onRowSelected. Add and Edit unlock the form, and Save creates
 * or updates through InvoiceDAO, then reloads the table and reselects the saved invoice. Recording
 * a payment, marking an invoice paid and voiding it write income or expense transactions linked to
 * the invoice, then update its status. The pendingCreate flag and the current table selection
 * together tell Save whether it is creating or editing, so the enable/disable steps around them
 * must stay consistent.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.InvoicingSettings;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;
import com.zalrilin.pocketfuzz.util.InvoiceHtmlBuilder;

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
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.StringConverter;

public class InvoicesController implements Initializable {

    @FXML private VBox root;
    @FXML private TableView<InvoiceRow> invoiceTable;
    @FXML private TableColumn<InvoiceRow, String> customerColumn;
    @FXML private TableColumn<InvoiceRow, String> numberColumn;
    @FXML private TableColumn<InvoiceRow, String> issueDateColumn;
    @FXML private TableColumn<InvoiceRow, String> dueDateColumn;
    @FXML private TableColumn<InvoiceRow, String> totalColumn;
    @FXML private TableColumn<InvoiceRow, String> paidColumn;
    @FXML private TableColumn<InvoiceRow, String> balanceColumn;
    @FXML private TableColumn<InvoiceRow, String> statusColumn;
    @FXML private TableColumn<InvoiceRow, Void> actionsColumn;

    @FXML private ComboBox<Payee> customerComboBox;
    @FXML private Button addCustomerButton;
    @FXML private TextField invoiceNumberField;
    @FXML private DatePicker issueDatePicker;
    @FXML private DatePicker dueDatePicker;
    @FXML private ComboBox<InvoiceStatus> statusComboBox;
    @FXML private TextArea notesField;

    @FXML private TableView<InvoiceDAO.LineItem> lineItemTable;
    @FXML private TableColumn<InvoiceDAO.LineItem, String> lineDescriptionColumn;
    @FXML private TableColumn<InvoiceDAO.LineItem, String> lineQuantityColumn;
    @FXML private TableColumn<InvoiceDAO.LineItem, String> lineUnitPriceColumn;
    @FXML private TableColumn<InvoiceDAO.LineItem, String> lineAmountColumn;
    @FXML private TableColumn<InvoiceDAO.LineItem, Void> lineRemoveColumn;
    @FXML private TextField newLineDescriptionField;
    @FXML private TextField newLineQuantityField;
    @FXML private TextField newLineUnitPriceField;

    @FXML private Label totalLabel;

    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;
    @FXML private Button printButton;

    @FXML private ComboBox<Account> paymentAccountComboBox;
    @FXML private DatePicker paymentDatePicker;
    @FXML private TextField paymentAmountField;
    @FXML private Button recordPaymentButton;

    /**
     * Rebuilt wholesale by refreshList; each row holds totals computed at load time, so they stay
     * as loaded until the next refresh.
     */
    private final ObservableList<InvoiceRow> invoiceRows = FXCollections.observableArrayList();
    /**
     * Working copy of the form's line items; edits here change nothing stored until handleSave
     * passes a copy of this list to InvoiceDAO.create or update.
     */
    private final ObservableList<InvoiceDAO.LineItem> lineItems = FXCollections.observableArrayList();
    /**
     * True from handleAdd until a save succeeds or onRowSelected or handleClear reset it;
     * handleSave uses it to choose create over update and to pick the id excluded from the
     * duplicate-number check.
     */
    private boolean pendingCreate = false;
    /** The line item currently being edited in the line entry fields, or null
     *  when the entry fields are in "add new line" mode. */
    private InvoiceDAO.LineItem editingLineItem = null;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs ahead of every query below, including the payment totals read by refreshList.
        AccountTransactionDAO.initSchema();

        setupCustomerComboBox();

        statusComboBox.setItems(FXCollections.observableArrayList(InvoiceStatus.values()));

        invoiceTable.setItems(invoiceRows);
        invoiceTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        lineItemTable.setItems(lineItems);
        // Accounts are loaded here and again each time the view is reattached, so accounts added
        // in between show up only then.
        paymentAccountComboBox.setItems(AccountDAO.findAll());

        setupTableColumns();
        setupLineItemTable();

        // Every selection change, including a cleared selection, goes through onRowSelected, which
        // also resets pendingCreate.
        invoiceTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> onRowSelected(newVal));

        issueDatePicker.setConverter(Formats.dateConverter());
        dueDatePicker.setConverter(Formats.dateConverter());
        paymentDatePicker.setConverter(Formats.dateConverter());
        paymentAmountField.setTextFormatter(Formats.amountInputFormatter());
        paymentAmountField.setAlignment(Pos.CENTER_RIGHT);

        // Start in the no-selection state: form and payment panel locked, with only Add usable.
        setFormFieldsDisabled(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setPaymentSectionDisabled(true);

        refreshList();

        // When the view is attached to a parent again, the form is cleared and customers, accounts
        // and rows are reloaded, so the screen reflects data changed since it was last shown.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                refreshCustomerComboBoxItems(null);
                paymentAccountComboBox.setItems(AccountDAO.findAll());
                refreshList();
            }
        });
    }

    /**
     * Rebuilds the customer dropdown with every customer payee, plus the payee with
     * {@code requiredPayeeId} when one is given, even if it is not a customer.
     */
    private void refreshCustomerComboBoxItems(Integer requiredPayeeId) {
        List<Payee> options = new ArrayList<>();
        for (Payee payee : PayeeDAO.findAll()) {
            // The extra payee lets an invoice whose payee is no longer a customer still show its
            // name; passing null lists customers only.
            if (payee.getType().isCustomer() || (requiredPayeeId != null && payee.getId() == requiredPayeeId)) {
                options.add(payee);
            }
        }
        // A fresh list each time, so callers that need a value pick it again afterward from the
        // new items, matching by id, as onRowSelected and handleAddCustomer do.
        customerComboBox.setItems(FXCollections.observableArrayList(options));
    }

    private void setupCustomerComboBox() {
        refreshCustomerComboBoxItems(null);
        // fromString returns null, so this converter serves only to show names; a payee is chosen
        // by picking an item, not by parsing typed text.
        StringConverter<Payee> converter = new StringConverter<>() {
            @Override
            public String toString(Payee payee) {
                return payee == null ? "" : payee.getName();
            }

            @Override
            public Payee fromString(String string) {
                return null;
            }
        };
        customerComboBox.setConverter(converter);
        // The cell factory covers the drop-down list, while the converter covers the value shown
        // in the box; both show the payee name and an empty cell shows nothing.
        customerComboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Payee payee, boolean empty) {
                super.updateItem(payee, empty);
                setText(empty || payee == null ? null : payee.getName());
            }
        });
    }

    private void setupTableColumns() {
        // Every cell reads from the InvoiceRow snapshot rather than the database, so shown values
        // change only when refreshList rebuilds the rows.
        customerColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().customerName));
        customerColumn.setStyle("-fx-alignment: CENTER;");
        numberColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().invoice.getInvoiceNumber()));
        numberColumn.setStyle("-fx-alignment: CENTER;");
        issueDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().invoice.getIssueDate())));
        issueDateColumn.setStyle("-fx-alignment: CENTER;");
        dueDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().invoice.getDueDate())));
        dueDateColumn.setStyle("-fx-alignment: CENTER;");
        totalColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().total)));
        totalColumn.setStyle("-fx-alignment: CENTER;");
        paidColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().paid)));
        paidColumn.setStyle("-fx-alignment: CENTER;");
        balanceColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().balanceDue)));
        balanceColumn.setStyle("-fx-alignment: CENTER;");
        statusColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().displayStatus));
        statusColumn.setStyle("-fx-alignment: CENTER;");

        // Each cell owns one menu; the handlers read the row at click time through getTableRow,
        // because cells are reused for different rows as the table scrolls.
        actionsColumn.setCellFactory(column -> new TableCell<>() {
            private final MenuItem sentItem = new MenuItem("Mark as Sent");
            private final MenuItem paidItem = new MenuItem("Mark as Paid");
            private final MenuItem voidItem = new MenuItem("Void");
            private final MenuItem cancelItem = new MenuItem("Cancel");
            private final MenuButton menuButton =
                    new MenuButton("", new FontAwesomeIconView(FontAwesomeIcon.ELLIPSIS_V));

            {
                menuButton.setTooltip(new Tooltip("Change status"));
                menuButton.getItems().addAll(sentItem, paidItem, voidItem, cancelItem);
                sentItem.setOnAction(e -> {
                    InvoiceRow row = getTableRow().getItem();
                    if (row != null) markAsSent(row);
                });
                paidItem.setOnAction(e -> {
                    InvoiceRow row = getTableRow().getItem();
                    if (row != null) markAsPaid(row);
                });
                voidItem.setOnAction(e -> {
                    InvoiceRow row = getTableRow().getItem();
                    if (row != null) voidInvoice(row);
                });
                cancelItem.setOnAction(e -> {
                    InvoiceRow row = getTableRow().getItem();
                    if (row != null) cancelInvoice(row);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                InvoiceRow row = getTableRow().getItem();
                InvoiceStatus status = row.invoice.getStatus();
                // The partly paid case is detected from the display string produced by
                // InvoiceDAO.displayStatus, so that text must match exactly.
                boolean partiallyPaid = "Partially Paid".equals(row.displayStatus);

                // Rules per status: Sent only from DRAFT, Paid from anything except PAID, VOID or
                // CANCELLED, Void only from PAID, Cancel only from DRAFT or SENT. A partly paid
                // invoice can only be marked Paid. Example: a SENT invoice whose display status is
                // "Partially Paid" has Sent, Void and Cancel disabled and Mark as Paid enabled.
                sentItem.setDisable(partiallyPaid || status != InvoiceStatus.DRAFT);
                paidItem.setDisable(status == InvoiceStatus.PAID || status == InvoiceStatus.VOID
                        || status == InvoiceStatus.CANCELLED);
                voidItem.setDisable(partiallyPaid || status != InvoiceStatus.PAID);
                cancelItem.setDisable(partiallyPaid
                        || (status != InvoiceStatus.DRAFT && status != InvoiceStatus.SENT));

                setGraphic(menuButton);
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
                removeButton.setOnAction(e -> {
                    // The item is looked up by the cell's index at click time, since the cell may
                    // have been reused for another row.
                    InvoiceDAO.LineItem item = getTableView().getItems().get(getIndex());
                    // Clearing the entry fields first means a later Add Line cannot write into an
                    // item that is no longer in the list.
                    if (item == editingLineItem) {
                        clearLineEntryFields();
                    }
                    lineItems.remove(item);
                    // The total is a sum over lineItems, so it must be recomputed after each
                    // removal.
                    updateTotalLabel();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });

        // Selecting a line switches the entry fields into edit mode: handleAddLine then overwrites
        // this item in place instead of appending a new one.
        lineItemTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            editingLineItem = newVal;
            if (newVal != null) {
                newLineDescriptionField.setText(newVal.getDescription());
                newLineQuantityField.setText(Formats.formatAmountForEditing(newVal.getQuantity()));
                newLineUnitPriceField.setText(Formats.formatAmountForEditing(newVal.getUnitPrice()));
            }
        });
    }

    /**
     * Returns the entry fields to add-new-line mode; clearing the table selection fires the
     * listener above with null, which leaves editingLineItem null as well.
     */
    private void clearLineEntryFields() {
        editingLineItem = null;
        newLineDescriptionField.clear();
        newLineQuantityField.clear();
        newLineUnitPriceField.clear();
        lineItemTable.getSelectionModel().clearSelection();
    }

    /**
     * The payment controls, the line table and the invoice table are not touched here; callers set
     * those separately.
     */
    private void setFormFieldsDisabled(boolean disabled) {
        customerComboBox.setDisable(disabled);
        addCustomerButton.setDisable(disabled);
        invoiceNumberField.setDisable(disabled);
        issueDatePicker.setDisable(disabled);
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

    // ================= REFRESH =================

    private void refreshList() {
        // Payees are loaded once into a map so each invoice's customer name is a map lookup; an
        // invoice whose payee is not found gets an empty name.
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) payeesById.put(payee.getId(), payee);

        List<InvoiceRow> rows = new ArrayList<>();
        for (Invoice invoice : InvoiceDAO.findAll()) {
            Payee customer = payeesById.get(invoice.getPayeeId());
            // Three DAO calls per invoice; the results are stored in the row so the table, the
            // action menu and the payment prefill all use one snapshot.
            double total = InvoiceDAO.getTotal(invoice.getId());
            double paid = InvoiceDAO.getAmountPaid(invoice.getId());
            double balanceDue = InvoiceDAO.getBalanceDue(invoice.getId());
            rows.add(new InvoiceRow(invoice, customer == null ? "" : customer.getName(),
                    total, paid, balanceDue, InvoiceDAO.displayStatus(invoice)));
        }

        // Replaces the contents in one change; callers that need the selection back follow with
        // selectInvoiceById.
        invoiceRows.setAll(rows);
    }

    // ================= LIST SELECTION =================

    private void onRowSelected(InvoiceRow row) {
        // Any selection change leaves create mode, so a new invoice not yet saved is abandoned
        // once a row becomes selected.
        pendingCreate = false;

        addButton.setDisable(false);

        // A null row arrives when the selection is cleared, including by the clearSelection calls
        // in handleAdd and handleClear.
        if (row == null) {
            editButton.setDisable(true);
            saveButton.setDisable(true);
            deleteButton.setDisable(true);
            setFormFieldsDisabled(true);
            setPaymentSectionDisabled(true);
            return;
        }

        Invoice invoice = row.invoice;

        // The invoice's own payee is added even if it is no longer a customer, so the lookup below
        // finds it. If no item matches, the customer is cleared.
        refreshCustomerComboBoxItems(invoice.getPayeeId());
        // Matching by id makes the value one of the combo's own items rather than a separate Payee
        // object.
        customerComboBox.setValue(customerComboBox.getItems().stream()
                .filter(p -> p.getId() == invoice.getPayeeId())
                .findFirst()
                .orElse(null));

        invoiceNumberField.setText(invoice.getInvoiceNumber());
        issueDatePicker.setValue(invoice.getIssueDate());
        dueDatePicker.setValue(invoice.getDueDate());
        statusComboBox.setValue(invoice.getStatus());
        notesField.setText(invoice.getNotes());

        // Lines are reloaded from storage, so line edits not saved before the selection changed
        // are dropped.
        lineItems.setAll(InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));
        clearLineEntryFields();
        updateTotalLabel();

        // Only drafts can be edited; Delete stays available for every status.
        editButton.setDisable(invoice.getStatus() != InvoiceStatus.DRAFT);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
        setFormFieldsDisabled(true);

        // Payment section: prefill amount with remaining balance due.
        paymentAmountField.setText(Formats.formatAmountForEditing(Math.max(row.balanceDue, 0.0)));
        // The amount above is clamped at zero, so an overpaid invoice with a balance of -15
        // prefills 0; the payment date defaults to today.
        paymentDatePicker.setValue(LocalDate.now());
        paymentAccountComboBox.setValue(defaultPaymentAccount());
        // Every status except VOID and CANCELLED keeps the payment panel open, so PAID invoices
        // can still take payments.
        setPaymentSectionDisabled(row.invoice.getStatus() == InvoiceStatus.VOID
                || row.invoice.getStatus() == InvoiceStatus.CANCELLED);
    }

    /**
     * Uses the account selected globally in Model, matched by id against this combo's items so the
     * value is one of them; returns null when no account is selected or it is not in the list.
     */
    private Account defaultPaymentAccount() {
        Account globalAccount = Model.getInstance().getSelectedAccount();
        if (globalAccount == null) return null;
        return paymentAccountComboBox.getItems().stream()
                .filter(a -> a.getId() == globalAccount.getId())
                .findFirst()
                .orElse(null);
    }

    // ================= BUTTONS =================

    @FXML
    private void handleAdd() {
        // Clearing the selection first runs onRowSelected(null), which locks everything; the steps
        // below then unlock the form for a new invoice. pendingCreate is set after resetForm
        // because onRowSelected resets it to false.
        invoiceTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        // The invoice table is locked while creating so the selection cannot change under the
        // form; handleSave or handleClear unlock it.
        invoiceTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        setPaymentSectionDisabled(true);
    }

    @FXML
    private void handleEdit() {
        // Edit keeps the selected row, which handleSave reads again to know which invoice to
        // update; that is why the table is locked below.
        InvoiceRow selected = invoiceTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        setFormFieldsDisabled(false);
        invoiceTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        setPaymentSectionDisabled(true);
    }

    @FXML
    private void handleAddCustomer() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Customer");
        dialog.setHeaderText("Add a new customer");
        dialog.setContentText("Name:");

        Optional<String> result = dialog.showAndWait();
        // Cancelled or blank input adds nothing.
        if (result.isEmpty() || result.get().isBlank()) return;

        // A payee with the same trimmed name is reused rather than duplicated; the license limit
        // is checked only when a new payee would be created.
        Payee customer = PayeeDAO.findByName(result.get().trim());
        if (customer == null) {
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                        "You've reached the Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                                + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }

            customer = PayeeDAO.create(result.get().trim(), null, null, null, null, PayeeType.CUSTOMER);
        } else if (!customer.getType().isCustomer()) {
            // A vendor becomes BOTH so it stays usable as a vendor; any other non-customer type
            // becomes CUSTOMER.
            customer.setType(customer.getType() == PayeeType.VENDOR ? PayeeType.BOTH : PayeeType.CUSTOMER);
            PayeeDAO.update(customer);
        }

        int customerId = customer.getId();
        // Passing the id keeps this payee in the list whatever type PayeeDAO.findAll reports for
        // it, and it is then selected by id.
        refreshCustomerComboBoxItems(customerId);
        customerComboBox.getItems().stream()
                .filter(p -> p.getId() == customerId)
                .findFirst()
                .ifPresent(customerComboBox::setValue);
    }

    @FXML
    private void handleAddLine() {
        String description = newLineDescriptionField.getText();
        // A null from parseAmount counts as a missing value in the check below.
        Double quantity = Formats.parseAmount(newLineQuantityField.getText());
        Double unitPrice = Formats.parseAmount(newLineUnitPriceField.getText());

        // Zero or negative quantity and price pass this check; only blank or unparsed input is
        // refused.
        if (description == null || description.isBlank() || quantity == null || unitPrice == null) {
            showAlert(Alert.AlertType.WARNING, "Cannot add line", "Enter a description, quantity, and unit price.");
            return;
        }

        // In edit mode the selected item is changed in place, and refresh() redraws the rows so
        // the new values show.
        if (editingLineItem != null) {
            editingLineItem.setDescription(description.trim());
            editingLineItem.setQuantity(quantity);
            editingLineItem.setUnitPrice(unitPrice);
            lineItemTable.refresh();
            clearLineEntryFields();
        } else {
            lineItems.add(new InvoiceDAO.LineItem(description.trim(), quantity, unitPrice));
            // In add mode only the fields are cleared and the mode stays add, so several lines can
            // be entered one after another.
            newLineDescriptionField.clear();
            newLineQuantityField.clear();
            newLineUnitPriceField.clear();
        }
        updateTotalLabel();
    }

    /**
     * Sums each line's getLineAmount; line amounts of 100 and 25 show 125, and an empty list shows
     * a formatted zero.
     */
    private void updateTotalLabel() {
        double total = 0.0;
        for (InvoiceDAO.LineItem item : lineItems) total += item.getLineAmount();
        totalLabel.setText(Formats.formatAmount(total));
    }

    @FXML
    private void handleSave() {
        Payee customer = customerComboBox.getValue();
        String invoiceNumber = invoiceNumberField.getText();
        LocalDate issueDate = issueDatePicker.getValue();
        LocalDate dueDate = dueDatePicker.getValue();
        InvoiceStatus status = statusComboBox.getValue();
        String notes = notesField.getText();
        // Blank notes are stored as null rather than as an empty or whitespace string.
        String trimmedNotes = notes == null || notes.isBlank() ? null : notes.trim();

        // Every missing field is collected so one alert names them all, such as "Please fill in:
        // Customer, Due Date".
        List<String> missing = new ArrayList<>();
        if (customer == null) missing.add("Customer");
        if (invoiceNumber == null || invoiceNumber.isBlank()) missing.add("Invoice #");
        if (issueDate == null) missing.add("Issue Date");
        if (dueDate == null) missing.add("Due Date");

        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot save invoice",
                    "Please fill in: " + String.join(", ", missing));
            return;
        }

        String trimmedNumber = invoiceNumber.trim();
        // On create -1 is passed, on edit the invoice's own id, so keeping an unchanged number is
        // not reported as a clash. The check uses the trimmed number, which is also what gets
        // stored.
        int excludingId = pendingCreate ? -1 : invoiceTable.getSelectionModel().getSelectedItem().invoice.getId();
        Invoice existing = InvoiceDAO.findByNumber(trimmedNumber, excludingId);
        if (existing != null) {
            showAlert(Alert.AlertType.WARNING, "Cannot save invoice",
                    "Invoice number \"" + trimmedNumber + "\" is already in use by another invoice.");
            return;
        }

        // Choosing VOID in the status box only warns; the save continues and no offset transaction
        // is written, unlike the Void menu action handled by voidInvoice.
        if (status == InvoiceStatus.VOID && !pendingCreate) {
            Invoice existingInvoice = invoiceTable.getSelectionModel().getSelectedItem().invoice;
            if (InvoiceDAO.getAmountPaid(existingInvoice.getId()) > 0) {
                showAlert(Alert.AlertType.WARNING, "Invoice has recorded payments",
                        "This invoice has " + Formats.formatAmount(InvoiceDAO.getAmountPaid(existingInvoice.getId()))
                                + " in recorded payments. Voiding it won't remove them - adjust in Budget if needed.");
            }
        }

        Invoice selected;
        if (pendingCreate) {
            // The limit is checked only for new invoices, against the current invoice count.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.INVOICES, InvoiceDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                        "You've reached the Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.INVOICES)
                                + " invoices. Upgrade to Premium for unlimited invoices.");
                return;
            }

            // lineItems is copied into a new list, so the list handed to the DAO is not the object
            // the form keeps editing.
            selected = InvoiceDAO.create(customer.getId(), trimmedNumber, issueDate, dueDate, status, trimmedNotes,
                    new ArrayList<>(lineItems));
            // Leaves create mode here; selectInvoiceById below also resets it through
            // onRowSelected.
            pendingCreate = false;
        } else {
            // The Invoice held by the selected row is changed in place before update; refreshList
            // then rebuilds all rows.
            Invoice invoice = invoiceTable.getSelectionModel().getSelectedItem().invoice;
            invoice.setPayeeId(customer.getId());
            invoice.setInvoiceNumber(trimmedNumber);
            invoice.setIssueDate(issueDate);
            invoice.setDueDate(dueDate);
            invoice.setStatus(status);
            invoice.setNotes(trimmedNotes);
            InvoiceDAO.update(invoice, new ArrayList<>(lineItems));
            selected = invoice;
        }

        // Reselecting runs onRowSelected, which relocks the form and sets the buttons for the
        // saved invoice's status; the table is unlocked last.
        refreshList();
        selectInvoiceById(selected.getId());
        invoiceTable.setDisable(false);
    }

    @FXML
    private void handleDelete() {
        InvoiceRow selected = invoiceTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        Invoice invoice = selected.invoice;
        // Payments are looked up only to add their count to the confirmation text; deletion itself
        // goes through InvoiceDAO.delete.
        List<AccountTransaction> payments = AccountTransactionDAO.findByInvoiceId(invoice.getId());

        StringBuilder message = new StringBuilder("Delete this invoice?");
        if (!payments.isEmpty()) {
            message.append("\n\n").append(payments.size())
                    .append(" recorded payment(s) will remain in Budget but will no longer be linked to this invoice.");
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete Invoice");
        confirm.setHeaderText("Delete Invoice");

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        InvoiceDAO.delete(invoice);
        refreshList();
        // handleClear resets the form and buttons, since the deleted row can no longer be
        // selected.
        handleClear();
    }

    @FXML
    private void handleRecordPayment() {
        InvoiceRow selected = invoiceTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        Account account = paymentAccountComboBox.getValue();
        LocalDate date = paymentDatePicker.getValue();
        Double amount = Formats.parseAmount(paymentAmountField.getText());

        // Same collect-then-report pattern as handleSave; an amount of zero or below is not
        // refused here.
        List<String> missing = new ArrayList<>();
        if (account == null) missing.add("Account");
        if (date == null) missing.add("Date");
        if (amount == null) missing.add("Amount");
        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot record payment", "Please fill in: " + String.join(", ", missing));
            return;
        }

        Invoice invoice = selected.invoice;
        // Records an INCOME transaction in the category from InvoicingSettings.getArCategoryId,
        // linked to the invoice by its id, the link that AccountTransactionDAO.findByInvoiceId
        // searches.
        AccountTransactionDAO.create(account.getId(), TransactionType.INCOME, InvoicingSettings.getArCategoryId(),
                null, invoice.getPayeeId(), date, amount, false, null, null, invoice.getId(), null);

        // The balance is read after the insert. Example: total 100 with 60 already paid; recording
        // 40, if getBalanceDue then reports 0, sets the invoice to PAID. A VOID invoice, or one
        // already PAID, keeps its status.
        if (invoice.getStatus() != InvoiceStatus.VOID && InvoiceDAO.getBalanceDue(invoice.getId()) <= 0
                && invoice.getStatus() != InvoiceStatus.PAID) {
            invoice.setStatus(InvoiceStatus.PAID);
            // update takes a line list, so the stored lines are read back and passed unchanged.
            InvoiceDAO.update(invoice, InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));
        }

        refreshList();
        selectInvoiceById(invoice.getId());
    }

    /**
     * Linear search by id over the current rows; if the id is absent this call selects nothing.
     */
    private void selectInvoiceById(int invoiceId) {
        for (InvoiceRow row : invoiceRows) {
            if (row.invoice.getId() == invoiceId) {
                invoiceTable.getSelectionModel().select(row);
                return;
            }
        }
    }

    // ================= STATUS ACTIONS =================

    private void markAsSent(InvoiceRow row) {
        // Reachable only for DRAFT invoices that are not partly paid, per the menu rules in
        // setupTableColumns.
        Invoice invoice = row.invoice;
        invoice.setStatus(InvoiceStatus.SENT);
        InvoiceDAO.update(invoice, InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));

        refreshList();
        selectInvoiceById(invoice.getId());
    }

    private void markAsPaid(InvoiceRow row) {
        Invoice invoice = row.invoice;
        // If money is still owed, the rest is booked as one income transaction dated today before
        // the status changes, and cancelling the account prompt aborts with no change. Example:
        // total 250 with 100 paid records 150. With nothing owed, only the status is set.
        double balanceDue = InvoiceDAO.getBalanceDue(invoice.getId());

        if (balanceDue > 0) {
            Account account = promptForPaymentAccount();
            if (account == null) return;

            AccountTransactionDAO.create(account.getId(), TransactionType.INCOME, InvoicingSettings.getArCategoryId(),
                    null, invoice.getPayeeId(), LocalDate.now(), balanceDue, false, null, null, invoice.getId(), null);
        }

        invoice.setStatus(InvoiceStatus.PAID);
        InvoiceDAO.update(invoice, InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));

        refreshList();
        selectInvoiceById(invoice.getId());
    }

    private void voidInvoice(InvoiceRow row) {
        Invoice invoice = row.invoice;
        // The amount paid is both the default and the upper limit for the void amount.
        double amountPaid = InvoiceDAO.getAmountPaid(invoice.getId());

        VoidDetails details = promptForVoidDetails(amountPaid);
        if (details == null) return;

        // A positive amount writes an EXPENSE in the category from getInvoiceLossCategoryId to
        // offset payments already booked as income; 80 paid and 80 voided adds an 80 expense,
        // netting the two to zero. An amount of zero skips the transaction, but the invoice is
        // still voided.
        if (details.amount > 0) {
            Account account = resolveOffsetAccount(invoice);
            // If no account is resolved or the prompt is cancelled, the void stops and the status
            // is unchanged.
            if (account == null) return;

            AccountTransactionDAO.create(account.getId(), TransactionType.EXPENSE, InvoicingSettings.getInvoiceLossCategoryId(),
                    null, invoice.getPayeeId(), LocalDate.now(), details.amount, false, null, details.reason,
                    invoice.getId(), null);
        }

        invoice.setStatus(InvoiceStatus.VOID);
        InvoiceDAO.update(invoice, InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));

        refreshList();
        selectInvoiceById(invoice.getId());
    }

    private void cancelInvoice(InvoiceRow row) {
        Invoice invoice = row.invoice;
        // Cancelling changes only the status; any recorded payments are left in place.
        if (!confirmStatusChangeWithPayments(invoice, "Cancel")) return;

        invoice.setStatus(InvoiceStatus.CANCELLED);
        InvoiceDAO.update(invoice, InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));

        refreshList();
        selectInvoiceById(invoice.getId());
    }

    /** Shows a simple confirmation explaining that already-recorded payments stay in Budget.
     *  Used by Cancel. */
    private boolean confirmStatusChangeWithPayments(Invoice invoice, String actionLabel) {
        double amountPaid = InvoiceDAO.getAmountPaid(invoice.getId());
        StringBuilder message = new StringBuilder(actionLabel).append(" this invoice?");

        // The payment note is added only when something has been paid.
        if (amountPaid > 0) {
            message.append("\n\nIt has recorded payments totaling ")
                    .append(Formats.formatAmount(amountPaid))
                    .append(" - this won't remove them, adjust in Budget if needed.");
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle(actionLabel + " Invoice");
        confirm.setHeaderText(actionLabel + " Invoice");

        Optional<ButtonType> result = confirm.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    /** Collects the Void Amount and optional Void Reason for the write-off offset.
     *  Returns null if the user cancels, or if the amount fails validation (a warning alert
     *  is shown first). Defaults the amount to the full recorded payment total. */
    private VoidDetails promptForVoidDetails(double amountPaid) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Void Invoice");
        dialog.setHeaderText("Void this invoice?"
                + (amountPaid > 0 ? "\nIt has recorded payments totaling " + Formats.formatAmount(amountPaid) + "." : ""));

        // A custom button type carrying OK's button data, so it acts as the affirmative button and
        // the result can be compared against this exact instance.
        ButtonType voidButtonType = new ButtonType("Void", ButtonType.OK.getButtonData());
        dialog.getDialogPane().getButtonTypes().addAll(voidButtonType, ButtonType.CANCEL);

        // The field starts at the full paid total, so accepting it as is offsets every recorded
        // payment.
        TextField amountField = new TextField(Formats.formatAmountForEditing(amountPaid));
        amountField.setTextFormatter(Formats.amountInputFormatter());

        TextArea reasonField = new TextArea();
        reasonField.setPromptText("(optional)");
        reasonField.setPrefRowCount(3);
        reasonField.setWrapText(true);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label("Void Amount"), amountField);
        grid.addRow(1, new Label("Void Reason"), reasonField);

        dialog.getDialogPane().setContent(grid);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isEmpty() || result.get() != voidButtonType) return null;

        Double amount = Formats.parseAmount(amountField.getText());
        // Validation runs after the dialog closes, so a bad amount ends the void and it must be
        // started again from the menu. The allowed range is 0 to amountPaid inclusive: with 80
        // paid, 80 passes and 80.01 fails.
        if (amount == null || amount < 0) {
            showAlert(Alert.AlertType.WARNING, "Cannot void invoice", "Void Amount must be a non-negative number.");
            return null;
        }
        if (amount > amountPaid) {
            showAlert(Alert.AlertType.WARNING, "Cannot void invoice",
                    "Void Amount can't exceed the recorded payment total of " + Formats.formatAmount(amountPaid) + ".");
            return null;
        }

        String reason = reasonField.getText();
        return new VoidDetails(amount, reason == null || reason.isBlank() ? null : reason.trim());
    }

    /** Determines which account should receive the void's offsetting EXPENSE transaction.
     *  If every existing invoice payment hit the same account, that account is used
     *  automatically. Otherwise (including the no-payments-yet case) the user is prompted. */
    private Account resolveOffsetAccount(Invoice invoice) {
        List<AccountTransaction> payments = AccountTransactionDAO.findByInvoiceId(invoice.getId());
        List<Integer> distinctAccountIds = payments.stream()
                .map(AccountTransaction::getAccountId)
                .distinct()
                .toList();

        // The single account id is looked up in the full account list; if that account is no
        // longer there the result is null and voidInvoice stops.
        if (distinctAccountIds.size() == 1) {
            int accountId = distinctAccountIds.get(0);
            return AccountDAO.findAll().stream()
                    .filter(a -> a.getId() == accountId)
                    .findFirst()
                    .orElse(null);
        }

        return promptForPaymentAccount();
    }

    private Account promptForPaymentAccount() {
        // An empty account list shows a warning and returns null, which callers treat the same as
        // a cancelled prompt.
        List<Account> accounts = AccountDAO.findAll();
        if (accounts.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No accounts", "Create an account first before marking an invoice as paid.");
            return null;
        }

        Account globalAccount = Model.getInstance().getSelectedAccount();
        // The default choice is the globally selected account when it is in the list, otherwise
        // the first account.
        Account defaultAccount = globalAccount == null ? accounts.get(0) : accounts.stream()
                .filter(a -> a.getId() == globalAccount.getId())
                .findFirst()
                .orElse(accounts.get(0));

        ChoiceDialog<Account> dialog = new ChoiceDialog<>(defaultAccount, accounts);
        dialog.setTitle("Record Payment");
        dialog.setHeaderText("Which account received the payment?");
        dialog.setContentText("Account:");

        // Cancelling the dialog yields null.
        return dialog.showAndWait().orElse(null);
    }

    // ================= PRINT =================

    @FXML
    private void handlePrint() {
        InvoiceRow selected = invoiceTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "Nothing to print", "Select an invoice to print first.");
            return;
        }

        Invoice invoice = selected.invoice;
        // The customer is found by id over all payees and may be null if the payee is gone; it is
        // passed to InvoiceHtmlBuilder as is.
        Payee customer = PayeeDAO.findAll().stream()
                .filter(p -> p.getId() == invoice.getPayeeId())
                .findFirst()
                .orElse(null);
        List<InvoiceDAO.LineItem> items = InvoiceDAO.findLineItemsByInvoiceId(invoice.getId());

        String html = InvoiceHtmlBuilder.build(invoice, items, customer);

        // The WebView is never put in a scene; it exists only to render the HTML so its engine can
        // print it.
        WebView webView = new WebView();
        WebEngine engine = webView.getEngine();
        // loadContent works asynchronously, so printing waits for SUCCEEDED; the listener is
        // attached before loading so that state change is not missed.
        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // createPrinterJob returns null when no printer is available, and showPrintDialog
                // returns false when the user cancels; in either case nothing prints.
                PrinterJob job = PrinterJob.createPrinterJob();
                if (job != null && job.showPrintDialog(root.getScene().getWindow())) {
                    engine.print(job);
                    job.endJob();
                }
            }
        });
        engine.loadContent(html);
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Invoices");
    }

    @FXML
    private void handleClear() {
        // Full reset to the no-selection state, used by the Clear button, after Delete and when
        // the view is reattached.
        pendingCreate = false;
        invoiceTable.getSelectionModel().clearSelection();
        resetForm();
        addButton.setDisable(false);
        invoiceTable.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setFormFieldsDisabled(true);
        setPaymentSectionDisabled(true);
    }

    /**
     * Fills defaults for a new invoice: next number from InvoiceDAO, issue date today, due thirty
     * days later, status DRAFT, no lines. The customer list is rebuilt with customers only,
     * dropping any non-customer payee added for an earlier selection.
     */
    private void resetForm() {
        refreshCustomerComboBoxItems(null);
        customerComboBox.setValue(null);
        invoiceNumberField.setText(InvoiceDAO.nextInvoiceNumber());
        issueDatePicker.setValue(LocalDate.now());
        dueDatePicker.setValue(LocalDate.now().plusDays(30));
        statusComboBox.setValue(InvoiceStatus.DRAFT);
        notesField.clear();
        lineItems.clear();
        clearLineEntryFields();
        updateTotalLabel();
        paymentAmountField.clear();
        paymentDatePicker.setValue(LocalDate.now());
    }

    /**
     * The title doubles as the header; showAndWait blocks until the alert is dismissed, so callers
     * return only after the user has closed it.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /**
     * Result of the void dialog; reason is null when left blank.
     */
    private record VoidDetails(double amount, String reason) {}

    /**
     * Snapshot of one invoice with its customer name, computed totals and display status, built by
     * refreshList; status actions change only the Invoice inside and then rebuild all rows.
     */
    private static class InvoiceRow {
        final Invoice invoice;
        final String customerName;
        final double total;
        final double paid;
        final double balanceDue;
        final String displayStatus;

        InvoiceRow(Invoice invoice, String customerName, double total, double paid, double balanceDue, String displayStatus) {
            this.invoice = invoice;
            this.customerName = customerName;
            this.total = total;
            this.paid = paid;
            this.balanceDue = balanceDue;
            this.displayStatus = displayStatus;
        }
    }
}
