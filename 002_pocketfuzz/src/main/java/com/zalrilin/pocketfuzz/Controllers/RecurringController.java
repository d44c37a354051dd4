/*
 * Drives the screen for recurring entries: a table of saved entries, filtered by the account
 * chosen in a combo box at the top, and a form below it for creating, editing and deleting entries
 * and generating their transactions. initialize wires listeners so that picking an account, type
 * or category refreshes the dependent lists, and selecting a table row copies that entry into the
 * locked form. The form moves between three states, held by the button states and the
 * pendingCreate flag: browsing with the form locked, creating after handleAdd, and editing after
 * handleEdit. handleSave and handleClear return the form to browsing. The top account stays in
 * step both ways with the app-wide selected account in Model, and a flag stops the two listeners
 * from feeding each other.
 */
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
import com.zalrilin.pocketfuzz.Models.Recurring;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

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

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class RecurringController implements Initializable {

    @FXML
    private VBox root;

    @FXML
    private TableView<RecurringRow> recurringTable;
    @FXML
    private TableColumn<RecurringRow, String> accountColumn;
    @FXML
    private TableColumn<RecurringRow, String> typeColumn;
    @FXML
    private TableColumn<RecurringRow, String> categoryColumn;
    @FXML
    private TableColumn<RecurringRow, String> payeeColumn;
    @FXML
    private TableColumn<RecurringRow, String> amountColumn;
    @FXML
    private TableColumn<RecurringRow, String> frequencyColumn;
    @FXML
    private TableColumn<RecurringRow, String> startDateColumn;
    @FXML
    private TableColumn<RecurringRow, String> endDateColumn;
    @FXML
    private TableColumn<RecurringRow, String> occurrencesColumn;
    @FXML
    private TableColumn<RecurringRow, String> generatedColumn;

    @FXML
    private ComboBox<Account> globalAccountComboBox;
    @FXML
    private ComboBox<TransactionType> typeComboBox;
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
    private TextField amountField;
    @FXML
    private ComboBox<RecurringFrequency> frequencyComboBox;
    @FXML
    private DatePicker startDatePicker;
    @FXML
    private DatePicker endDatePicker;
    @FXML
    private TextField numberOfTransactionsField;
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
    @FXML
    private Button generateButton;

    /**
     * Backing list of the table; refreshList replaces its contents with setAll, so the table keeps
     * the same list object.
     */
    private final ObservableList<RecurringRow> recurringRows = FXCollections.observableArrayList();

    /**
     * True between handleAdd and a successful save, row selection or clear; handleSave uses it to
     * choose create over update, and it keeps the Add button disabled.
     */
    private boolean pendingCreate = false;
    /**
     * Set while syncGlobalAccountSelectionFromGlobal changes the top combo box, so that combo
     * box's listener does not push the same account back into Model.
     */
    private boolean syncingGlobalAccountFromGlobal = false;
    /**
     * Lookup used by the category converter and cells to show "Parent > Child"; only
     * refreshCategoryOptions replaces it, so the labels depend on that method having run.
     */
    private Map<Integer, Category> categoriesById = new HashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Schemas are initialised before any DAO query below runs.
        AccountTransactionDAO.initSchema();
        AppSettingDAO.initSchema();

        globalAccountComboBox.setItems(AccountDAO.findAll());
        typeComboBox.setItems(FXCollections.observableArrayList(TransactionType.values()));
        frequencyComboBox.setItems(FXCollections.observableArrayList(RecurringFrequency.values()));
        recurringTable.setItems(recurringRows);

        // Converters and cell factories are set before any value is assigned, so the first
        // rendering already uses them.
        setupPayeeComboBox();
        setupCategoryComboBox();
        setupTableColumns();

        // An account was picked in the top box: it is pushed to Model unless the change came from
        // Model. Then the filtered table, the transfer targets that exclude this account, and the
        // Add state are reloaded.
        globalAccountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (!syncingGlobalAccountFromGlobal) {
                Model.getInstance().setSelectedAccount(newVal);
            }
            refreshList();
            refreshTransferAccountOptions();
            updateAddButtonState();
        });

        // Model's selection changed elsewhere, so it is mirrored in the combo box; a null account
        // clears the selection through selectById.
        Model.getInstance().selectedAccountProperty().addListener((obs, oldVal, newVal) ->
            syncGlobalAccountSelectionFromGlobal(newVal == null ? null : newVal.getId())
        );

        // Changing the type rebuilds the category list, or shows the transfer account field
        // instead, and through that also rebuilds the payee list.
        typeComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            refreshCategoryOptions();
        });
        // Payees are narrowed to those linked to the chosen category.
        categoryComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            refreshPayeeOptions();
        });

        recurringTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            onRowSelected(newVal);
        });

        startDatePicker.setConverter(Formats.dateConverter());
        endDatePicker.setConverter(Formats.dateConverter());
        amountField.setTextFormatter(Formats.amountInputFormatter());
        amountField.setAlignment(Pos.CENTER_RIGHT);

        refreshTransferAccountOptions();
        refreshPayeeOptions();
        // These defaults fire the type listener, so the category list is first built here, for
        // EXPENSE.
        typeComboBox.setValue(TransactionType.EXPENSE);
        frequencyComboBox.setValue(RecurringFrequency.MONTHLY);
        startDatePicker.setValue(LocalDate.now());

        // Nothing is selected yet, so every row action starts disabled and the form starts locked.
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
        setFormFieldsDisabled(true);

        Account globalAccount = Model.getInstance().getSelectedAccount();
        if (globalAccount != null) {
            syncGlobalAccountSelectionFromGlobal(globalAccount.getId());
        }
        updateAddButtonState();

        refreshList();

        // The view is reattached when the user comes back to this screen. On each reattach the
        // form is cleared, and the accounts, the selection, the dropdowns and the table are
        // reloaded, so changes made on other screens show up.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                globalAccountComboBox.setItems(AccountDAO.findAll());
                Account reattachedGlobalAccount = Model.getInstance().getSelectedAccount();
                if (reattachedGlobalAccount != null) {
                    syncGlobalAccountSelectionFromGlobal(reattachedGlobalAccount.getId());
                }
                refreshTransferAccountOptions();
                refreshPayeeOptions();
                refreshList();
                updateAddButtonState();
            }
        });
    }

    /**
     * Selects the combo box item whose id matches accountId, or clears the box when the id is null
     * or not found. The flag is reset in finally, so an exception during selection cannot leave
     * the listener muted.
     */
    private void syncGlobalAccountSelectionFromGlobal(Integer accountId) {
        syncingGlobalAccountFromGlobal = true;
        try {
            selectById(globalAccountComboBox, accountId, Account.class);
        } finally {
            syncingGlobalAccountFromGlobal = false;
        }
    }

    /**
     * Account that the transfer target list must exclude: the selected row's account when a row is
     * selected, otherwise the app-wide account, or null when neither exists.
     */
    private Integer getEffectiveAccountId() {
        RecurringRow selectedRow = recurringTable.getSelectionModel().getSelectedItem();
        if (selectedRow != null) {
            return selectedRow.recurring.getAccountId();
        }
        Account globalAccount = Model.getInstance().getSelectedAccount();
        return globalAccount == null ? null : globalAccount.getId();
    }

    /**
     * Add needs an app-wide account and stays blocked while a create is already open.
     */
    private void updateAddButtonState() {
        addButton.setDisable(pendingCreate || Model.getInstance().getSelectedAccount() == null);
    }

    /**
     * Locks or unlocks every input of the form; the top account filter is not among them, so
     * filtering stays possible in every state.
     */
    private void setFormFieldsDisabled(boolean disabled) {
        typeComboBox.setDisable(disabled);
        categoryComboBox.setDisable(disabled);
        transferAccountComboBox.setDisable(disabled);
        payeeComboBox.setDisable(disabled);
        amountField.setDisable(disabled);
        frequencyComboBox.setDisable(disabled);
        startDatePicker.setDisable(disabled);
        endDatePicker.setDisable(disabled);
        numberOfTransactionsField.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    /**
     * Shows "(No payee)" for a null value, both on the button and in the drop-down cells;
     * fromString is not used to map text back and returns null.
     */
    private void setupPayeeComboBox() {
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
                setText(empty ? null : (payee == null ? "(No payee)" : payee.getName()));
            }
        });
    }

    /**
     * Returns "Parent > Child" when the parent is in categoriesById, otherwise just the name, and
     * an empty string for null. Only one level of parent is shown: a leaf Groceries under Food
     * under Expense is shown as "Food > Groceries".
     */
    private String describeCategoryWithParent(Category category) {
        if (category == null) return "";
        Category parent = category.getParentId() == null ? null : categoriesById.get(category.getParentId());
        return parent == null ? category.getName() : parent.getName() + " > " + category.getName();
    }

    /**
     * Uses the same category label for the selected value and for the list cells, so both show the
     * parent prefix.
     */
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

    /**
     * Each column reads either a text precomputed in RecurringRow or a getter on the entry; a cell
     * changes only when refreshList rebuilds the rows.
     */
    private void setupTableColumns() {
        accountColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().accountText));
        typeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().recurring.getType().name()));
        categoryColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().categoryText));
        payeeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().payeeText));
        amountColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatAmount(data.getValue().recurring.getAmount())));
        amountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        frequencyColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().recurring.getFrequency().toString()));
        startDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().recurring.getStartDate())));
        endDateColumn.setCellValueFactory(data -> new SimpleStringProperty(Formats.formatDate(data.getValue().recurring.getEndDate())));
        // An entry limited only by an end date has no count and shows an empty cell.
        occurrencesColumn.setCellValueFactory(data -> {
            Integer count = data.getValue().recurring.getNumberOfTransactions();
            return new SimpleStringProperty(count == null ? "" : String.valueOf(count));
        });
        generatedColumn.setCellValueFactory(data -> new SimpleStringProperty(String.valueOf(data.getValue().generatedCount)));
    }

    /**
     * Rebuilds every table row from the database. Id lookups for accounts, categories and payees
     * are built once, and each entry's display texts are resolved from them. When an account is
     * chosen in the top box, entries of other accounts are skipped; with none chosen, every entry
     * is listed.
     */
    private void refreshList() {
        Map<Integer, Account> accountsById = new HashMap<>();
        for (Account account : AccountDAO.findAll()) {
            accountsById.put(account.getId(), account);
        }

        // This local map is separate from the categoriesById field and leaves that field
        // unchanged.
        Map<Integer, Category> categoriesById = new HashMap<>();
        for (Category category : CategoryDAO.findAll()) {
            categoriesById.put(category.getId(), category);
        }

        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeesById.put(payee.getId(), payee);
        }

        Account filterAccount = globalAccountComboBox.getValue();

        List<RecurringRow> rows = new ArrayList<>();
        for (Recurring recurring : RecurringDAO.findAll()) {
            if (filterAccount != null && recurring.getAccountId() != filterAccount.getId()) {
                continue;
            }
            Account account = accountsById.get(recurring.getAccountId());
            String accountText = account == null ? "" : account.getName();
            String categoryText = describeCategoryOrTransfer(recurring, categoriesById, accountsById);
            Payee payee = recurring.getPayeeId() == null ? null : payeesById.get(recurring.getPayeeId());
            // Runs one query per entry and counts the transactions linked to it by recurring id.
            int generatedCount = AccountTransactionDAO.findByRecurringId(recurring.getId()).size();
            rows.add(new RecurringRow(recurring, accountText, categoryText, payee == null ? "" : payee.getName(),
                generatedCount));
        }
        recurringRows.setAll(rows);
    }

    /**
     * For a transfer, returns "Transfer to <target>", or just "Transfer" when the target is unset
     * or not found. Otherwise returns the category name, or an empty string when the category is
     * absent or not found.
     */
    private String describeCategoryOrTransfer(Recurring recurring, Map<Integer, Category> categoriesById,
                                              Map<Integer, Account> accountsById) {
        if (recurring.getType() == TransactionType.TRANSFER) {
            Account target = recurring.getTransferAccountId() == null ? null
                : accountsById.get(recurring.getTransferAccountId());
            return target == null ? "Transfer" : "Transfer to " + target.getName();
        }
        if (recurring.getCategoryId() == null) {
            return "";
        }
        Category category = categoriesById.get(recurring.getCategoryId());
        return category == null ? "" : category.getName();
    }

    /**
     * Offers every account except the effective one, so a transfer cannot point back at its own
     * account. With accounts 1, 2 and 3 and account 2 effective, the options are 1 and 3.
     */
    private void refreshTransferAccountOptions() {
        Integer currentId = getEffectiveAccountId();
        ObservableList<Account> options = FXCollections.observableArrayList();
        for (Account account : AccountDAO.findAll()) {
            if (currentId != null && account.getId() == currentId) {
                continue;
            }
            options.add(account);
        }
        transferAccountComboBox.setItems(options);
    }

    /**
     * Shows either the category label and box or the transfer account label and box. Visible and
     * managed are set together, so the hidden pair also gives up its layout space.
     */
    private void refreshCategoryOptions() {
        TransactionType type = typeComboBox.getValue();
        boolean isTransfer = type == TransactionType.TRANSFER;

        categoryLabel.setVisible(!isTransfer);
        categoryLabel.setManaged(!isTransfer);
        categoryComboBox.setVisible(!isTransfer);
        categoryComboBox.setManaged(!isTransfer);
        transferAccountLabel.setVisible(isTransfer);
        transferAccountLabel.setManaged(isTransfer);
        transferAccountComboBox.setVisible(isTransfer);
        transferAccountComboBox.setManaged(isTransfer);

        // Only leaf categories under the root named "Income" or "Expense", whichever matches the
        // type, are offered. A null type or a transfer leaves the list empty.
        if (!isTransfer && type != null) {
            String rootName = type == TransactionType.INCOME ? "Income" : "Expense";
            List<Category> all = CategoryDAO.findAll();
            Map<Integer, Category> byId = new HashMap<>();
            for (Category category : all) {
                byId.put(category.getId(), category);
            }
            this.categoriesById = byId;
            List<Category> leafOptions = new ArrayList<>();
            for (Category category : all) {
                // A category is a leaf when no other category names it as parent; the whole list
                // is scanned once per category.
                boolean isLeaf = all.stream()
                    .noneMatch(other -> other.getParentId() != null && other.getParentId().intValue() == category.getId());
                if (isLeaf && isUnderRoot(category, rootName, byId)) {
                    leafOptions.add(category);
                }
            }
            // Sorted by parent name, then by own name, both ignoring case; top-level leaves have
            // an empty parent key and so come first.
            leafOptions.sort(Comparator.<Category, String>comparing(cat -> {
                    Category parent = cat.getParentId() == null ? null : byId.get(cat.getParentId());
                    return parent == null ? "" : parent.getName();
                }, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
            categoryComboBox.setItems(FXCollections.observableArrayList(leafOptions));
        } else {
            categoryComboBox.setItems(FXCollections.observableArrayList());
        }
        // The payee list follows the new category list.
        refreshPayeeOptions();
    }

    /**
     * Walks parent links up to the top ancestor and compares its name with rootName. A parent id
     * missing from byId stops the walk at the last ancestor found. The loop relies on parent links
     * containing no cycle.
     */
    private boolean isUnderRoot(Category category, String rootName, Map<Integer, Category> byId) {
        Category current = category;
        while (current.getParentId() != null) {
            Category parent = byId.get(current.getParentId());
            if (parent == null) break;
            current = parent;
        }
        return current.getName().equals(rootName);
    }

    /**
     * With no category, or for a transfer, every payee is offered; otherwise only payees linked to
     * the category through CategoryDAO.findPayeeIds. The current payee is reselected by id after
     * the items change, and cleared if it is not in the new list.
     */
    private void refreshPayeeOptions() {
        Category category = (typeComboBox.getValue() == TransactionType.TRANSFER)
            ? null
            : categoryComboBox.getValue();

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
        // Captured before setItems, since replacing the items can clear the value.
        Integer currentId = payeeComboBox.getValue() == null ? null : payeeComboBox.getValue().getId();
        payeeComboBox.setItems(options);
        selectById(payeeComboBox, currentId, Payee.class);
    }

    /**
     * Fills the locked form from the selected row. Resetting pendingCreate means that clicking a
     * row abandons an unsaved new entry. Order matters: the transfer options and the type are set
     * first, because the later selectById calls search the lists that those steps rebuild.
     */
    private void onRowSelected(RecurringRow row) {
        pendingCreate = false;
        updateAddButtonState();
        // Deselection locks the form and disables every row action, but leaves the field values as
        // they were.
        if (row == null) {
            editButton.setDisable(true);
            saveButton.setDisable(true);
            deleteButton.setDisable(true);
            generateButton.setDisable(true);
            setFormFieldsDisabled(true);
            return;
        }
        Recurring recurring = row.recurring;
        refreshTransferAccountOptions();
        typeComboBox.setValue(recurring.getType());
        // Called directly because setValue with an unchanged type fires no listener, and the
        // category list and categoriesById must still match this row.
        refreshCategoryOptions();
        if (recurring.getType() == TransactionType.TRANSFER) {
            selectById(transferAccountComboBox, recurring.getTransferAccountId(), Account.class);
        } else {
            selectById(categoryComboBox, recurring.getCategoryId(), Category.class);
        }
        // The entry's own payee is offered even when it is not linked to the category, so that
        // saving an edit keeps it.
        PayeeDAO.findAll().stream()
            .filter(p -> recurring.getPayeeId() != null && p.getId() == recurring.getPayeeId()
                && !payeeComboBox.getItems().contains(p))
            .findFirst().ifPresent(payeeComboBox.getItems()::add);
        selectById(payeeComboBox, recurring.getPayeeId(), Payee.class);
        // Formats.formatAmountForEditing turns the stored amount into text that the amount field's
        // input formatter accepts.
        amountField.setText(Formats.formatAmountForEditing(recurring.getAmount()));
        frequencyComboBox.setValue(recurring.getFrequency());
        startDatePicker.setValue(recurring.getStartDate());
        endDatePicker.setValue(recurring.getEndDate());
        numberOfTransactionsField.setText(recurring.getNumberOfTransactions() == null
            ? ""
            : String.valueOf(recurring.getNumberOfTransactions()));
        notesField.setText(recurring.getNotes());

        // A selected row can be edited, deleted or generated; Save stays off until Edit is
        // pressed.
        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
        generateButton.setDisable(false);
        setFormFieldsDisabled(true);
    }

    /**
     * Sets the combo box to the item with the given id, or to null when the id is null or not
     * among the items. The Class argument selects which getter is read, and any type other than
     * Category or Account is read as Payee.
     */
    private <T> void selectById(ComboBox<T> comboBox, Integer id, Class<T> type) {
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
            if (itemId == id) {
                comboBox.setValue(item);
                return;
            }
        }
        comboBox.setValue(null);
    }

    /**
     * Starts a new entry. Clearing the selection runs onRowSelected with null, which resets
     * pendingCreate, so the flag must be set after that. The table is locked so that a row click
     * cannot switch the form in the middle of a create.
     */
    @FXML
    private void handleAdd() {
        recurringTable.getSelectionModel().clearSelection();
        resetForm();
        pendingCreate = true;
        setFormFieldsDisabled(false);
        recurringTable.setDisable(true);
        updateAddButtonState();
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
    }

    /**
     * Unlocks the form for the selected entry; pendingCreate stays false, so handleSave updates
     * this entry. The table stays locked until save or clear.
     */
    @FXML
    private void handleEdit() {
        RecurringRow selected = recurringTable.getSelectionModel().getSelectedItem();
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
     * Validates the form, then creates a new entry when pendingCreate is set or updates the
     * selected one, reloads the table and reselects the saved entry. Every missing field is
     * collected into one warning, and nothing is written while any is missing. The free plan limit
     * is checked only for creates, after validation.
     */
    @FXML
    private void handleSave() {
        Account globalAccount = Model.getInstance().getSelectedAccount();
        TransactionType type = typeComboBox.getValue();
        // Category and transfer account are read according to the type, so a stale value in the
        // hidden field is not saved.
        Category category = (type == TransactionType.TRANSFER) ? null : categoryComboBox.getValue();
        Account transferAccount = (type == TransactionType.TRANSFER) ? transferAccountComboBox.getValue() : null;
        Payee payee = payeeComboBox.getValue();
        Double amount = parseAmount();
        RecurringFrequency frequency = frequencyComboBox.getValue();
        LocalDate startDate = startDatePicker.getValue();
        LocalDate endDate = endDatePicker.getValue();
        Integer numberOfTransactions = parseNumberOfTransactions();

        List<String> missing = new ArrayList<>();
        // A new entry takes the app-wide account; an edit keeps the account the entry already has.
        if (pendingCreate && globalAccount == null) missing.add("Account (select one at the top of the screen)");
        if (type == null) {
            missing.add("Type");
        } else if (type == TransactionType.TRANSFER) {
            if (transferAccount == null) missing.add("Transfer To Account");
        } else {
            if (category == null) missing.add("Category");
        }
        if (amount == null) missing.add("Amount");
        if (frequency == null) missing.add("Frequency");
        if (startDate == null) missing.add("Start Date");
        // Text that is present but is not a positive integer, such as "0" or "abc", is reported
        // here, and the next check then skips its own message, so the problem is reported only
        // once.
        if (numberOfTransactionsFieldHasInvalidText())
            missing.add("Number of Transactions (must be a positive whole number)");
        // At least one end condition is required: an end date, a valid count, or both.
        if (endDate == null && numberOfTransactions == null && !numberOfTransactionsFieldHasInvalidText())
            missing.add("End Date or Number of Transactions");

        if (!missing.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Cannot save recurring entry",
                "Please fill in: " + String.join(", ", missing));
            return;
        }

        Integer categoryId = category == null ? null : category.getId();
        Integer transferAccountId = transferAccount == null ? null : transferAccount.getId();
        Integer payeeId = payee == null ? null : payee.getId();
        String notes = notesField.getText();
        // Blank notes are stored as null; otherwise the notes are trimmed.
        String trimmedNotes = (notes == null || notes.isBlank()) ? null : notes.trim();

        Recurring selected;
        if (pendingCreate) {
            // RecurringDAO.count() is compared with the license limit before the new entry is
            // created.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.RECURRING, RecurringDAO.count())) {
                showAlert(Alert.AlertType.WARNING, "Free plan limit reached",
                    "You've reached the Free plan limit of "
                        + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.RECURRING)
                        + " recurring entries. Upgrade to Premium for unlimited recurring entries.");
                return;
            }
            selected = RecurringDAO.create(globalAccount.getId(), type, categoryId, transferAccountId, payeeId, amount,
                frequency, startDate, endDate, numberOfTransactions, trimmedNotes);
            pendingCreate = false;
        } else {
            RecurringRow selectedRow = recurringTable.getSelectionModel().getSelectedItem();
            if (selectedRow == null) return;
            Recurring recurring = selectedRow.recurring;
            // The row's Recurring object is changed in place and then written back; editing does
            // not change the entry's account id.
            recurring.setType(type);
            recurring.setCategoryId(categoryId);
            recurring.setTransferAccountId(transferAccountId);
            recurring.setPayeeId(payeeId);
            recurring.setAmount(amount);
            recurring.setFrequency(frequency);
            recurring.setStartDate(startDate);
            recurring.setEndDate(endDate);
            recurring.setNumberOfTransactions(numberOfTransactions);
            recurring.setNotes(trimmedNotes);
            RecurringDAO.update(recurring);
            selected = recurring;
        }
        // Reloading replaces the rows, so the saved entry is found again by id and selected, which
        // refills and relocks the form through onRowSelected.
        refreshList();
        selectRecurringById(selected.getId());
        // The table is unlocked last. After a validation or limit failure, the early returns leave
        // it locked so the user can correct the form.
        recurringTable.setDisable(false);
    }

    /**
     * Does nothing when no row with this id is in the filtered list, for example when the entry's
     * account differs from the one filtering the table.
     */
    private void selectRecurringById(int recurringId) {
        for (RecurringRow row : recurringRows) {
            if (row.recurring.getId() == recurringId) {
                recurringTable.getSelectionModel().select(row);
                return;
            }
        }
    }

    /**
     * Deletes the selected entry after confirmation, together with its generated transactions that
     * are not reconciled. Reconciled transactions are kept and counted in the message: with 5
     * generated and 2 of them reconciled, the message says 3 will be removed and 2 kept.
     */
    @FXML
    private void handleDelete() {
        RecurringRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        Recurring recurring = selected.recurring;

        List<AccountTransaction> generated = AccountTransactionDAO.findByRecurringId(recurring.getId());
        List<AccountTransaction> removable = new ArrayList<>();
        int reconciledCount = 0;
        for (AccountTransaction transaction : generated) {
            if (transaction.isReconciled()) {
                reconciledCount++;
            } else {
                removable.add(transaction);
            }
        }

        StringBuilder message = new StringBuilder("Delete this recurring entry?");
        if (!removable.isEmpty()) {
            message.append("\n\n").append(removable.size())
                .append(" generated transaction(s) will also be removed.");
            if (recurring.getType() == TransactionType.TRANSFER) {
                message.append(" Transfers remove the entry on both accounts.");
            }
        }
        if (reconciledCount > 0) {
            message.append("\n").append(reconciledCount)
                .append(" reconciled transaction(s) will be kept.");
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete Recurring Entry");
        confirm.setHeaderText("Delete Recurring Entry");
        Optional<ButtonType> result = confirm.showAndWait();
        // A dialog closed without a button gives an empty result, which is treated like Cancel.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        // The linked transactions are deleted before the entry itself.
        for (AccountTransaction transaction : removable) {
            AccountTransactionDAO.deleteById(transaction.getId());
        }
        RecurringDAO.delete(recurring);
        refreshList();
        handleClear();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Recurring");
    }

    /**
     * Returns to browsing: cancels any create, deselects the row, resets the form to its defaults,
     * unlocks the table and locks the form.
     */
    @FXML
    private void handleClear() {
        pendingCreate = false;
        recurringTable.getSelectionModel().clearSelection();
        resetForm();
        updateAddButtonState();
        recurringTable.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        generateButton.setDisable(true);
        setFormFieldsDisabled(true);
    }

    /**
     * Asks RecurringDAO to create the transactions due for this entry and reports how many were
     * new; zero means that every occurrence already existed. The table is reloaded so the
     * generated count updates, and then the entry is selected again.
     */
    @FXML
    private void handleGenerate() {
        RecurringRow selected = recurringTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        int created = RecurringDAO.generateTransactions(selected.recurring);
        refreshList();
        selectRecurringById(selected.recurring.getId());
        String message = created == 0
            ? "No new transactions to generate — all occurrences already exist."
            : "Generated " + created + " new transaction(s).";
        showAlert(Alert.AlertType.INFORMATION, "Generate Transactions", message);
    }

    /**
     * The type is set before the option lists are rebuilt, so the categories match EXPENSE;
     * refreshCategoryOptions is called even when the type was already EXPENSE and fired no
     * listener. Values are cleared after the lists are rebuilt, because rebuilding can reselect a
     * payee.
     */
    private void resetForm() {
        typeComboBox.setValue(TransactionType.EXPENSE);
        refreshTransferAccountOptions();
        refreshCategoryOptions();
        categoryComboBox.setValue(null);
        transferAccountComboBox.setValue(null);
        payeeComboBox.setValue(null);
        amountField.clear();
        frequencyComboBox.setValue(RecurringFrequency.MONTHLY);
        startDatePicker.setValue(LocalDate.now());
        endDatePicker.setValue(null);
        numberOfTransactionsField.clear();
        notesField.clear();
    }

    private Double parseAmount() {
        return Formats.parseAmount(amountField.getText());
    }

    /**
     * Returns the count only for a positive integer. Blank, zero, negative, non-numeric or
     * int-overflowing text gives null, and numberOfTransactionsFieldHasInvalidText tells these
     * cases apart from an empty field.
     */
    private Integer parseNumberOfTransactions() {
        String text = numberOfTransactionsField.getText();
        if (text == null || text.isBlank()) return null;
        try {
            int value = Integer.parseInt(text.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True for text that is not blank and is not a positive integer, including values too large
     * for int.
     */
    private boolean numberOfTransactionsFieldHasInvalidText() {
        String text = numberOfTransactionsField.getText();
        if (text == null || text.isBlank()) return false;
        try {
            return Integer.parseInt(text.trim()) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Shows a modal alert and waits for it to close, using the title both as window title and as
     * header.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /**
     * Table row that pairs an entry with its account, category and payee texts and its generated
     * count, all fixed when refreshList built the row.
     */
    private static class RecurringRow {
        final Recurring recurring;
        final String accountText;
        final String categoryText;
        final String payeeText;
        final int generatedCount;

        RecurringRow(Recurring recurring, String accountText, String categoryText, String payeeText, int generatedCount) {
            this.recurring = recurring;
            this.accountText = accountText;
            this.categoryText = categoryText;
            this.payeeText = payeeText;
            this.generatedCount = generatedCount;
        }
    }
}
