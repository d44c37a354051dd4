package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;
import com.zalrilin.pocketfuzz.util.ThemeManager;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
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
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class BudgetController implements Initializable {

    @FXML
    private VBox root;
    @FXML
    private ComboBox<Account> accountComboBox;
    @FXML
    private Label currentBalanceCaptionLabel;
    @FXML
    private Label currentBalanceLabel;
    @FXML
    private Label selectedRowBalanceLabel;
    @FXML
    private DatePicker startDateFilterPicker;
    @FXML
    private DatePicker endDateFilterPicker;
    @FXML
    private Button clearDateFilterButton;
    @FXML
    private TextField searchField;
    @FXML
    private TableView<TransactionRow> transactionTable;
    @FXML
    private TableColumn<TransactionRow, String> dateColumn;
    @FXML
    private TableColumn<TransactionRow, Boolean> typeColumn;
    @FXML
    private TableColumn<TransactionRow, String> categoryColumn;
    @FXML
    private TableColumn<TransactionRow, String> payeeColumn;
    @FXML
    private TableColumn<TransactionRow, String> amountColumn;
    @FXML
    private TableColumn<TransactionRow, Boolean> reconciledColumn;
    @FXML
    private TableColumn<TransactionRow, String> balanceColumn;
    @FXML
    private TableColumn<TransactionRow, Void> actionsColumn;
    @FXML
    private RadioButton incomeRadioButton;
    @FXML
    private RadioButton expenseRadioButton;
    @FXML
    private RadioButton transferRadioButton;
    @FXML
    private ToggleGroup typeToggleGroup;
    @FXML
    private HBox categoryLabel;
    @FXML
    private ComboBox<Category> categoryComboBox;
    @FXML
    private HBox transferAccountLabel;
    @FXML
    private ComboBox<Account> transferAccountComboBox;
    @FXML
    private ComboBox<Payee> payeeComboBox;
    @FXML
    private Button addPayeeButton;
    @FXML
    private Button associatePayeeButton;
    @FXML
    private DatePicker datePicker;
    @FXML
    private TextField amountField;
    @FXML
    private CheckBox reconciledCheckBox;
    @FXML
    private TextArea notesField;
    @FXML
    private Button addButton;
    @FXML
    private Button editButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button reconcileSelectedButton;
    @FXML
    private Button unreconcileSelectedButton;

    private final ObservableList<TransactionRow> transactionRows = FXCollections.observableArrayList();
    /**
     * True only between Add and a successful Save, a Clear, or a row selection.
     */
    private boolean pendingCreate;
    /**
     * True while {@link #syncAccountSelectionFromGlobal} programmatically
     * changes {@link #accountComboBox}'s value, so the combo box listener
     * does not push that change back into the global model.
     */
    private boolean syncingAccountFromGlobal;
    private LocalDate lastUsedDate;
    private Integer lastUsedCategoryId;
    private TransactionType lastUsedType = TransactionType.EXPENSE;
    private Map<Integer, Category> categoriesById = new HashMap<>();

    /**
     * Holds a transaction row ready for display, along with the pre-built category and payee labels
     * and the running balance after this transaction.
     */
    private static class TransactionRow {
        final AccountTransaction transaction;
        final String categoryText;
        final String payeeText;
        /**
         * This is the running balance after this transaction, including rows hidden by the date
         * range or search filters.
         */
        final double balance;

        TransactionRow(AccountTransaction transaction, String categoryText, String payeeText, double balance) {
            this.transaction = transaction;
            this.categoryText = categoryText;
            this.payeeText = payeeText;
            this.balance = balance;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The schemas are created before any DAO query below reads the tables.
        AccountTransactionDAO.initSchema();
        AppSettingDAO.initSchema();

        accountComboBox.setItems(AccountDAO.findAll());
        transactionTable.setItems(transactionRows);
        setupPayeeComboBox();
        setupCategoryComboBox();
        setupTableColumns();

        // Order matters here. The transfer list drops the newly selected account before
        // transactions reload, and the form is cleared last so it never shows a row from the
        // previous account.
        accountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
            // Only publish user-driven account changes — see syncAccountSelectionFromGlobal.
            if (!syncingAccountFromGlobal) {
                Model.getInstance().setSelectedAccount(newV);
            }
            refreshTransferAccountOptions();
            refreshTransactions();
            handleClear();
        });
        // Keep the combo box in sync with the global selected account.
        Model.getInstance().selectedAccountProperty().addListener((obs, oldV, newV) ->
                syncAccountSelectionFromGlobal(newV == null ? null : newV.getId()));
        typeToggleGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> refreshCategoryOptions());
        // Keep the payee list scoped to the currently-selected category (show only payees associated with it).
        categoryComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> refreshPayeeOptions());

        // Multi-select: any number of rows can be selected; editing only kicks in when exactly one is selected
        transactionTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        transactionTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TransactionRow>) change ->
                onSelectionChanged());

        startDateFilterPicker.setConverter(Formats.dateConverter());
        endDateFilterPicker.setConverter(Formats.dateConverter());
        // A filter change can remove the selected row, so the form is cleared along with the
        // reload.
        startDateFilterPicker.valueProperty().addListener((obs, oldV, newV) -> {
            refreshTransactions();
            handleClear();
        });
        endDateFilterPicker.valueProperty().addListener((obs, oldV, newV) -> {
            refreshTransactions();
            handleClear();
        });
        searchField.textProperty().addListener((obs, oldV, newV) -> {
            refreshTransactions();
            handleClear();
        });

        datePicker.setConverter(Formats.dateConverter());
        amountField.setTextFormatter(Formats.amountInputFormatter());

        // Right-align the amount field and the balance labels.
        amountField.setAlignment(Pos.CENTER_RIGHT);
        currentBalanceLabel.setAlignment(Pos.CENTER_RIGHT);
        selectedRowBalanceLabel.setAlignment(Pos.CENTER_RIGHT);

        refreshPayeeOptions();

        // Restore user's last-selected type, and default date to today
        setSelectedType(lastUsedType);
        datePicker.setValue(LocalDate.now());
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        reconcileSelectedButton.setDisable(true);
        unreconcileSelectedButton.setDisable(true);
        // All form fields start non-editable until Add or Edit is pressed.
        setFormFieldsDisabled(true);

        // If an account is already selected in the global model, reflect it in this
        // screen's account combo box.
        Account globalAccount = Model.getInstance().getSelectedAccount();
        if (globalAccount != null) {
            // This fires the account combo box listener with publishing suppressed, which still
            // loads the transfer list, the transactions and a cleared form.
            syncAccountSelectionFromGlobal(globalAccount.getId());
        }

        // Refresh data whenever the view is (re)attached, as account/category/payee data can change in other
        // screens. Also reset the form so it starts fresh on each visit.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                accountComboBox.setItems(AccountDAO.findAll());
                // Re-apply the globally-selected account, since the combo box items were just reloaded.
                Account currentGlobalAccount = Model.getInstance().getSelectedAccount();
                if (currentGlobalAccount != null) {
                    syncAccountSelectionFromGlobal(currentGlobalAccount.getId());
                }
                refreshTransferAccountOptions();
                refreshPayeeOptions();
                refreshTransactions();
            }
        });
    }

    /**
     * Sets this screen's own {@link #accountComboBox} selection to the account with
     * the given id without pushing that selection back into
     * {@link Model#setSelectedAccount}. Used when the selection is being driven
     * by the global model.
     */
    private void syncAccountSelectionFromGlobal(Integer accountId) {
        // The flag is reset in finally so that an exception cannot leave later user-driven
        // selections unpublished.
        syncingAccountFromGlobal = true;
        try {
            selectById(accountComboBox, accountId, Account.class);
        } finally {
            syncingAccountFromGlobal = false;
        }
    }

    private void setupPayeeComboBox() {
        // Show just the payee name; the value stays the Payee object.
        StringConverter<Payee> converter = new StringConverter<>() {
            @Override
            public String toString(Payee payee) {
                return payee == null ? "(No payee)" : payee.getName();
            }

            @Override
            public Payee fromString(String string) {
                return null;
            }
        };

        payeeComboBox.setConverter(converter);
        payeeComboBox.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Payee payee, boolean empty) {
                super.updateItem(payee, empty);
                // An empty cell shows nothing; a real null entry shows "(No payee)".
                setText(empty ? null : (payee == null ? "(No payee)" : payee.getName()));
            }
        });
    }

    private void setupTableColumns() {
        // Double-clicking a row jumps straight to editing; the reconciled icon consumes its own clicks.
        transactionTable.setRowFactory(tableView -> {
            TableRow<TransactionRow> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Double-clicking below the last row, on an empty row, does nothing.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    handleEdit();
                }
            });
            return row;
        });

        dateColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatDate(data.getValue().transaction.getDate())));
        // A zero amount counts as incoming and gets the down arrow.
        typeColumn.setCellValueFactory(data ->
                new SimpleObjectProperty<>(data.getValue().transaction.getSignedAmount() >= 0));
        typeColumn.setCellFactory(column -> new TableCell<>() {
            // Reused on every update of this cell; only the icon and color change.
            private final FontAwesomeIconView icon = new FontAwesomeIconView();

            {
                // Position in the center
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Boolean incoming, boolean empty) {
                super.updateItem(incoming, empty);
                if (empty || incoming == null) {
                    setGraphic(null);
                } else {
                    // ARROW_CIRCLE_DOWN: Money In; ARROW_CIRCLE_UP: Money Out
                    icon.setIcon(incoming ? FontAwesomeIcon.ARROW_CIRCLE_DOWN : FontAwesomeIcon.ARROW_CIRCLE_UP);
                    icon.setFill(incoming ? Color.web("#2E7D32") : Color.web("#C0392B"));
                    setGraphic(icon);
                }
            }
        });
        categoryColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().categoryText));
        payeeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().payeeText));
        amountColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().transaction.getSignedAmount())));
        amountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        reconciledColumn.setCellValueFactory(data ->
                new SimpleObjectProperty<>(data.getValue().transaction.isReconciled()));
        reconciledColumn.setCellFactory(column -> new TableCell<>() {
            private final FontAwesomeIconView icon = new FontAwesomeIconView();

            {
                // Position in the center
                setAlignment(Pos.CENTER);
                icon.setCursor(Cursor.HAND);
                // Consuming the click keeps it from also going to TableRow.
                icon.setOnMouseClicked(event -> {
                    // getTableRow() can be null while the cell is not attached to a row.
                    TransactionRow row = getTableRow() == null ? null : getTableRow().getItem();
                    if (row != null) {
                        toggleReconciled(row);
                        // Prevent the row double-click handler from opening the edit form.
                        event.consume();
                    }
                });
                Tooltip.install(icon, new Tooltip("Click to toggle reconciled"));
            }

            @Override
            protected void updateItem(Boolean reconciled, boolean empty) {
                super.updateItem(reconciled, empty);
                if (empty || reconciled == null) {
                    setGraphic(null);
                } else {
                    icon.setIcon(reconciled ? FontAwesomeIcon.CHECK_CIRCLE : FontAwesomeIcon.CIRCLE_THIN);
                    icon.setFill(reconciled ? Color.web("#2E7D32") : Color.web("#B0B0B0"));
                    setGraphic(icon);
                }
            }
        });
        balanceColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().balance)));
        balanceColumn.setCellFactory(column -> new TableCell<>() {
            {
                // Right-align balances
                setAlignment(Pos.CENTER_RIGHT);
            }

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Table cells are recycled across rows, so remove the negative style first; the row
                // may no longer be negative once scrolled.
                getStyleClass().remove("negative-amount");
                if (empty || value == null) {
                    setText(null);
                } else {
                    setText(value);
                    TransactionRow row = getTableRow() == null ? null : getTableRow().getItem();
                    // The negative style is based on the numeric balance, not the formatted text.
                    if (row != null && row.balance < 0) {
                        getStyleClass().add("negative-amount");
                    }
                }
            }
        });
        actionsColumn.setCellFactory(column -> new TableCell<>() {
            private final MenuItem reconcileItem = new MenuItem();
            private final MenuItem createRecurringItem = new MenuItem("Create Recurring Entry");
            private final MenuItem deleteItem = new MenuItem("Delete");
            private final MenuButton menuButton = new MenuButton("", new FontAwesomeIconView(FontAwesomeIcon.ELLIPSIS_V));

            {
                menuButton.setTooltip(new Tooltip("More actions"));
                menuButton.getItems().addAll(reconcileItem, createRecurringItem, deleteItem);
                reconcileItem.setOnAction(event -> {
                    TransactionRow row = getTableRow().getItem();
                    if (row != null) {
                        toggleReconciled(row);
                    }
                });
                createRecurringItem.setOnAction(event -> {
                    TransactionRow row = getTableRow().getItem();
                    if (row != null) {
                        createRecurringFromTransaction(row);
                    }
                });
                deleteItem.setOnAction(event -> {
                    TransactionRow row = getTableRow().getItem();
                    if (row != null) {
                        deleteTransaction(row);
                    }
                });
            }

            @Override
            protected void updateItem(Void value, boolean empty) {
                super.updateItem(value, empty);
                // This column has no value, so the menu is shown only when the row holds a
                // transaction.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    TransactionRow row = getTableRow().getItem();
                    // The label is recomputed on every update, so the refresh after a toggle
                    // switches between Reconcile and Un-reconcile.
                    reconcileItem.setText(row.transaction.isReconciled() ? "Un-reconcile" : "Reconcile");
                    setGraphic(menuButton);
                }

            }
        });
    }

    private void toggleReconciled(TransactionRow row) {
        boolean reconciled = !row.transaction.isReconciled();
        AccountTransactionDAO.setReconciled(row.transaction.getId(), reconciled);
        // Update the cached transaction so the row's icon reflects the change without a full refresh.
        row.transaction.setReconciled(reconciled);
        // refresh() reruns updateItem, so the reconciled icon and the menu label update. Balances
        // are untouched because reconciling does not change amounts.
        transactionTable.refresh();
        // The form shows the selected row, so its check box follows that row.
        if (row == transactionTable.getSelectionModel().getSelectedItem()) {
            reconciledCheckBox.setSelected(reconciled);
        }
    }

    /**
     * Deletes the given transaction, then reloads the table and resets the form.
     */
    private void deleteTransaction(TransactionRow row) {
        // Reloading after a delete recomputes every later row's running balance.
        AccountTransactionDAO.delete(row.transaction);
        refreshTransactions();
        handleClear();
    }

    /**
     * Prompts for recurrence details (frequency, start date, and either an end date or a number of
     * transactions) and creates a recurring entry pre-populated from the given
     * transaction. The new recurring entry will not include the transaction's reconciled state.
     */
    private void createRecurringFromTransaction(TransactionRow row) {
        Account account = accountComboBox.getValue();
        if (account == null) {
            return;
        }
        AccountTransaction transaction = row.transaction;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create Recurring Entry");
        dialog.setHeaderText("Create a recurring entry from this transaction");
        ButtonType createButtonType = new ButtonType("Create", ButtonType.OK.getButtonData());
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        // Frequency defaults to monthly and auto-populates the start date with the next period after the
        // transaction date. Changing the frequency re-populates the start date to match.
        ComboBox<RecurringFrequency> frequencyComboBox = new ComboBox<>(FXCollections.observableArrayList(RecurringFrequency.values()));
        frequencyComboBox.setValue(RecurringFrequency.MONTHLY);
        // With the default monthly frequency, the first occurrence starts one period after the
        // source transaction rather than on its date.
        DatePicker startDatePicker = new DatePicker(frequencyComboBox.getValue().next(transaction.getDate()));
        startDatePicker.setConverter(Formats.dateConverter());
        // Changing the frequency overwrites any start date the user picked by hand.
        frequencyComboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null) {
                startDatePicker.setValue(newValue.next(transaction.getDate()));
            }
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
        // Closing the dialog without pressing Create also lands here and creates nothing.
        if (result.isEmpty() || result.get() != createButtonType) {
            return;
        }

        RecurringFrequency frequency = frequencyComboBox.getValue();
        LocalDate startDate = startDatePicker.getValue();
        LocalDate endDate = endDatePicker.getValue();
        String numberOfTransactionsText = numberOfTransactionsField.getText();
        // Blank means no count was given. The text is trimmed, so " 12 " parses. "0", "-3", "abc"
        // and values beyond the int range are all rejected.
        boolean numberOfTransactionsBlank = numberOfTransactionsText == null || numberOfTransactionsText.isBlank();
        Integer numberOfTransactions = null;
        boolean numberOfTransactionsInvalid = false;
        if (!numberOfTransactionsBlank) {
            try {
                numberOfTransactions = Integer.parseInt(numberOfTransactionsText.trim());
                if (numberOfTransactions <= 0) {
                    numberOfTransactionsInvalid = true;
                }
            } catch (NumberFormatException e) {
                numberOfTransactionsInvalid = true;
            }
        }

        List<String> missing = new ArrayList<>();
        if (frequency == null) {
            missing.add("Frequency");
        }
        if (startDate == null) {
            missing.add("Start Date");
        }
        // An invalid count is reported even when an end date is set. When both an end date and a
        // count are given, both are passed on.
        if (numberOfTransactionsInvalid) {
            missing.add("Number of Transactions (must be a positive whole number)");
        } else if (endDate == null && numberOfTransactionsBlank) {
            missing.add("End Date or Number of Transactions");
        }
        if (!missing.isEmpty()) {
            showAlert("Cannot create recurring entry", "Please fill in: " + String.join(", ", missing));
            return;
        }

        // The limit is checked only after the input is valid, against the recurring count at this
        // moment.
        if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.RECURRING, RecurringDAO.count())) {
            showAlert("Free plan limit reached", "You've reached the Free plan limit of "
                    + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.RECURRING)
                    + " recurring entries. Upgrade to Premium for unlimited recurring entries.");
            return;
        }

        // The type, category, transfer account, payee, amount and notes are copied. The
        // transaction's date and reconciled state are not; the start date chosen in the dialog is
        // used instead. An incoming transfer runs from its source account into this one.
        boolean incoming = transaction.isTransferIn();
        RecurringDAO.create(incoming ? transaction.getTransferAccountId() : account.getId(),
                transaction.getType(), transaction.getCategoryId(),
                incoming ? account.getId() : transaction.getTransferAccountId(), transaction.getPayeeId(), transaction.getAmount(),
                frequency, startDate, endDate, numberOfTransactions, transaction.getNotes());
        Alert confirmation = new Alert(Alert.AlertType.INFORMATION, "Recurring entry created.");
        confirmation.setTitle("Recurring entry created");
        confirmation.setHeaderText("Recurring entry created");
        confirmation.showAndWait();
    }

    /**
     * Enables or disables every editable field in the form (editing form fields are disabled unless
     * the user has explicitly asked to edit or add a transaction).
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

    /**
     * Prompts for a new payee name, creates it (or reuses an existing payee found by that name)
     * via {@link PayeeDAO}, and selects it in the payee combo box. While an income or expense category
     * is selected, the payee is associated with that category.
     */
    @FXML
    private void handleAddPayee() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Payee");
        dialog.setHeaderText("Add a new payee");
        dialog.setContentText("Name:");

        Optional<String> result = dialog.showAndWait();
        if (result.isEmpty() || result.get().isBlank()) {
            return;
        }

        // An existing payee with this name is reused without counting against the payee limit.
        // Only a new payee is checked.
        var payee = PayeeDAO.findByName(result.get());
        if (payee == null) {
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert("Free plan limit reached", "You've reached the Free plan limit of "
                        + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES)
                        + " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            payee = PayeeDAO.create(result.get().trim());
        }

        Category category = categoryComboBox.getValue();
        // Transfers have no category, so no association is made for them.
        if (getSelectedType() != TransactionType.TRANSFER && category != null) {
            // The payee is associated with the currently-selected category.
            CategoryDAO.associatePayee(category.getId(), payee.getId());
        }

        // The list is refreshed before selecting because a new payee, or a newly associated one
        // under a category filter, is not in the current items yet.
        refreshPayeeOptions();
        selectById(payeeComboBox, payee.getId(), Payee.class);
    }

    /**
     * Prompts the user to pick an existing payee from a list of payees that are not already associated
     * with the selected category, associates the chosen payee to that category, and selects it in the
     * payee combo box.
     */
    @FXML
    private void handleAssociateExistingPayee() {
        Category category = categoryComboBox.getValue();
        if (getSelectedType() == TransactionType.TRANSFER || category == null) {
            showAlert("Cannot associate payee", "Select a category first.");
            return;
        }

        // Only offer payees that aren't associated with the selected category yet
        Set<Integer> alreadyAssociatedIds = CategoryDAO.findPayeeIds(category.getId());
        List<Payee> candidates = new ArrayList<>();
        for (Payee payee : PayeeDAO.findAll()) {
            if (!alreadyAssociatedIds.contains(payee.getId())) {
                candidates.add(payee);
            }
        }
        if (candidates.isEmpty()) {
            showAlert("Cannot associate payee", "Every existing payee is already associated with this category.");
            return;
        }

        // The first candidate is preselected, so pressing OK without choosing associates that
        // payee.
        ChoiceDialog<Payee> dialog = new ChoiceDialog<>(candidates.get(0), candidates);
        dialog.setTitle("Associate Existing Payee");
        dialog.setHeaderText("Associate an existing payee with " + category.getName());
        dialog.setContentText("Payee:");

        Optional<Payee> result = dialog.showAndWait();
        if (result.isEmpty()) {
            return;
        }

        Payee payee = result.get();
        CategoryDAO.associatePayee(category.getId(), payee.getId());
        refreshPayeeOptions();
        selectById(payeeComboBox, payee.getId(), Payee.class);
    }

    /**
     * Opens the calculator as a modal popup dialog, pre-populated with the current value of the
     * amount field. When the calculator hands back a value, it is written into the amount field.
     */
    @FXML
    private void handleOpenCalculator() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/Fxml/Views/Calculator.fxml"));
            Parent calculatorRoot = loader.load();
            CalculatorController calculatorController = loader.getController();
            calculatorController.setInitialValue(parseAmount());
            calculatorController.setOnUseValue(value ->
                    amountField.setText(Formats.formatAmountForEditing(value)));

            Scene calculatorScene = new Scene(calculatorRoot);
            ThemeManager.register(calculatorScene);
            Stage popup = new Stage();
            popup.setTitle("Calculator");
            popup.setResizable(false);
            // WINDOW_MODAL blocks only the window that owns the amount field while the calculator
            // is open.
            popup.initOwner(amountField.getScene().getWindow());
            popup.initModality(Modality.WINDOW_MODAL);
            popup.setScene(calculatorScene);
            popup.showAndWait();
        } catch (IOException e) {
            showAlert("Cannot open calculator", "Failed to open the calculator: " + e.getMessage());
        }
    }

    /**
     * Re-populates the payee combo box while trying to keep the selection. When a non-transfer
     * category is selected, only payees associated with that category are shown;
     * with no category selected, every payee in the database is shown.
     */
    private void refreshPayeeOptions() {
        // For a transfer, the category is ignored and every payee is offered.
        Category category = getSelectedType() == TransactionType.TRANSFER ? null : categoryComboBox.getValue();
        ObservableList<Payee> options;
        if (category == null) {
            options = PayeeDAO.findAll();
        } else {
            Set<Integer> payeeIds = CategoryDAO.findPayeeIds(category.getId());
            options = FXCollections.observableArrayList();
            for (Payee payee : PayeeDAO.findAll()) {
                if (payeeIds.contains(payee.getId())) {
                    options.add(payee);
                }
            }
        }
        // Remember the previous selection id
        Integer currentId = payeeComboBox.getValue() == null ? null : payeeComboBox.getValue().getId();
        payeeComboBox.setItems(options);
        // Restore the previous selection
        selectById(payeeComboBox, currentId, Payee.class);
    }

    /**
     * Rebuild the "Transfer To Account" list from the full accounts list, removing the current account.
     */
    private void refreshTransferAccountOptions() {
        Account current = accountComboBox.getValue();
        ObservableList<Account> options = FXCollections.observableArrayList();
        for (Account account : AccountDAO.findAll()) {
            if (current != null && account.getId() == current.getId()) {
                continue;
            }
            options.add(account);
        }
        transferAccountComboBox.setItems(options);
    }

    // Which radio button is selected
    private TransactionType getSelectedType() {
        if (incomeRadioButton.isSelected()) {
            return TransactionType.INCOME;
        }
        if (expenseRadioButton.isSelected()) {
            return TransactionType.EXPENSE;
        }
        if (transferRadioButton.isSelected()) {
            return TransactionType.TRANSFER;
        }
        // Null means no type toggle is selected.
        return null;
    }

    // Select the radio button for the given transaction type
    private void setSelectedType(TransactionType type) {
        if (type == null) {
            // Passing null deselects every type toggle.
            typeToggleGroup.selectToggle(null);
            return;
        }
        switch (type) {
            case INCOME: incomeRadioButton.setSelected(true); break;
            case EXPENSE: expenseRadioButton.setSelected(true); break;
            case TRANSFER: transferRadioButton.setSelected(true); break;
            default: break;
        }
    }

    /**
     * On a Transfer the category label and combo box are hidden and the Transfer To Account pair is shown.
     * <p>
     * For Income/Expense the Transfer To Account pair is hidden and the leaf category list
     * (categories with no child categories) under the matching root is shown.
     */
    private void refreshCategoryOptions() {
        TransactionType type = getSelectedType();
        // Toggle whether we are dealing with a transfer or not
        boolean isTransfer = type == TransactionType.TRANSFER;

        categoryLabel.setVisible(!isTransfer);
        // setManaged(false) takes hidden controls out of the layout so they leave no gap.
        categoryLabel.setManaged(!isTransfer);
        categoryComboBox.setVisible(!isTransfer);
        categoryComboBox.setManaged(!isTransfer);

        transferAccountLabel.setVisible(isTransfer);
        transferAccountLabel.setManaged(isTransfer);
        transferAccountComboBox.setVisible(isTransfer);
        transferAccountComboBox.setManaged(isTransfer);

        if (isTransfer || type == null) {
            // With no type or a transfer, the category list is emptied so a stale category cannot
            // be picked.
            categoryComboBox.setItems(FXCollections.observableArrayList());
            return;
        }

        String rootName = type == TransactionType.INCOME ? "Income" : "Expense";
        List<Category> all = CategoryDAO.findAll();
        Map<Integer, Category> byId = new HashMap<>();
        for (Category c : all) {
            byId.put(c.getId(), c);
        }
        // The combo box converter reads this field. Until the first non-transfer refresh, it is
        // empty and names show without their parent.
        this.categoriesById = byId;
        List<Category> leafOptions = new ArrayList<>();
        for (Category c : all) {
            // A leaf is a category that no other category names as its parent. A root with no
            // children is therefore a leaf and can appear as an option.
            boolean isLeaf = all.stream().noneMatch(other -> other.getParentId() != null && other.getParentId() == c.getId());
            if (isLeaf && isUnderRoot(c, rootName, byId)) {
                leafOptions.add(c);
            }
        }
        // Options are sorted by parent name, then by name, both case-insensitive. A category
        // without a parent sorts by "" and comes first, so "Food > Groceries" precedes "Housing >
        // Rent".
        leafOptions.sort(Comparator
                .comparing((Category c) -> {
                    Category parent = c.getParentId() == null ? null : byId.get(c.getParentId());
                    return parent == null ? "" : parent.getName();
                }, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
        categoryComboBox.setItems(FXCollections.observableArrayList(leafOptions));
    }

    /** Returns e.g. "Food > Groceries", or just "Groceries" when there is no parent category. */
    private String describeCategoryWithParent(Category category) {
        if (category == null) {
            return "";
        }
        Category parent = category.getParentId() == null ? null : categoriesById.get(category.getParentId());
        return parent == null ? category.getName() : parent.getName() + " > " + category.getName();
    }

    /** Makes the category combo box show category names prefixed with their parent category for context. */
    private void setupCategoryComboBox() {
        StringConverter<Category> converter = new StringConverter<>() {
            @Override
            public String toString(Category category) {
                return describeCategoryWithParent(category);
            }

            @Override
            public Category fromString(String string) {
                return null;
            }
        };
        categoryComboBox.setConverter(converter);
        categoryComboBox.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Category category, boolean empty) {
                super.updateItem(category, empty);
                setText(empty ? null : describeCategoryWithParent(category));
            }
        });
    }

    /** Walks upward to determine if a category is a descendant of (or is) the named root category. */
    private boolean isUnderRoot(Category category, String rootName, Map<Integer, Category> byId) {
        Category current = category;
        // The loop stops at the topmost ancestor it can find. If a parent id is missing from the
        // map, the last category reached is treated as the root.
        while (current.getParentId() != null) {
            Category parent = byId.get(current.getParentId());
            if (parent == null) {
                break;
            }
            current = parent;
        }
        // The comparison with the root name is exact and case-sensitive.
        return current.getName().equals(rootName);
    }

    /**
     * Reloads the transaction list for the currently selected account, resolving the display
     * strings (category/transfer account name and payee name) once per row.
     * A row's balance is
     * <em>opening balance + the signed value of every transaction up to and including this row</em>,
     * regardless of the date range and search filters. The balance label shows the balance as of
     * the end date filter; see {@link #updateBalanceLabel(double)}.
     */
    private void refreshTransactions() {
        Account account = accountComboBox.getValue();
        transactionRows.clear();
        if (account == null) {
            // Reset the balance label to a baseline 0.00
            updateBalanceLabel(0.0);
            return;
        }

        // Map them for quick access for transactions
        Map<Integer, Category> categoriesById = new HashMap<>();
        for (var category : CategoryDAO.findAll()) {
            categoriesById.put(category.getId(), category);
        }
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeesById.put(payee.getId(), payee);
        }
        Map<Integer, Account> accountsById = new HashMap<>();
        for (Account a : AccountDAO.findAll()) {
            accountsById.put(a.getId(), a);
        }

        // *Optional* date range and search text used as filters
        LocalDate startFilter = startDateFilterPicker.getValue();
        LocalDate endFilter = endDateFilterPicker.getValue();
        String searchQuery = searchField.getText();

        // Start with the opening balance; every row (filter or not) advances it
        double runningBalance = account.getOpeningBalance();
        // Starting from the opening balance means an end filter earlier than every transaction
        // shows the opening balance itself.
        double balanceAsOfEndFilter = runningBalance;
        List<TransactionRow> rows = new ArrayList<>();
        for (AccountTransaction transaction : AccountTransactionDAO.findByAccount(account.getId())) {
            // The balance advances before the date and search checks, so hidden rows still count.
            // For example, with an opening balance of 100, +50 on the 5th and -30 on the 10th, and
            // a start filter on the 8th, only the 10th is shown, with a balance of 120.
            runningBalance += transaction.getSignedAmount();
            LocalDate date = transaction.getDate();
            // Balance as of the end of the filter = balance after all rows on/before the filter's end date
            if (endFilter == null || !date.isAfter(endFilter)) {
                // This keeps the balance after the last row, in the order findByAccount returns,
                // whose date is on or before the end filter. With the numbers above and an end
                // filter on the 8th, the label shows 150 and the later -30 is ignored. The search
                // text never affects this value.
                balanceAsOfEndFilter = runningBalance;
            }
            boolean withinRange =
                    (startFilter == null || !date.isBefore(startFilter)) &&
                    (endFilter == null || !date.isAfter(endFilter));
            if (!withinRange) {
                continue;
            }
            String categoryText = describeCategoryOrTransfer(transaction, categoriesById, accountsById);
            Payee payee = transaction.getPayeeId() == null ? null : payeesById.get(transaction.getPayeeId());
            TransactionRow row = new TransactionRow(transaction, categoryText, payee == null ? "" : payee.getName(), runningBalance);
            // Search runs on the built row, so it can match category, payee and balance text. A
            // row excluded by search still advanced the running balance above.
            if (matchesSearch(row, searchQuery)) {
                rows.add(row);
            }
        }
        // setAll replaces the contents in a single change, so the table updates once.
        transactionRows.setAll(rows);
        updateBalanceLabel(balanceAsOfEndFilter);
    }

    /**
     * True if the given row matches the search text. An empty query matches
     * everything. Matching is case-insensitive and done against each field's
     * string representation (date and row balance included).
     */
    private boolean matchesSearch(TransactionRow row, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        AccountTransaction transaction = row.transaction;
        // Fields are joined with spaces, so a query can span adjacent fields. For example,
        // "groceries acme" matches a row whose category ends in Groceries and whose payee starts
        // with Acme.
        String haystack = String.join(" ",
                Formats.formatDate(transaction.getDate()),
                transaction.getType() == null ? "" : transaction.getType().toString(),
                row.categoryText,
                row.payeeText,
                Formats.formatAmount(transaction.getSignedAmount()),
                Formats.formatAmount(row.balance),
                transaction.isReconciled() ? "reconciled" : "unreconciled",
                transaction.getNotes() == null ? "" : transaction.getNotes()
        ).toLowerCase();
        // Only the query is trimmed; the text it is matched against keeps its internal spacing.
        return haystack.contains(query.trim().toLowerCase());
    }

    /**
     * Shows the balance at the end of the active date filter: without an end
     * date this reads {@code Current Balance:}; with one it reads
     * {@code Balance as of <date>:}. Negative values get the negative style.
     */
    private void updateBalanceLabel(double balance) {
        LocalDate endFilter = endDateFilterPicker.getValue();
        currentBalanceCaptionLabel.setText(
                endFilter == null ? "Current Balance:" : "Balance as of " + Formats.formatDate(endFilter) + ":");
        currentBalanceLabel.setText(Formats.formatAmount(balance));
        Formats.styleNegativeAmount(currentBalanceLabel, balance);
    }

    /**
     * Shows the running balance of the given row in the "Selected Row Balance" label.
     * A {@code null} row resets the label to "-".
     */
    private void updateSelectedRowBalanceLabel(TransactionRow row) {
        if (row == null) {
            selectedRowBalanceLabel.setText("-");
            selectedRowBalanceLabel.getStyleClass().remove("negative-amount");
            return;
        }
        selectedRowBalanceLabel.setText(Formats.formatAmount(row.balance));
        Formats.styleNegativeAmount(selectedRowBalanceLabel, row.balance);
    }

    /** Builds the display string for a transaction's category, or its transfer counterpart. */
    private String describeCategoryOrTransfer(AccountTransaction transaction,
                                              Map<Integer, Category> categoriesById,
                                              Map<Integer, Account> accountsById) {
        if (transaction.getType() == TransactionType.TRANSFER) {
            Account other = transaction.getTransferAccountId() == null ? null : accountsById.get(transaction.getTransferAccountId());
            String otherName = other == null ? "" : other.getName();
            // An incoming transfer (this row receives money) is described by its source; an outgoing
            // transfer (this row sent money) is described by its destination.
            return transaction.isTransferIn()
                    ? ("Transfer from " + otherName).trim()
                    : ("Transfer to " + otherName).trim();
        }
        if (transaction.getCategoryId() == null) {
            return "";
        }
        Category category = categoriesById.get(transaction.getCategoryId());
        // The table shows only the category's own name, without the parent prefix the combo box
        // uses.
        return category == null ? "" : category.getName();
    }

    /**
     * Reacts to the selection changing: the "Reconcile"/"Unreconcile" selected
     * buttons apply to any number of selected rows, while editing is
     * delegated to
     * {@link #onRowSelected} and only applies when exactly one row is selected.
     */
    private void onSelectionChanged() {
        List<TransactionRow> selectedRows = transactionTable.getSelectionModel().getSelectedItems();
        reconcileSelectedButton.setDisable(selectedRows.isEmpty());
        unreconcileSelectedButton.setDisable(selectedRows.isEmpty());
        // Zero or two or more selected rows pass null, which disables editing but keeps the bulk
        // reconcile buttons available.
        onRowSelected(selectedRows.size() == 1 ? selectedRows.get(0) : null);
    }

    /** Sets the reconciled state of every selected transaction, persisting each change. */
    private void setReconciledForSelection(boolean reconciled) {
        // Each selected row is persisted with its own call, and the cached transaction is updated
        // so the icons change without a reload.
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

    /**
     * Populate the form with the selected row's values (fields stay disabled until Edit), or disable
     * the form when no single row is selected.
     */
    private void onRowSelected(TransactionRow row) {
        // Selecting a row cancels any pending new entry
        pendingCreate = false;
        if (row == null) {
            // Reset buttons to a resting point
            editButton.setDisable(true);
            saveButton.setDisable(true);
            setFormFieldsDisabled(true);
            updateSelectedRowBalanceLabel(null);
            return;
        }
        updateSelectedRowBalanceLabel(row);
        AccountTransaction transaction = row.transaction;
        setSelectedType(transaction.getType());
        // setSelectedType only fires the toggle listener when the type actually changes, so this
        // explicit call rebuilds the category list even when the type stays the same.
        refreshCategoryOptions();
        if (transaction.getType() == TransactionType.TRANSFER) {
            // The category or transfer account is selected only after its list has been rebuilt,
            // or selectById would find nothing and clear it.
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
        // The payee is selected last because selecting the category above re-scopes the payee list
        // through its listener. Selecting the payee earlier would be undone by that refresh.
        selectById(payeeComboBox, transaction.getPayeeId(), Payee.class);
        datePicker.setValue(transaction.getDate());
        // The form shows getAmount, not the signed amount shown in the table.
        amountField.setText(Formats.formatAmountForEditing(transaction.getAmount()));
        reconciledCheckBox.setSelected(transaction.isReconciled());
        notesField.setText(transaction.getNotes());
        addButton.setDisable(false);
        editButton.setDisable(false);
        saveButton.setDisable(true);
        // The fields are filled but stay locked until Edit is pressed.
        setFormFieldsDisabled(true);
    }

    /**
     * Select the combo box item matching an entity id (null clears the selection).
     */
    private <T> void selectById(ComboBox<T> comboBox, Integer id, Class<T> type) {
        // A null id, or an id with no matching item, leaves the combo box empty. Only Category,
        // Account and Payee are handled; any other type is cast as Payee.
        if (id == null) {
            comboBox.setValue(null);
            return;
        }
        for (T item : comboBox.getItems()) {
            int itemId;
            if (type == Category.class) {
                itemId = ((Category) item).getId();
            } else if (type == Account.class) {
                itemId = ((Account) item).getId();
            } else {
                itemId = ((Payee) item).getId();
            }
            // id is non-null here, so unboxing it for the comparison cannot throw.
            if (itemId == id) {
                comboBox.setValue(item);
                return;
            }
        }

        comboBox.setValue(null);
    }

    /**
     * Prepare the form for a brand-new transaction. The selection is cleared,
     * but pre-populated "Date", "Type" and "Category" values from the previous save allow for quicker entries.
     */
    @FXML
    private void handleAdd() {
        Account account = accountComboBox.getValue();
        if (account == null) {
            return;
        }
        // Clearing the selection fires onSelectionChanged, and onRowSelected(null) resets
        // pendingCreate to false, so pendingCreate must be set after this call and after
        // resetForm, never before.
        transactionTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        // Table is turned off until we commit the new transaction or cancel the transaction (clear)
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
        if (selected == null) {
            return;
        }
        setFormFieldsDisabled(false);
        // Table is turned off until we commit the edited transaction or cancel the transaction (clear)
        transactionTable.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        reconcileSelectedButton.setDisable(true);
        unreconcileSelectedButton.setDisable(true);
    }

    /**
     * Persists the form as a new transaction, or updates the selected transaction with the form,
     * then reselects the saved row.
     */
    @FXML
    private void handleSave() {
        Account account = accountComboBox.getValue();
        TransactionType type = getSelectedType();
        Category category = type == TransactionType.TRANSFER ? null : categoryComboBox.getValue();
        Account transferAccount = type == TransactionType.TRANSFER ? transferAccountComboBox.getValue() : null;
        Payee payee = payeeComboBox.getValue();
        LocalDate date = datePicker.getValue();
        Double amount = parseAmount();

        List<String> missing = new ArrayList<>();
        if (account == null) {
            missing.add("Account");
        }
        if (type == null) {
            missing.add("Type");
        } else if (type == TransactionType.TRANSFER) {
            if (transferAccount == null) {
                missing.add("Transfer To Account");
            }
        } else if (category == null) {
            missing.add("Category");
        }
        if (date == null) {
            missing.add("Date");
        }
        if (amount == null) {
            missing.add("Amount");
        }
        if (!missing.isEmpty()) {
            showAlert("Cannot save transaction", "Please fill in: " + String.join(", ", missing));
            return;
        }

        // Remember this entry's date, type and category so that a following Add pre-fills them.
        lastUsedDate = date;
        lastUsedType = type;
        // A transfer has no category, so the previously remembered category id is kept rather than
        // cleared.
        if (category != null) {
            lastUsedCategoryId = category.getId();
        }

        Integer categoryId = category == null ? null : category.getId();
        Integer transferAccountId = transferAccount == null ? null : transferAccount.getId();
        Integer payeeId = payee == null ? null : payee.getId();
        boolean reconciled = reconciledCheckBox.isSelected();
        String notes = notesField.getText();
        // A blank note is stored as null; any other note is stored trimmed.
        String trimmedNotes = notes == null || notes.isBlank() ? null : notes.trim();

        int selectedTransactionId;
        if (pendingCreate) {
            // Only new transactions are limited, and the count is read at save time. Returning
            // here leaves the form in add mode with the user's input intact.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.TRANSACTIONS, AccountTransactionDAO.count())) {
                showAlert("Free plan limit reached", "You've reached the Free plan limit of "
                        + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.TRANSACTIONS)
                        + " transactions. Upgrade to Premium for unlimited transactions.");
                return;
            }
            AccountTransaction created = AccountTransactionDAO.create(account.getId(), type, categoryId, transferAccountId,
                    payeeId, date, amount, reconciled, trimmedNotes);
            // pendingCreate is cleared here so that a later Save, without pressing Add again,
            // updates this transaction.
            pendingCreate = false;
            selectedTransactionId = created.getId();
        } else {
            // Editing requires a selected row. The table is disabled while editing, so that
            // selection cannot change between Edit and Save.
            TransactionRow selected = transactionTable.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            AccountTransaction transaction = selected.transaction;
            AccountTransactionDAO.update(transaction, type, categoryId, transferAccountId,
                    payeeId, date, amount, reconciled, trimmedNotes);
            selectedTransactionId = transaction.getId();
        }

        // Reloading replaces every row, which clears the selection and resets the form through
        // onSelectionChanged. Reselecting afterwards repopulates the form from the saved values.
        refreshTransactions();
        // Reselect the saved row (pendingCreate is cleared above, so any further edit applies to this row).
        selectTransactionById(selectedTransactionId);
        // A saved row that the date filter or search hides can't be reselected, so the form is
        // cleared instead.
        if (transactionTable.getSelectionModel().isEmpty()) {
            handleClear();
        }
        // The table stays disabled until after reselection, so a user click cannot change the
        // selection between the reload and the reselect.
        transactionTable.setDisable(false);
    }

    /**
     * Selects (and scrolls to) the row with the given transaction id, if present.
     * Used after a save so the edited/created row is ready for further changes.
     */
    private void selectTransactionById(int transactionId) {
        for (TransactionRow row : transactionRows) {
            if (row.transaction.getId() == transactionId) {
                transactionTable.getSelectionModel().select(row);
                transactionTable.scrollTo(row);
                return;
            }
        }
    }

    /** Shows the help content for the Budget screen. */
    @FXML
    private void handleHelp() {
        HelpContent.show("Budget");
    }

    /** Clears the transaction date range filters and the search text. */
    @FXML
    private void handleClearDateFilter() {
        // Each setter fires its own listener, so the list reloads and the form clears once per
        // change.
        startDateFilterPicker.setValue(null);
        endDateFilterPicker.setValue(null);
        searchField.clear();
    }

    /**
     * Clears the selection in the transaction table as well as resetting the form.
     */
    @FXML
    private void handleClear() {
        // Clearing cancels any in-progress Add so the empty form isn't saved as a transaction.
        pendingCreate = false;
        // Clearing the selection runs onRowSelected(null) before the form is reset.
        transactionTable.getSelectionModel().clearSelection();
        resetForm();
        boolean hasAccount = accountComboBox.getValue() != null;
        transactionTable.setDisable(false);
        // Add is only possible once an account is selected.
        addButton.setDisable(!hasAccount);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        setFormFieldsDisabled(true);
    }

    /**
     * Resets the data fields. The type and category start out with the last-used values,
     * and the date with the last-used date (or today when there is none).
     */
    private void resetForm() {
        // setSelectedType may already have rebuilt the category list through the toggle listener.
        // The explicit refresh guarantees a fresh list before the remembered category is looked
        // up.
        setSelectedType(lastUsedType);
        refreshCategoryOptions();
        // The remembered category is always one of the remembered type's categories, because both
        // are saved together. After a transfer, the category list is empty and the selection
        // clears.
        selectById(categoryComboBox, lastUsedCategoryId, Category.class);
        transferAccountComboBox.setValue(null);
        // The payee is cleared after the category selection, which has already re-scoped the payee
        // list.
        payeeComboBox.setValue(null);
        datePicker.setValue(lastUsedDate != null ? lastUsedDate : LocalDate.now());
        amountField.clear();
        reconciledCheckBox.setSelected(false);
        notesField.clear();
    }

    /** Parses the amount field using {@link Formats#parseAmount}. */
    private Double parseAmount() {
        return Formats.parseAmount(amountField.getText());
    }

    /**
     * The alert blocks until dismissed, so callers return only after the user has seen it.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
