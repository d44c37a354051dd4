/*
 * Runs the budget screen, which has an account picker, a transaction table with date and text
 * filters and running balances, and an entry form that stays read-only until Add or Edit unlocks
 * it. The chosen account is kept in step both ways with the shared Model singleton. Each account
 * or filter change calls refreshTransactions, which reloads rows from the DAOs. Selecting a single
 * row calls onRowSelected to fill the form. handleSave writes through the DAOs, rebuilds the rows
 * and reselects the saved row by id. The pendingCreate flag decides between create and update, the
 * lastUsed fields seed a new form, and categoriesById holds parent names for the category
 * dropdown.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.Bill;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class BudgetController implements Initializable {

    @FXML private VBox root;

    @FXML private ComboBox<Account> accountComboBox;

    @FXML private Label currentBalanceCaptionLabel;
    @FXML private Label currentBalanceLabel;
    /**
     * Shows the running balance of the single selected row, or "-" when zero rows or several rows
     * are selected.
     */
    @FXML private Label selectedRowBalanceLabel;

    /**
     * These filters limit which rows are shown and change the balance caption, but running
     * balances are still computed across every transaction.
     */
    @FXML private DatePicker startDateFilterPicker;
    @FXML private DatePicker endDateFilterPicker;
    @FXML private Button clearDateFilterButton;
    @FXML private TextField searchField;

    @FXML private TableView<TransactionRow> transactionTable;
    @FXML private TableColumn<TransactionRow, String> dateColumn;
    @FXML private TableColumn<TransactionRow, Boolean> typeColumn;
    @FXML private TableColumn<TransactionRow, String> categoryColumn;
    @FXML private TableColumn<TransactionRow, String> payeeColumn;
    @FXML private TableColumn<TransactionRow, String> invoiceBillColumn;
    @FXML private TableColumn<TransactionRow, String> amountColumn;
    @FXML private TableColumn<TransactionRow, Boolean> reconciledColumn;
    @FXML private TableColumn<TransactionRow, String> balanceColumn;
    @FXML private TableColumn<TransactionRow, Void> actionsColumn;

    @FXML private RadioButton incomeRadioButton;
    @FXML private RadioButton expenseRadioButton;
    @FXML private RadioButton transferRadioButton;
    @FXML private ToggleGroup typeToggleGroup;

    /**
     * An HBox caption that refreshCategoryOptions hides or shows together with the category
     * dropdown, swapping in the transfer-account pair for transfers.
     */
    @FXML private HBox categoryLabel;
    @FXML private ComboBox<Category> categoryComboBox;

    @FXML private HBox transferAccountLabel;
    @FXML private ComboBox<Account> transferAccountComboBox;

    @FXML private ComboBox<Payee> payeeComboBox;
    @FXML private Button addPayeeButton;
    @FXML private Button associatePayeeButton;

    @FXML private DatePicker datePicker;
    @FXML private TextField amountField;
    @FXML private CheckBox reconciledCheckBox;
    @FXML private TextArea notesField;

    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button reconcileSelectedButton;
    @FXML private Button unreconcileSelectedButton;

    /**
     * Backing list for the table. refreshTransactions replaces it wholesale, so row objects held
     * before a refresh no longer appear in the table afterwards.
     */
    private final ObservableList<TransactionRow> transactionRows = FXCollections.observableArrayList();
    /**
     * True from handleAdd until a successful create. handleSave creates a new transaction while it
     * is true and updates the selected row while it is false. onRowSelected and handleClear reset
     * it.
     */
    private boolean pendingCreate;
    // Re-entrancy guard for syncAccountSelectionFromGlobal: the combobox's value listener also pushes back
    // to Model, so the Model-listener -> setValue -> combobox-listener -> Model loop needs to be cut.
    private boolean syncingAccountFromGlobal;
    // Last-used values for the add form
    private LocalDate lastUsedDate;
    /**
     * Null until a save with a category happens. resetForm reselects it only when that category is
     * in the rebuilt dropdown list, and otherwise leaves the dropdown empty.
     */
    private Integer lastUsedCategoryId;
    /**
     * Seeds the type radio buttons on every form reset. It starts as EXPENSE and is updated on
     * each successful save.
     */
    private TransactionType lastUsedType = TransactionType.EXPENSE;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The schemas are set up before any DAO read below, because the dropdowns and rows are
        // loaded from those tables in this same method.
        AccountTransactionDAO.initSchema();
        AppSettingDAO.initSchema();
        
        accountComboBox.setItems(AccountDAO.findAll());
        transactionTable.setItems(transactionRows);

        setupPayeeComboBox();
        setupCategoryComboBox();
        setupTableColumns();

        // Each account change rebuilds the transfer targets so they leave out the new account,
        // reloads the rows and resets the form. The guard skips only the push back to Model. The
        // refreshes still run during a sync from Model.
        accountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (!syncingAccountFromGlobal) {
                Model.getInstance().setSelectedAccount(newValue);
            }
            refreshTransferAccountOptions();
            refreshTransactions();
            handleClear();
        });
        // Covers the other direction: another screen changing Model's account moves this dropdown.
        // The account is matched by id, because the Model may hold a different Account object than
        // this list.
        Model.getInstance().selectedAccountProperty().addListener((obs, oldValue, newValue) ->
                syncAccountSelectionFromGlobal(newValue == null ? null : newValue.getId()));
        // This chain runs type → category list → payee list. Replacing the category items can
        // change the category selection, which then refreshes the payees through the next
        // listener.
        typeToggleGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> refreshCategoryOptions());
        categoryComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> refreshPayeeOptions());

        // The listener watches the selected-items list rather than selectedItem, so it fires on
        // every multi-select change and keeps the reconcile buttons in step.
        transactionTable.getSelectionModel().setSelectionMode(javafx.scene.control.SelectionMode.MULTIPLE);
        transactionTable.getSelectionModel().getSelectedItems().addListener(
                (javafx.collections.ListChangeListener<TransactionRow>) change -> onSelectionChanged());

        startDateFilterPicker.setConverter(Formats.dateConverter());
        endDateFilterPicker.setConverter(Formats.dateConverter());
        // Each filter change also calls handleClear, so an unsaved add or edit and the row
        // selection are dropped whenever a filter changes.
        startDateFilterPicker.valueProperty().addListener((obs, oldValue, newValue) -> { refreshTransactions(); handleClear(); });
        endDateFilterPicker.valueProperty().addListener((obs, oldValue, newValue) -> { refreshTransactions(); handleClear(); });
        searchField.textProperty().addListener((obs, oldValue, newValue) -> { refreshTransactions(); handleClear(); });
        datePicker.setConverter(Formats.dateConverter());
        amountField.setTextFormatter(Formats.amountInputFormatter());
        amountField.setAlignment(Pos.CENTER_RIGHT);

        currentBalanceLabel.setAlignment(Pos.CENTER_RIGHT);
        selectedRowBalanceLabel.setAlignment(Pos.CENTER_RIGHT);

        // Setting the type below fires the toggle listener, which runs refreshCategoryOptions.
        // That fills categoriesById before any category is drawn.
        refreshPayeeOptions();
        setSelectedType(lastUsedType);

        // Start state: the form is locked and every action button is disabled. The account
        // listener's call to handleClear enables Add once an account is chosen.
        datePicker.setValue(LocalDate.now());
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        reconcileSelectedButton.setDisable(true);
        unreconcileSelectedButton.setDisable(true);
        setFormFieldsDisabled(true);

        // Pick up the account already selected in the shared model.
        Account globalAccount = Model.getInstance().getSelectedAccount();
        if (globalAccount != null) {
            syncAccountSelectionFromGlobal(globalAccount.getId());
        }

        // Fires when the view is attached to a new parent. Accounts, payees and rows are then
        // reloaded from the DAOs, and the account is reselected by id, not by object, because the
        // new list from findAll is matched by id.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                accountComboBox.setItems(AccountDAO.findAll());
                Account current = Model.getInstance().getSelectedAccount();
                if (current != null) syncAccountSelectionFromGlobal(current.getId());
                refreshTransferAccountOptions();
                refreshPayeeOptions();
                refreshTransactions();
            }
        });
    }

    /**
     * Selects the shared Model's account in the account dropdown without pushing it back to the Model.
     */
    private void syncAccountSelectionFromGlobal(Integer modelAccountId) {
        // The flag is cleared in finally so that an exception thrown from a listener cannot leave
        // the account sync permanently blocked. selectById clears the dropdown when the id is null
        // or not in the list.
        syncingAccountFromGlobal = true;
        try {
            selectById(accountComboBox, modelAccountId, Account.class);
        } finally {
            syncingAccountFromGlobal = false;
        }
    }

    private void setupPayeeComboBox() {
        // A null payee is shown as "(No payee)". fromString returns null, so typed text never
        // turns into a payee.
        javafx.util.StringConverter<Payee> converter = new javafx.util.StringConverter<>() {
            @Override public String toString(Payee payee) { return payee == null ? "(No payee)" : payee.getName(); }
            @Override public Payee fromString(String string) { return null; }
        };
        payeeComboBox.setConverter(converter);
        // The list cells use the same text as the converter, so the dropdown list and the button
        // agree. Empty cells get null text, because JavaFX reuses cells and old text would
        // otherwise remain.
        payeeComboBox.setCellFactory(cb -> new ListCell<>() {
            @Override protected void updateItem(Payee payee, boolean empty) {
                super.updateItem(payee, empty);
                setText(empty ? null : (payee == null ? "(No payee)" : payee.getName()));
            }
        });
    }

    private void setupTableColumns() {
        // A double-click on a non-empty row calls handleEdit, which acts on the table's current
        // selection, meaning the row the first click selected.
        transactionTable.setRowFactory(tableView -> {
            TableRow<TransactionRow> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    handleEdit();
                }
            });
            return row;
        });

        dateColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(Formats.formatDate(cellData.getValue().transaction.getDate())));

        // Boolean column whose cell factory renders a small green arrow-in-circle / red arrow-out-circle
        // icon for the cell value. The cell value is whether the signed amount is non-negative; all display
        // (the arrow direction/color) comes from the cell factory.
        typeColumn.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(cellData.getValue().transaction.getSignedAmount() >= 0));
        // One icon view is made per cell and reused as JavaFX recycles the cell for other rows.
        typeColumn.setCellFactory(c -> new TableCell<>() {
            private final FontAwesomeIconView icon = new FontAwesomeIconView();
            {
                setAlignment(Pos.CENTER);
            }
            @Override protected void updateItem(Boolean isIncoming, boolean empty) {
                super.updateItem(isIncoming, empty);
                // Clearing the graphic stops a recycled empty cell from showing the icon of the
                // row it last held.
                if (empty || isIncoming == null) {
                    setGraphic(null);
                    return;
                }
                // Zero counts as incoming because the cell value is signedAmount >= 0, so a
                // zero-amount row gets the down arrow.
                icon.setIcon(isIncoming ? FontAwesomeIcon.ARROW_CIRCLE_DOWN : FontAwesomeIcon.ARROW_CIRCLE_UP);
                icon.setFill(isIncoming
                        ? javafx.scene.paint.Color.web("#2E7D32")
                        : javafx.scene.paint.Color.web("#C0392B"));
                setGraphic(icon);
            }
        });

        categoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().categoryText));
        payeeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().payeeText));
        invoiceBillColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().invoiceBillText));
        amountColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(Formats.formatAmount(cellData.getValue().transaction.getSignedAmount())));
        amountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        reconciledColumn.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(cellData.getValue().transaction.isReconciled()));
        // Each cell creates its icon and click handler once. At click time the handler reads
        // whichever row the cell currently shows.
        reconciledColumn.setCellFactory(column -> new TableCell<>() {
            private final FontAwesomeIconView icon = new FontAwesomeIconView();
            {
                setAlignment(Pos.CENTER);
                icon.setCursor(javafx.scene.Cursor.HAND);
                icon.setOnMouseClicked(event -> {
                    // getTableRow can be null while the cell is not attached to a row, so both
                    // null cases are skipped.
                    TransactionRow row = getTableRow() == null ? null : getTableRow().getItem();
                    if (row != null) {
                        toggleReconciled(row);
                        // Consuming the click keeps it from bubbling to the row, so a double-click
                        // on the icon does not also open the editor.
                        event.consume();
                    }
                });
                Tooltip.install(icon, new Tooltip("Click to toggle reconciled"));
            }
            @Override protected void updateItem(Boolean reconciled, boolean empty) {
                super.updateItem(reconciled, empty);
                if (empty || reconciled == null) {
                    setGraphic(null);
                    return;
                }
                icon.setIcon(reconciled ? FontAwesomeIcon.CHECK_CIRCLE : FontAwesomeIcon.CIRCLE_THIN);
                icon.setFill(reconciled ? javafx.scene.paint.Color.web("#2E7D32") : javafx.scene.paint.Color.web("#B0B0B0"));
                setGraphic(icon);
            }
        });

        // The cell value is the formatted text, but the negative check below reads the row's
        // numeric balance instead of parsing that text back.
        balanceColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(Formats.formatAmount(cellData.getValue().balance)));
        balanceColumn.setCellFactory(column -> new TableCell<>() {
            {
                setAlignment(Pos.CENTER_RIGHT);
            }
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The style class is removed before anything else so that a recycled cell does not
                // keep the negative styling of its previous row. Afterwards it is added at most
                // once.
                getStyleClass().remove("negative-amount");
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                setText(item);
                TransactionRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (row != null && row.balance < 0) {
                    getStyleClass().add("negative-amount");
                }
            }
        });

        // The column holds no value (Void). Each menu action reads getTableRow().getItem() when it
        // runs, so it always acts on the row the cell shows at that moment.
        actionsColumn.setCellFactory(column -> new TableCell<>() {
            private final MenuItem reconcileItem = new MenuItem();
            private final MenuItem createRecurringItem = new MenuItem("Create Recurring Entry");
            private final MenuItem deleteItem = new MenuItem("Delete");
            private final javafx.scene.control.MenuButton menuButton = new javafx.scene.control.MenuButton("",
                    new FontAwesomeIconView(FontAwesomeIcon.ELLIPSIS_V));
            {
                menuButton.setTooltip(new Tooltip("More actions"));
                menuButton.getItems().addAll(reconcileItem, createRecurringItem, deleteItem);

                reconcileItem.setOnAction(event -> {
                    TransactionRow row = getTableRow().getItem();
                    if (row != null) toggleReconciled(row);
                });
                createRecurringItem.setOnAction(event -> {
                    TransactionRow row = getTableRow().getItem();
                    if (row != null) createRecurringFromTransaction(row);
                });
                deleteItem.setOnAction(event -> {
                    TransactionRow row = getTableRow().getItem();
                    if (row != null) deleteTransaction(row);
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                TransactionRow row = getTableRow().getItem();
                // Recomputed on every updateItem. toggleReconciled calls table.refresh, which
                // reruns this, so the label follows the new state.
                reconcileItem.setText(row.transaction.isReconciled() ? "Un-reconcile" : "Reconcile");
                // Linked transactions keep the menu but cannot be deleted from it.
                // deleteTransaction repeats the check for any other caller.
                deleteItem.setDisable(isLinkedToInvoiceOrBill(row.transaction));
                setGraphic(menuButton);
            }
        });
    }

    private void toggleReconciled(TransactionRow row) {
        // The database is written first and the in-memory object second. refresh() then redraws
        // the icons and menu text without rebuilding rows, so the selection and running balances
        // stay in place.
        boolean newState = !row.transaction.isReconciled();
        AccountTransactionDAO.setReconciled(row.transaction.getId(), newState);
        row.transaction.setReconciled(newState);
        transactionTable.refresh();
        // The form shows the selected row, so its check box follows that row.
        if (row == transactionTable.getSelectionModel().getSelectedItem()) {
            reconciledCheckBox.setSelected(newState);
        }
    }

    private void deleteTransaction(TransactionRow row) {
        if (isLinkedToInvoiceOrBill(row.transaction)) {
            showAlert("Cannot delete transaction", "This transaction was recorded as a payment against an Invoice or Bill and can't be deleted here - edit it from Invoices/Bills, or void/adjust the invoice or bill itself.");
            return;
        }
        // The list is rebuilt after deletion because every later row's running balance changes.
        // handleClear then drops the selection of the removed row.
        AccountTransactionDAO.delete(row.transaction);
        refreshTransactions();
        handleClear();
    }

    private void createRecurringFromTransaction(TransactionRow row) {
        // Returns without a dialog when no account is chosen, because the recurring entry takes
        // its account from this dropdown.
        Account selectedAccount = accountComboBox.getValue();
        if (selectedAccount == null) return;

        AccountTransaction transaction = row.transaction;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create Recurring Entry");
        dialog.setHeaderText("Create a recurring entry from this transaction");

        ButtonType createButtonType = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        ComboBox<RecurringFrequency> frequencyComboBox = new ComboBox<>(
                FXCollections.observableArrayList(RecurringFrequency.values()));
        frequencyComboBox.setValue(RecurringFrequency.MONTHLY);

        // The default start date is MONTHLY.next applied to the transaction's own date, not to
        // today.
        DatePicker startDatePicker = new DatePicker(frequencyComboBox.getValue().next(transaction.getDate()));
        startDatePicker.setConverter(Formats.dateConverter());

        // Changing frequency recomputes the start date off the original transaction's date, replacing
        // anything the user had picked themselves.
        frequencyComboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null) startDatePicker.setValue(newValue.next(transaction.getDate()));
        });

        DatePicker endDatePicker = new DatePicker();
        endDatePicker.setConverter(Formats.dateConverter());

        TextField numberOfTransactionsField = new TextField();
        numberOfTransactionsField.setPromptText("(optional)");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label("Frequency"), frequencyComboBox);
        grid.addRow(1, new Label("Start Date"), startDatePicker);
        grid.addRow(2, new Label("End Date"), endDatePicker);
        grid.addRow(3, new Label("Number of Transactions"), numberOfTransactionsField);

        dialog.getDialogPane().setContent(grid);

        Optional<ButtonType> result = dialog.showAndWait();
        // Closing the window or pressing Cancel creates nothing.
        if (result.isEmpty() || result.get() != createButtonType) return;

        RecurringFrequency frequency = frequencyComboBox.getValue();
        LocalDate startDate = startDatePicker.getValue();
        LocalDate endDate = endDatePicker.getValue();
        String numberOfTransactionsText = numberOfTransactionsField.getText();
        // Whitespace-only text counts as not given, the same as empty text.
        boolean hasNumberOfTransactions = numberOfTransactionsText != null && !numberOfTransactionsText.isBlank();

        Integer numberOfTransactions = null;
        boolean numberOfTransactionsInvalid = false;
        // The text is trimmed and parsed: "  5 " becomes 5, while "0", "-3" and "abc" are all
        // flagged invalid.
        if (hasNumberOfTransactions) {
            try {
                numberOfTransactions = Integer.parseInt(numberOfTransactionsText.trim());
                if (numberOfTransactions <= 0) numberOfTransactionsInvalid = true;
            } catch (NumberFormatException e) {
                numberOfTransactionsInvalid = true;
            }
        }

        List<String> missing = new ArrayList<>();
        if (frequency == null) missing.add("Frequency");
        if (startDate == null) missing.add("Start Date");
        // An invalid count is reported even when an end date is set. Otherwise one of end date or
        // count must be present: an end date with a blank count passes, and both blank adds "End
        // Date or Number of Transactions".
        if (numberOfTransactionsInvalid) {
            missing.add("Number of Transactions (must be a positive whole number)");
        } else if (endDate == null && !hasNumberOfTransactions) {
            missing.add("End Date or Number of Transactions");
        }

        if (!missing.isEmpty()) {
            showAlert("Cannot create recurring entry", "Please fill in: " + String.join(", ", missing));
            return;
        }

        // The plan limit is checked only after the form passes validation, against RecurringDAO's
        // current count.
        if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.RECURRING, RecurringDAO.count())) {
            showAlert("Free plan limit reached",
                    "You've reached the Free plan limit of "
                            + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.RECURRING)
                            + " recurring entries. Upgrade to Premium for unlimited recurring entries.");
            return;
        }

        // The rows shown all belong to the selected account, so it is used as the recurring
        // entry's account. An incoming transfer runs from its source account into this one.
        boolean incoming = transaction.isTransferIn();
        // For anything other than an incoming transfer, the selected account is the source and the
        // transfer account id is passed as stored, which may be null. The amount passed is
        // getAmount, not the signed amount used for display.
        RecurringDAO.create(incoming ? transaction.getTransferAccountId() : selectedAccount.getId(),
                transaction.getType(), transaction.getCategoryId(),
                incoming ? selectedAccount.getId() : transaction.getTransferAccountId(), transaction.getPayeeId(), transaction.getAmount(),
                frequency, startDate, endDate, numberOfTransactions, transaction.getNotes());

        Alert created = new Alert(Alert.AlertType.INFORMATION, "Recurring entry created.");
        created.setTitle("Recurring entry created");
        created.setHeaderText("Recurring entry created");
        created.showAndWait();
    }

    /**
     * Covers only the input controls. Callers set the Add, Edit, Save and reconcile buttons
     * themselves.
     */
    private void setFormFieldsDisabled(boolean disabled) {
        incomeRadioButton.setDisable(disabled);
        expenseRadioButton.setDisable(disabled);
        transferRadioButton.setDisable(disabled);
        categoryComboBox.setDisable(disabled);
        transferAccountComboBox.setDisable(disabled);
        payeeComboBox.setDisable(disabled);
        addPayeeButton.setDisable(disabled);
        associatePayeeButton.setDisable(disabled);
        datePicker.setDisable(disabled);
        amountField.setDisable(disabled);
        reconciledCheckBox.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    @FXML
    private void handleAddPayee() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Payee");
        dialog.setHeaderText("Add a new payee");
        dialog.setContentText("Name:");
        Optional<String> result = dialog.showAndWait();
        // A cancelled dialog or a blank name adds nothing.
        if (result.isEmpty() || result.get().isBlank()) return;

        Payee existing = PayeeDAO.findByName(result.get());
        Payee payee;
        // An existing payee with that name is reused and does not count toward the plan limit.
        // Only creating a new payee is checked against it.
        if (existing == null) {
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                                + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            payee = PayeeDAO.create(result.get().trim());
        } else {
            payee = existing;
        }

        Category category = categoryComboBox.getValue();
        // The payee is linked to the current category only for income or expense with a category
        // chosen. For transfers the category dropdown is hidden and ignored.
        if (getSelectedType() != TransactionType.TRANSFER && category != null) {
            CategoryDAO.associatePayee(category.getId(), payee.getId());
        }

        // Refreshing before selecting matters: the new payee enters the list either through the
        // new link or because the list shows all payees when no category is chosen.
        refreshPayeeOptions();
        selectById(payeeComboBox, payee.getId(), Payee.class);
    }

    @FXML
    private void handleAssociateExistingPayee() {
        Category category = categoryComboBox.getValue();
        if (getSelectedType() == TransactionType.TRANSFER || category == null) {
            showAlert("Cannot associate payee", "Select a category first.");
            return;
        }

        // Only show payees that aren't already associated with this category.
        java.util.Set<Integer> alreadyAssociatedIds = CategoryDAO.findPayeeIds(category.getId());
        List<Payee> candidates = new ArrayList<>();
        for (Payee payee : PayeeDAO.findAll()) {
            if (!alreadyAssociatedIds.contains(payee.getId())) candidates.add(payee);
        }
        if (candidates.isEmpty()) {
            showAlert("Cannot associate payee", "Every existing payee is already associated with this category.");
            return;
        }

        // The dialog preselects the first candidate, so OK with no change links that payee.
        ChoiceDialog<Payee> dialog = new ChoiceDialog<>(candidates.get(0), candidates);
        dialog.setTitle("Associate Existing Payee");
        dialog.setHeaderText("Associate an existing payee with " + category.getName());
        dialog.setContentText("Payee:");
        Optional<Payee> result = dialog.showAndWait();
        if (result.isEmpty()) return;

        Payee selected = result.get();
        CategoryDAO.associatePayee(category.getId(), selected.getId());

        refreshPayeeOptions();
        selectById(payeeComboBox, selected.getId(), Payee.class);
    }

    @FXML
    private void handleOpenCalculator() {
        try {
            // The calculator opens seeded with the current amount. Its callback writes the chosen
            // value back into the amount field in editing format.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/Fxml/Views/Calculator.fxml"));
            Parent calculatorRoot = loader.load();
            CalculatorController calculatorController = loader.getController();
            calculatorController.setInitialValue(parseAmount());
            calculatorController.setOnUseValue(value -> amountField.setText(Formats.formatAmountForEditing(value)));

            Scene calculatorScene = new Scene(calculatorRoot);
            com.zalrilin.pocketfuzz.util.ThemeManager.register(calculatorScene);
            Stage popup = new Stage();
            popup.setTitle("Calculator");
            popup.setResizable(false);
            // The popup is window-modal over the amount field's window, and showAndWait blocks
            // until it closes.
            popup.initOwner(amountField.getScene().getWindow());
            popup.initModality(javafx.stage.Modality.WINDOW_MODAL);
            popup.setScene(calculatorScene);
            popup.showAndWait();
        } catch (java.io.IOException e) {
            showAlert("Cannot open calculator", "Failed to open the calculator: " + e.getMessage());
        }
    }

    private void refreshPayeeOptions() {
        // A transfer, or no category chosen, lists all payees. Otherwise only the payees linked to
        // the category are listed, in PayeeDAO.findAll order.
        Category category = getSelectedType() == TransactionType.TRANSFER ? null : categoryComboBox.getValue();
        ObservableList<Payee> payees;
        if (category == null) {
            payees = PayeeDAO.findAll();
        } else {
            java.util.Set<Integer> payeeIds = CategoryDAO.findPayeeIds(category.getId());
            payees = FXCollections.observableArrayList();
            for (Payee payee : PayeeDAO.findAll()) {
                if (payeeIds.contains(payee.getId())) payees.add(payee);
            }
        }
        // The previous selection is kept by id when it is in the new list and cleared otherwise.
        Integer currentSelectionId = payeeComboBox.getValue() == null ? null : payeeComboBox.getValue().getId();
        payeeComboBox.setItems(payees);
        selectById(payeeComboBox, currentSelectionId, Payee.class);
    }

    private void refreshTransferAccountOptions() {
        Account selectedAccount = accountComboBox.getValue();
        ObservableList<Account> others = FXCollections.observableArrayList();
        for (Account account : AccountDAO.findAll()) {
            // Leaves out the current account so a transfer cannot target itself. With no account
            // chosen, every account is listed.
            if (selectedAccount == null || account.getId() != selectedAccount.getId()) {
                others.add(account);
            }
        }
        transferAccountComboBox.setItems(others);
    }

    private TransactionType getSelectedType() {
        if (incomeRadioButton.isSelected()) return TransactionType.INCOME;
        if (expenseRadioButton.isSelected()) return TransactionType.EXPENSE;
        if (transferRadioButton.isSelected()) return TransactionType.TRANSFER;
        // Null when no toggle is selected, which happens after setSelectedType(null).
        return null;
    }

    private void setSelectedType(TransactionType type) {
        if (type == null) {
            typeToggleGroup.selectToggle(null);
            return;
        }
        // Selecting a radio button that is already selected fires no toggle change. That is why
        // resetForm and onRowSelected call refreshCategoryOptions themselves after this.
        switch (type) {
            case INCOME -> incomeRadioButton.setSelected(true);
            case EXPENSE -> expenseRadioButton.setSelected(true);
            case TRANSFER -> transferRadioButton.setSelected(true);
            default -> {}
        }
    }

    private void refreshCategoryOptions() {
        TransactionType type = getSelectedType();
        boolean isTransfer = type == TransactionType.TRANSFER;
        // setManaged matches setVisible so that hidden controls also take no layout space.
        categoryLabel.setVisible(!isTransfer);
        categoryLabel.setManaged(!isTransfer);
        categoryComboBox.setVisible(!isTransfer);
        categoryComboBox.setManaged(!isTransfer);
        transferAccountLabel.setVisible(isTransfer);
        transferAccountLabel.setManaged(isTransfer);
        transferAccountComboBox.setVisible(isTransfer);
        transferAccountComboBox.setManaged(isTransfer);

        // Transfers and a missing type get an empty category list. categoriesById is then left as
        // it was.
        if (isTransfer || type == null) {
            categoryComboBox.setItems(FXCollections.observableArrayList());
            return;
        }
        // Only categories whose top ancestor is named exactly "Income" or "Expense" are offered,
        // depending on the type.
        String rootName = type == TransactionType.INCOME ? "Income" : "Expense";
        List<Category> allCategories = CategoryDAO.findAll();
        Map<Integer, Category> lookup = new HashMap<>();
        for (Category cat : allCategories) lookup.put(cat.getId(), cat);
        categoriesById = lookup;

        List<Category> filtered = new ArrayList<>();
        for (Category cat : allCategories) {
            // Categories that have children are skipped, so only leaves can be picked. For Expense
            // > Food > Groceries, Expense and Food are skipped and Groceries is kept. Each
            // category is checked against the whole list.
            boolean hasChildren = allCategories.stream().anyMatch(other ->
                    other.getParentId() != null && other.getParentId() == cat.getId());
            if (hasChildren) continue;
            if (isUnderRoot(cat, rootName, lookup)) filtered.add(cat);
        }

        // Sorted by parent name, then by own name, both ignoring case. A leaf with no parent sorts
        // with "" and comes first.
        filtered.sort(Comparator
                .comparing((Category cat) -> {
                    Category parent = cat.getParentId() == null ? null : lookup.get(cat.getParentId());
                    return parent == null ? "" : parent.getName();
                }, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
        categoryComboBox.setItems(FXCollections.observableArrayList(filtered));
    }

    /**
     * Written by refreshCategoryOptions and read by describeCategoryWithParent for dropdown text.
     * It is separate from the local map of the same name in refreshTransactions.
     */
    private Map<Integer, Category> categoriesById = new HashMap<>();

    private String describeCategoryWithParent(Category cat) {
        if (cat == null) return "";
        // Only the immediate parent is shown, so Groceries appears as "Food > Groceries". When the
        // parent is not in the map, just the name is shown.
        Category parent = cat.getParentId() == null ? null : categoriesById.get(cat.getParentId());
        return parent == null ? cat.getName() : parent.getName() + " > " + cat.getName();
    }

    private void setupCategoryComboBox() {
        javafx.util.StringConverter<Category> converter = new javafx.util.StringConverter<>() {
            @Override public String toString(Category category) { return describeCategoryWithParent(category); }
            @Override public Category fromString(String string) { return null; }
        };
        categoryComboBox.setConverter(converter);
        categoryComboBox.setCellFactory(cb -> new ListCell<>() {
            @Override protected void updateItem(Category category, boolean empty) {
                super.updateItem(category, empty);
                setText(empty ? null : describeCategoryWithParent(category));
            }
        });
    }

    private boolean isUnderRoot(Category category, String rootName, Map<Integer, Category> lookup) {
        // Walks parent ids up to the top. When a parent id is not in the lookup, the last category
        // found is treated as the root. The name comparison is case-sensitive.
        Category current = category;
        while (current.getParentId() != null) {
            Category parent = lookup.get(current.getParentId());
            if (parent == null) break;
            current = parent;
        }
        return current.getName().equals(rootName);
    }

    private void refreshTransactions() {
        Account selectedAccount = accountComboBox.getValue();
        transactionRows.clear();
        // With no account, the table is empty and the balance shows 0.
        if (selectedAccount == null) {
            updateBalanceLabel(0);
            return;
        }

        // All lookups are loaded once per refresh so that each row needs no further DAO call.
        Map<Integer, Category> categoriesById = new HashMap<>();
        for (Category c : CategoryDAO.findAll()) categoriesById.put(c.getId(), c);
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee p : PayeeDAO.findAll()) payeesById.put(p.getId(), p);
        Map<Integer, Account> accountsById = new HashMap<>();
        for (Account a : AccountDAO.findAll()) accountsById.put(a.getId(), a);
        Map<Integer, String> invoiceNumbersById = new HashMap<>();
        for (Invoice inv : InvoiceDAO.findAll()) invoiceNumbersById.put(inv.getId(), inv.getInvoiceNumber());
        Map<Integer, String> billReferencesById = new HashMap<>();
        for (Bill bill : BillDAO.findAll()) billReferencesById.put(bill.getId(), bill.getVendorReference());

        LocalDate startFilter = startDateFilterPicker.getValue();
        LocalDate endFilter = endDateFilterPicker.getValue();
        String search = searchField.getText();

        // Running balance is computed across all transactions of the account, so each row's balance
        // reflects every transaction up to and including itself regardless of any filter applied.
        double runningBalance = selectedAccount.getOpeningBalance();
        // Starts at the opening balance, so when no transaction falls on or before the end date
        // the caption shows the opening balance.
        double balanceAtEndOfRange = runningBalance;
        List<TransactionRow> rows = new ArrayList<>();
        for (AccountTransaction transaction : AccountTransactionDAO.findByAccount(selectedAccount.getId())) {
            runningBalance += transaction.getSignedAmount();
            LocalDate date = transaction.getDate();
            // This runs before the filter skips, in findByAccount's order. For example, with
            // opening 100, +50 on the 5th, -30 on the 20th and the end filter on the 10th, rows
            // show 150 and 120 and the caption shows 150.
            if (endFilter == null || !date.isAfter(endFilter)) balanceAtEndOfRange = runningBalance;
            if (startFilter != null && date.isBefore(startFilter)) continue;
            if (endFilter != null && date.isAfter(endFilter)) continue;

            String categoryText = describeCategoryOrTransfer(transaction, categoriesById, accountsById);
            Payee payee = transaction.getPayeeId() == null ? null : payeesById.get(transaction.getPayeeId());
            String invoiceBillText = describeInvoiceOrBill(transaction, invoiceNumbersById, billReferencesById);
            TransactionRow row = new TransactionRow(transaction, categoryText, payee == null ? "" : payee.getName(), invoiceBillText, runningBalance);
            // The search is applied after the balance is added, so rows hidden by the search still
            // count toward later balances.
            if (matchesSearch(row, search)) rows.add(row);
        }
        transactionRows.setAll(rows);
        updateBalanceLabel(balanceAtEndOfRange);
    }

    private boolean matchesSearch(TransactionRow row, String query) {
        if (query == null || query.isBlank()) return true;
        AccountTransaction tx = row.transaction;
        // Joins the shown texts, the type name, a reconciled word and the notes into one lowercase
        // string. Because "unreconciled" contains "reconciled", searching "reconciled" matches
        // rows in both states.
        String haystack = String.join(" ",
                Formats.formatDate(tx.getDate()),
                tx.getType() == null ? "" : tx.getType().toString(),
                row.categoryText,
                row.payeeText,
                row.invoiceBillText,
                Formats.formatAmount(tx.getSignedAmount()),
                Formats.formatAmount(row.balance),
                tx.isReconciled() ? "reconciled" : "unreconciled",
                tx.getNotes() == null ? "" : tx.getNotes()
        ).toLowerCase();
        // The query is trimmed and lowercased, so " Groceries " matches any row whose joined text
        // contains "groceries".
        return haystack.contains(query.trim().toLowerCase());
    }

    private void updateBalanceLabel(double balance) {
        LocalDate endDate = endDateFilterPicker.getValue();
        // With an end filter, the caption names that date, because the balance is then the one at
        // the end of the range.
        currentBalanceCaptionLabel.setText(endDate == null ? "Current Balance:" : "Balance as of " + Formats.formatDate(endDate) + ":");
        currentBalanceLabel.setText(Formats.formatAmount(balance));
        Formats.styleNegativeAmount(currentBalanceLabel, balance);
    }

    private void updateSelectedRowBalanceLabel(TransactionRow row) {
        if (row == null) {
            selectedRowBalanceLabel.setText("-");
            // The style class is removed directly here because styleNegativeAmount is not called
            // on this path.
            selectedRowBalanceLabel.getStyleClass().remove("negative-amount");
            return;
        }
        selectedRowBalanceLabel.setText(Formats.formatAmount(row.balance));
        Formats.styleNegativeAmount(selectedRowBalanceLabel, row.balance);
    }

    private String describeCategoryOrTransfer(AccountTransaction transaction, Map<Integer, Category> categoriesById, Map<Integer, Account> accountsById) {
        if (transaction.getType() == TransactionType.TRANSFER) {
            Account other = transaction.getTransferAccountId() == null ? null : accountsById.get(transaction.getTransferAccountId());
            String otherName = other == null ? "" : other.getName();
            // trim drops the trailing space when the other account is unknown, giving "Transfer
            // to" or "Transfer from".
            return transaction.isTransferIn() ? ("Transfer from " + otherName).trim() : ("Transfer to " + otherName).trim();
        }
        if (transaction.getCategoryId() == null) return "";
        Category category = categoriesById.get(transaction.getCategoryId());
        // Only the category's own name is shown here, without the parent that the dropdown adds.
        return category == null ? "" : category.getName();
    }

    private String describeInvoiceOrBill(AccountTransaction transaction, Map<Integer, String> invoiceNumbersById, Map<Integer, String> billReferencesById) {
        // An invoice id takes precedence, so a transaction with both an invoice and a bill id
        // shows only the invoice number.
        if (transaction.getInvoiceId() != null) {
            return invoiceNumbersById.getOrDefault(transaction.getInvoiceId(), "");
        }
        if (transaction.getBillId() != null) {
            String reference = billReferencesById.get(transaction.getBillId());
            return reference == null ? "" : reference;
        }
        return "";
    }

    private void onSelectionChanged() {
        List<TransactionRow> selectedRows = transactionTable.getSelectionModel().getSelectedItems();
        // The reconcile buttons work on any non-empty selection, including several rows.
        reconcileSelectedButton.setDisable(selectedRows.isEmpty());
        unreconcileSelectedButton.setDisable(selectedRows.isEmpty());
        // Only populate the add/edit form for a single selection; multi-select is reconcile-only.
        onRowSelected(selectedRows.size() == 1 ? selectedRows.get(0) : null);
    }

    private void setReconciledForSelection(boolean reconciled) {
        // Each row is written to the database one at a time, then updated in memory. A single
        // refresh then redraws the icons.
        for (TransactionRow row : transactionTable.getSelectionModel().getSelectedItems()) {
            AccountTransactionDAO.setReconciled(row.transaction.getId(), reconciled);
            row.transaction.setReconciled(reconciled);
        }
        transactionTable.refresh();
        // With one row selected the form shows it, so its check box follows.
        reconciledCheckBox.setSelected(reconciled);
    }

    @FXML
    private void handleReconcileSelected() {
        setReconciledForSelection(true);
    }

    @FXML
    private void handleUnreconcileSelected() {
        setReconciledForSelection(false);
    }

    private void onRowSelected(TransactionRow row) {
        // Any selection change ends a pending create.
        pendingCreate = false;
        if (row == null) {
            editButton.setDisable(true);
            saveButton.setDisable(true);
            setFormFieldsDisabled(true);
            updateSelectedRowBalanceLabel(null);
            return;
        }
        updateSelectedRowBalanceLabel(row);
        AccountTransaction transaction = row.transaction;
        // The type is set before the categories are rebuilt, and the categories before the
        // category is selected. Selecting a category then refreshes the payee list through its
        // listener, before the payee step below.
        setSelectedType(transaction.getType());
        refreshCategoryOptions();
        if (transaction.getType() == TransactionType.TRANSFER) {
            selectById(transferAccountComboBox, transaction.getTransferAccountId(), Account.class);
        } else {
            selectById(categoryComboBox, transaction.getCategoryId(), Category.class);
        }
        // The transaction's own payee is offered even when it is not associated with the category,
        // so that saving an edit keeps it.
        PayeeDAO.findAll().stream()
                .filter(p -> transaction.getPayeeId() != null && p.getId() == transaction.getPayeeId()
                        && !payeeComboBox.getItems().contains(p))
                .findFirst().ifPresent(payeeComboBox.getItems()::add);
        // Matched by id. When the payee is neither in the list nor added above, the dropdown is
        // cleared.
        selectById(payeeComboBox, transaction.getPayeeId(), Payee.class);
        datePicker.setValue(transaction.getDate());
        amountField.setText(Formats.formatAmountForEditing(transaction.getAmount()));
        reconciledCheckBox.setSelected(transaction.isReconciled());
        notesField.setText(transaction.getNotes());

        // Add stays available from a read-only row, and Save stays off until Edit is pressed.
        addButton.setDisable(false);
        // Transactions linked to an invoice or bill can't be edited here.
        boolean linkedToInvoiceOrBill = isLinkedToInvoiceOrBill(transaction);
        editButton.setDisable(linkedToInvoiceOrBill);
        saveButton.setDisable(true);
        setFormFieldsDisabled(true);
    }

    private boolean isLinkedToInvoiceOrBill(AccountTransaction transaction) {
        // The same check decides whether Edit, the Edit handler and Delete are allowed.
        return transaction.getInvoiceId() != null || transaction.getBillId() != null;
    }

    /**
     * Items are matched by id, not by equals, because the lists hold objects loaded separately.
     * The class argument picks the cast, and any type other than Category or Account is treated as
     * Payee.
     */
    private <T> void selectById(ComboBox<T> comboBox, Integer id, Class<T> type) {
        if (id == null) {
            comboBox.setValue(null);
            return;
        }
        for (T item : comboBox.getItems()) {
            int itemId;
            if (type == Category.class) itemId = ((Category) item).getId();
            else if (type == Account.class) itemId = ((Account) item).getId();
            else itemId = ((Payee) item).getId();
            // id has already been checked for null above, so unboxing it here cannot fail.
            if (itemId == id) {
                comboBox.setValue(item);
                return;
            }
        }
        comboBox.setValue(null);
    }

    @FXML
    private void handleAdd() {
        Account selectedAccount = accountComboBox.getValue();
        if (selectedAccount == null) return;
        // Clearing the selection calls onRowSelected(null), which locks the form. That is why
        // pendingCreate and the unlocked state are set after it.
        transactionTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        // The table is disabled while editing so that the selection, which an update depends on,
        // cannot change before Save.
        transactionTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        reconcileSelectedButton.setDisable(true);
        unreconcileSelectedButton.setDisable(true);
    }

    @FXML
    private void handleEdit() {
        TransactionRow selected = transactionTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        if (isLinkedToInvoiceOrBill(selected.transaction)) {
            showAlert("Cannot edit transaction", "This transaction was recorded as a payment against an Invoice or Bill and can't be edited here - edit it from Invoices/Bills, or void/adjust the invoice or bill itself.");
            return;
        }
        setFormFieldsDisabled(false);
        transactionTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        reconcileSelectedButton.setDisable(true);
        unreconcileSelectedButton.setDisable(true);
    }

    @FXML
    private void handleSave() {
        Account account = accountComboBox.getValue();
        TransactionType type = getSelectedType();
        Category category = type == TransactionType.TRANSFER ? null : categoryComboBox.getValue();
        Account transferAccount = type == TransactionType.TRANSFER ? transferAccountComboBox.getValue() : null;
        Payee payee = payeeComboBox.getValue();
        LocalDate date = datePicker.getValue();
        Double amount = parseAmount();

        // Every missing field is collected before showing a single alert. For example, no date and
        // an unparsable amount give "Please fill in: Date, Amount". Payee, reconciled and notes
        // are optional.
        List<String> missing = new ArrayList<>();
        if (account == null) missing.add("Account");
        if (type == null) missing.add("Type");
        else if (type == TransactionType.TRANSFER) {
            if (transferAccount == null) missing.add("Transfer To Account");
        } else if (category == null) missing.add("Category");
        if (date == null) missing.add("Date");
        if (amount == null) missing.add("Amount");
        if (!missing.isEmpty()) {
            showAlert("Cannot save transaction", "Please fill in: " + String.join(", ", missing));
            return;
        }

        // These defaults are updated before the plan-limit check, so a blocked create still
        // changes what the next form starts with.
        lastUsedDate = date;
        lastUsedType = type;
        if (category != null) lastUsedCategoryId = category.getId();

        Integer categoryId = category == null ? null : category.getId();
        Integer transferAccountId = transferAccount == null ? null : transferAccount.getId();
        Integer payeeId = payee == null ? null : payee.getId();
        boolean reconciled = reconciledCheckBox.isSelected();
        String notes = notesField.getText();
        // Blank notes are stored as null and others are trimmed.
        String notesValue = (notes == null || notes.isBlank()) ? null : notes.trim();

        int selectedTransactionId;
        if (pendingCreate) {
            // The limit applies only to new transactions. When blocked, the form stays in add mode
            // with the table disabled until Save succeeds or Clear is pressed.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.TRANSACTIONS, AccountTransactionDAO.count())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.TRANSACTIONS)
                                + " transactions. Upgrade to Premium for unlimited transactions.");
                return;
            }
            AccountTransaction created = AccountTransactionDAO.create(account.getId(), type, categoryId, transferAccountId, payeeId, date, amount, reconciled, notesValue);
            pendingCreate = false;
            selectedTransactionId = created.getId();
        } else {
            TransactionRow selected = transactionTable.getSelectionModel().getSelectedItem();
            if (selected == null) return;
            AccountTransaction transaction = selected.transaction;
            // The update uses the object held by the selected row, which refreshTransactions
            // replaces just afterwards.
            AccountTransactionDAO.update(transaction, type, categoryId, transferAccountId, payeeId, date, amount, reconciled, notesValue);
            selectedTransactionId = transaction.getId();
        }

        // refreshTransactions rebuilds every TransactionRow, so the saved transaction is
        // reselected by id. Selecting it runs onRowSelected, which puts the form back to
        // read-only. If the date filter or search hides the row, nothing is selected and the form
        // is cleared.
        refreshTransactions();
        selectTransactionById(selectedTransactionId);
        if (transactionTable.getSelectionModel().isEmpty()) {
            handleClear();
        }
        // Re-enabled last, after the reselect, so the row selection is settled before the table
        // takes input again.
        transactionTable.setDisable(false);
    }

    private void selectTransactionById(int transactionId) {
        // A linear scan of the freshly built rows. When nothing matches, the selection stays
        // empty.
        for (TransactionRow row : transactionRows) {
            if (row.transaction.getId() == transactionId) {
                transactionTable.getSelectionModel().select(row);
                transactionTable.scrollTo(row);
                return;
            }
        }
    }

    @FXML
    private void handleHelp() {
        com.zalrilin.pocketfuzz.util.HelpContent.show("Budget");
    }

    @FXML
    private void handleClearDateFilter() {
        // Each of the three changes fires its own listener, so this can cause up to three
        // refreshes and clears.
        startDateFilterPicker.setValue(null);
        endDateFilterPicker.setValue(null);
        searchField.clear();
    }

    @FXML
    private void handleClear() {
        pendingCreate = false;
        // Clearing an existing selection also calls onRowSelected(null) through the selection
        // listener.
        transactionTable.getSelectionModel().clearSelection();
        resetForm();
        boolean accountSelected = accountComboBox.getValue() != null;
        transactionTable.setDisable(false);
        // Add is enabled only when an account is chosen, since handleAdd needs one.
        addButton.setDisable(!accountSelected);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        setFormFieldsDisabled(true);
    }

    private void resetForm() {
        // Type, then category list, then last category, in that order. When the type is a transfer
        // the list is empty and no category is selected. Selecting a category also refreshes the
        // payee list through its listener.
        setSelectedType(lastUsedType);
        refreshCategoryOptions();
        selectById(categoryComboBox, lastUsedCategoryId, Category.class);
        transferAccountComboBox.setValue(null);
        payeeComboBox.setValue(null);
        datePicker.setValue(lastUsedDate != null ? lastUsedDate : LocalDate.now());
        amountField.clear();
        reconciledCheckBox.setSelected(false);
        notesField.clear();
    }

    private Double parseAmount() {
        // A null result is what handleSave treats as a missing amount.
        return Formats.parseAmount(amountField.getText());
    }

    private void showAlert(String title, String message) {
        // A blocking warning used for every validation and plan-limit message on this screen.
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /**
     * A per-refresh snapshot of display text and running balance. The transaction inside it is the
     * mutable one, and reconcile toggles change it in place without rebuilding the row.
     */
    private static class TransactionRow {
        final AccountTransaction transaction;
        final String categoryText;
        final String payeeText;
        final String invoiceBillText;
        /**
         * The account's running balance after this transaction, counting every earlier transaction
         * whether or not it is shown.
         */
        final double balance;

        TransactionRow(AccountTransaction transaction, String categoryText, String payeeText, String invoiceBillText, double balance) {
            this.transaction = transaction;
            this.categoryText = categoryText;
            this.payeeText = payeeText;
            this.invoiceBillText = invoiceBillText;
            this.balance = balance;
        }
    }
}
