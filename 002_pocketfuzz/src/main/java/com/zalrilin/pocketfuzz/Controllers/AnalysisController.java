/*
 * Drives a JavaFX screen that analyses one account's transactions. It filters them by date range,
 * payee, category and free text, and groups them into rows by day, week, month, year, category,
 * parent category or payee. Each row shows income, expense and net, with overall totals above the
 * table. Nearly every control change routes to refreshAnalysis, which reloads the lookup maps,
 * filters, calls one grouping method built on accumulate, drops whole rows outside the min and max
 * amount bounds and writes the totals. Selecting a row fills a detail table with that row's
 * transactions. The account choice is mirrored both ways with the shared Model selection, guarded
 * by a flag so the two listeners do not feed each other.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class AnalysisController implements Initializable {

    @FXML private VBox root;
    @FXML private ComboBox<Account> accountComboBox;

    @FXML private DatePicker startDateFilterPicker;
    @FXML private DatePicker endDateFilterPicker;
    @FXML private ComboBox<Payee> payeeFilterComboBox;
    @FXML private ComboBox<Category> categoryFilterComboBox;
    @FXML private TextField minAmountField;
    @FXML private TextField maxAmountField;
    @FXML private TextField searchField;

    @FXML private Label totalIncomeLabel;
    @FXML private Label totalExpenseLabel;
    @FXML private Label netLabel;

    @FXML private ComboBox<GroupBy> groupByComboBox;

    @FXML private TableView<AnalysisRow> analysisTable;
    @FXML private TableColumn<AnalysisRow, String> groupColumn;
    @FXML private TableColumn<AnalysisRow, String> payeeColumn;
    @FXML private TableColumn<AnalysisRow, String> categoryColumn;
    @FXML private TableColumn<AnalysisRow, String> incomeColumn;
    @FXML private TableColumn<AnalysisRow, String> expenseColumn;
    @FXML private TableColumn<AnalysisRow, String> netColumn;
    @FXML private TableColumn<AnalysisRow, String> balanceColumn;

    @FXML private Label detailTitleLabel;
    @FXML private TableView<AccountTransaction> detailTable;
    @FXML private TableColumn<AccountTransaction, String> detailDateColumn;
    @FXML private TableColumn<AccountTransaction, String> detailTypeColumn;
    @FXML private TableColumn<AccountTransaction, String> detailCategoryColumn;
    @FXML private TableColumn<AccountTransaction, String> detailPayeeColumn;
    @FXML private TableColumn<AccountTransaction, String> detailAmountColumn;
    @FXML private TableColumn<AccountTransaction, String> detailNotesColumn;

    /**
     * Backing list for analysisTable; refreshAnalysis clears it and then replaces it wholesale
     * with the grouped rows that pass the amount bounds.
     */
    private final ObservableList<AnalysisRow> analysisRows = FXCollections.observableArrayList();
    private final ObservableList<AccountTransaction> detailRows = FXCollections.observableArrayList();

    /**
     * Id-to-category lookup read by category labels, the detail category column, grouping and
     * search; it is rebuilt on every refresh and each time the view is attached to a parent.
     */
    private Map<Integer, Category> categoriesById = new HashMap<>();
    /**
     * Filled only by refreshAnalysis; the detail payee column and matchesSearch read it, and a
     * payee id missing from it shows as "(No Payee)".
     */
    private Map<Integer, Payee> payeesById = new HashMap<>();

    /**
     * True while the combo box is being set from the Model, so the combo listener does not push
     * that same value back to the Model.
     */
    private boolean syncingAccountFromGlobal = false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The map must be filled before the category combo is loaded, because loadLeafCategories
        // sorts by describeCategoryWithParent, which reads this map.
        for (Category c : CategoryDAO.findAll()) {
            categoriesById.put(c.getId(), c);
        }

        accountComboBox.setItems(AccountDAO.findAll());
        // A user pick is pushed to the shared Model unless it came from the Model itself; the
        // analysis is refreshed in both cases.
        accountComboBox.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> {
                    if (!syncingAccountFromGlobal) {
                        Model.getInstance().setSelectedAccount(selected);
                    }
                    refreshAnalysis();
                });

        // Changes made elsewhere in the program are mirrored into this screen by account id.
        Model.getInstance().selectedAccountProperty().addListener((obs, oldA, newA) ->
                syncAccountSelectionFromGlobal(newA == null ? null : newA.getId()));

        startDateFilterPicker.setConverter(Formats.dateConverter());
        endDateFilterPicker.setConverter(Formats.dateConverter());
        startDateFilterPicker.valueProperty().addListener((obs, old, val) -> refreshAnalysis());
        endDateFilterPicker.valueProperty().addListener((obs, old, val) -> refreshAnalysis());
        // Without this, a date typed into the editor but never confirmed would not reach the
        // picker's value or the filter.
        commitTypedDateOnFocusLost(startDateFilterPicker);
        commitTypedDateOnFocusLost(endDateFilterPicker);

        payeeFilterComboBox.setItems(PayeeDAO.findAll());
        payeeFilterComboBox.valueProperty().addListener((obs, old, val) -> refreshAnalysis());

        categoryFilterComboBox.setItems(loadLeafCategories());
        setupCategoryFilterComboBox();
        // Narrowing the payee list comes first, so that a payee not used by the new category is
        // cleared before the rows are rebuilt.
        categoryFilterComboBox.valueProperty().addListener((obs, old, val) -> {
            refreshPayeeFilterOptions();
            refreshAnalysis();
        });

        // refreshAnalysis parses these texts with Formats.parseAmount, and a null result leaves
        // that bound switched off.
        minAmountField.setTextFormatter(Formats.amountInputFormatter());
        maxAmountField.setTextFormatter(Formats.amountInputFormatter());
        minAmountField.textProperty().addListener((obs, old, val) -> refreshAnalysis());
        maxAmountField.textProperty().addListener((obs, old, val) -> refreshAnalysis());
        searchField.textProperty().addListener((obs, old, val) -> refreshAnalysis());

        groupByComboBox.setItems(FXCollections.observableArrayList(GroupBy.values()));
        // Month is the default grouping, and refreshAnalysis also falls back to it when the combo
        // value is null.
        groupByComboBox.setValue(GroupBy.MONTH);
        groupByComboBox.valueProperty().addListener((obs, old, val) -> refreshAnalysis());

        setupTableColumns();

        analysisTable.setItems(analysisRows);
        detailTable.setItems(detailRows);

        // refreshAnalysis clears the rows, which drops the selection and so also clears the detail
        // table through this listener.
        analysisTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> showDetails(selected));

        // Picks up an account already chosen elsewhere before the first refresh, so the screen
        // opens on it.
        Account globalSelected = Model.getInstance().getSelectedAccount();
        if (globalSelected != null) {
            syncAccountSelectionFromGlobal(globalSelected.getId());
        }
        refreshAnalysis();

        // Each time the view is attached to a new parent, the account, category and payee lists
        // are reloaded from the DAOs, so that edits made on other screens appear here. The account
        // selection is then resynced, which refreshes the rows.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                accountComboBox.setItems(AccountDAO.findAll());
                categoriesById = new HashMap<>();
                for (Category cat : CategoryDAO.findAll()) {
                    categoriesById.put(cat.getId(), cat);
                }
                categoryFilterComboBox.setItems(loadLeafCategories());
                refreshPayeeFilterOptions();
                Account current = Model.getInstance().getSelectedAccount();
                if (current != null) {
                    syncAccountSelectionFromGlobal(current.getId());
                } else {
                    refreshAnalysis();
                }
            }
        });
    }

    /**
     * Keeps the last text typed into the picker's editor. When the editor loses focus, it converts
     * that text with the picker's converter and sets the result as the value, which fires the
     * value listener and refreshes.
     */
    private void commitTypedDateOnFocusLost(DatePicker picker) {
        TextField editor = picker.getEditor();
        // A one-element array acts as a mutable holder, because the lambdas below can only capture
        // effectively final locals.
        String[] lastTypedText = {editor.getText()};
        editor.textProperty().addListener((obs, oldText, newText) -> lastTypedText[0] = newText);
        editor.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                // This runs on every focus loss, even with no edit, and whatever the converter
                // returns replaces the current value.
                picker.setValue(picker.getConverter().fromString(lastTypedText[0]));
            }
        });
    }

    private void setupTableColumns() {
        groupColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().label));
        payeeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().payeeName));
        categoryColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().categoryName));
        incomeColumn.setCellValueFactory(data -> new SimpleStringProperty(
                formatAmountOrDash(data.getValue().income)));
        expenseColumn.setCellValueFactory(data -> new SimpleStringProperty(
                formatAmountOrDash(data.getValue().expense)));
        netColumn.setCellValueFactory(data -> new SimpleStringProperty(
                formatAmountOrDash(data.getValue().getNet())));
        // Right-aligns net values and marks negative ones with the negative-amount style class.
        netColumn.setCellFactory(column -> new TableCell<AnalysisRow, String>() {
            {
                setAlignment(Pos.CENTER_RIGHT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for other rows, so a style class left from an earlier item must
                // be removed before the new item is tested.
                getStyleClass().remove("negative-amount");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    // The numeric net is read from the row by index instead of parsing the
                    // formatted text; for example, income 40 and expense 100 give a net of -60 and
                    // the red style.
                    AnalysisRow row = getTableView().getItems().get(getIndex());
                    if (row.getNet() < 0) {
                        getStyleClass().add("negative-amount");
                    }
                }
            }
        });

        // Only day grouping sets balance; for every other grouping it stays null and shows "-".
        balanceColumn.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().balance == null ? "-"
                        : Formats.formatAmount(data.getValue().balance)));
        balanceColumn.setCellFactory(column -> new TableCell<AnalysisRow, String>() {
            {
                setAlignment(Pos.CENTER_RIGHT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("negative-amount");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    AnalysisRow row = getTableView().getItems().get(getIndex());
                    if (row.balance != null && row.balance < 0) {
                        getStyleClass().add("negative-amount");
                    }
                }
            }
        });

        detailDateColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatDate(data.getValue().getDate())));
        detailTypeColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getType() == null
                        ? "" : data.getValue().getType().toString()));
        // Uncategorized or unknown ids show "(Uncategorized)"; other categories show with their
        // parent, as in "Parent > Child".
        detailCategoryColumn.setCellValueFactory(data -> {
            AccountTransaction tx = data.getValue();
            Category c = tx.getCategoryId() == null ? null : categoriesById.get(tx.getCategoryId());
            return new SimpleStringProperty(c == null ? "(Uncategorized)" : describeCategoryWithParent(c));
        });
        detailPayeeColumn.setCellValueFactory(data -> {
            AccountTransaction tx = data.getValue();
            Payee p = tx.getPayeeId() == null ? null : payeesById.get(tx.getPayeeId());
            return new SimpleStringProperty(p == null ? "(No Payee)" : p.getName());
        });
        detailNotesColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getNotes() == null
                        ? "" : data.getValue().getNotes()));
        // Uses the signed amount, while the group income and expense columns sum getAmount and
        // split it by type in accumulate.
        detailAmountColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().getSignedAmount())));
        detailAmountColumn.setCellFactory(column -> new TableCell<AccountTransaction, String>() {
            {
                setAlignment(Pos.CENTER_RIGHT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("negative-amount");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    AccountTransaction tx = getTableView().getItems().get(getIndex());
                    if (tx.getSignedAmount() < 0) {
                        getStyleClass().add("negative-amount");
                    }
                }
            }
        });
    }

    /**
     * Goes up one level only: a child of Food named Groceries gives "Food > Groceries". A
     * top-level category, or one whose parent id is missing from the map, gives just its own name.
     */
    private String describeCategoryWithParent(Category c) {
        if (c == null) return "";
        Category parent = c.getParentId() == null ? null : categoriesById.get(c.getParentId());
        return parent == null ? c.getName() : parent.getName() + " > " + c.getName();
    }

    private void setupCategoryFilterComboBox() {
        // fromString always returns null, so a category is chosen from the list and never from
        // typed text.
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
        categoryFilterComboBox.setConverter(converter);
        // List cells use the same "Parent > Child" text as the button, so entries with the same
        // name under different parents can be told apart.
        categoryFilterComboBox.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Category item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : describeCategoryWithParent(item));
            }
        });
    }

    /**
     * A null row clears the detail table and its title. Otherwise it shows that row's transactions
     * sorted by date in a new list, leaving the row's own list unchanged.
     */
    private void showDetails(AnalysisRow selected) {
        if (selected == null) {
            detailRows.clear();
            detailTitleLabel.setText("");
            return;
        }
        // The sort is stable, so transactions on the same day keep the order in which the grouping
        // added them.
        detailRows.setAll(selected.transactions.stream()
                .sorted(Comparator.comparing(AccountTransaction::getDate))
                .toList());
        // The title repeats the group label and the count, for example "Transactions in "2024-03"
        // (12)".
        detailTitleLabel.setText("Transactions in \"" + selected.label + "\" (" + detailRows.size() + ")");
    }

    /**
     * An exact zero shows a dash, so a group with only expenses shows "-" under income.
     */
    private String formatAmountOrDash(double amount) {
        return amount == 0 ? "-" : Formats.formatAmount(amount);
    }

    /**
     * Sets the combo box to the account with the given id, or to null when the id is null or no
     * listed account has it. The flag is raised for the whole step and reset in finally.
     */
    private void syncAccountSelectionFromGlobal(Integer accountId) {
        syncingAccountFromGlobal = true;
        try {
            if (accountId == null) {
                accountComboBox.setValue(null);
                return;
            }
            for (Account account : accountComboBox.getItems()) {
                // Matching by id is needed because the combo items and the Model's account can be
                // different objects loaded separately.
                if (account.getId() == accountId) {
                    accountComboBox.setValue(account);
                    return;
                }
            }
            accountComboBox.setValue(null);
        } finally {
            syncingAccountFromGlobal = false;
        }
        // Reached only when no listed account matched; the earlier returns skip it and rely on the
        // combo listener, which refreshes when the value changes.
        refreshAnalysis();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Analysis");
    }

    /**
     * Each cleared control fires its own listener, so the analysis may be rebuilt several times in
     * one click.
     */
    @FXML
    private void handleClearFilters() {
        startDateFilterPicker.setValue(null);
        endDateFilterPicker.setValue(null);
        payeeFilterComboBox.setValue(null);
        categoryFilterComboBox.setValue(null);
        minAmountField.clear();
        maxAmountField.clear();
        searchField.clear();
    }

    @FXML
    private void handleClearPayeeFilter() {
        payeeFilterComboBox.setValue(null);
    }

    @FXML
    private void handleClearCategoryFilter() {
        categoryFilterComboBox.setValue(null);
    }

    /**
     * With a category chosen, the payee list is cut to the payees CategoryDAO.findPayeeIds links
     * to it; with none chosen, all payees are listed.
     */
    private void refreshPayeeFilterOptions() {
        Category selectedCategory = categoryFilterComboBox.getValue();
        ObservableList<Payee> options;
        if (selectedCategory == null) {
            options = PayeeDAO.findAll();
        } else {
            Set<Integer> payeeIds = CategoryDAO.findPayeeIds(selectedCategory.getId());
            options = FXCollections.observableArrayList();
            for (Payee p : PayeeDAO.findAll()) {
                if (payeeIds.contains(p.getId())) options.add(p);
            }
        }
        Payee current = payeeFilterComboBox.getValue();
        payeeFilterComboBox.setItems(options);
        // The current payee is kept if the new list has one with the same id; otherwise the payee
        // filter is cleared, which fires its own refresh.
        if (current != null && options.stream().anyMatch(p -> p.getId() == current.getId())) {
            payeeFilterComboBox.setValue(current);
        } else {
            payeeFilterComboBox.setValue(null);
        }
    }

    /**
     * Keeps the categories that no other category names as parent, because transactions are
     * matched to the exact category id. The check compares every pair, so its cost grows with the
     * square of the category count.
     */
    private ObservableList<Category> loadLeafCategories() {
        List<Category> all = CategoryDAO.findAll();
        ObservableList<Category> leaves = FXCollections.observableArrayList();
        for (Category c : all) {
            boolean isLeaf = all.stream()
                    .noneMatch(other -> other.getParentId() != null && other.getParentId() == c.getId());
            if (isLeaf) {
                leaves.add(c);
            }
        }
        // Sorted case-insensitively by the displayed "Parent > Child" text, so children appear
        // grouped under their parent's name.
        leaves.sort(Comparator.comparing(this::describeCategoryWithParent, String.CASE_INSENSITIVE_ORDER));
        return leaves;
    }

    /**
     * Rebuilds the whole analysis from the current controls: no account gives empty rows and zero
     * totals. Otherwise it filters the account's transactions, groups them, drops rows outside the
     * amount bounds and totals the rows that remain.
     */
    private void refreshAnalysis() {
        Account account = accountComboBox.getValue();
        analysisRows.clear();
        // Clearing the details first means no stale group stays on show while the rows are
        // rebuilt.
        showDetails(null);

        if (account == null) {
            updateSummaryLabels(0, 0);
            return;
        }

        LocalDate fromDate = startDateFilterPicker.getValue();
        LocalDate toDate = endDateFilterPicker.getValue();
        Payee selectedPayee = payeeFilterComboBox.getValue();
        Category selectedCategory = categoryFilterComboBox.getValue();
        Double minAmount = Formats.parseAmount(minAmountField.getText());
        Double maxAmount = Formats.parseAmount(maxAmountField.getText());
        String searchText = searchField.getText();

        // Both maps are rebuilt on each refresh, so renamed categories or payees show up in
        // labels, the detail columns and search.
        categoriesById = new HashMap<>();
        for (Category c : CategoryDAO.findAll()) {
            categoriesById.put(c.getId(), c);
        }
        payeesById = new HashMap<>();
        for (Payee p : PayeeDAO.findAll()) {
            payeesById.put(p.getId(), p);
        }

        // The lambda captures the filter values read above, so the snapshot stays the same during
        // one refresh.
        FilteredList<AccountTransaction> filtered = AccountTransactionDAO.findByAccount(account.getId())
                .filtered(transaction -> {
                    // Transfers never enter a group, though computeDailyBalances still counts them
                    // in the running balance.
                    if (transaction.getType() == TransactionType.TRANSFER) return false;
                    LocalDate date = transaction.getDate();
                    // Both ends of the date range are inclusive: a transaction dated exactly on
                    // the start or end date is kept.
                    if (fromDate != null && date.isBefore(fromDate)) return false;
                    if (toDate != null && date.isAfter(toDate)) return false;

                    // With a payee filter set, transactions that have no payee are excluded, and
                    // so are those with a different payee.
                    if (selectedPayee != null
                            && (transaction.getPayeeId() == null || transaction.getPayeeId() != selectedPayee.getId())) {
                        return false;
                    }

                    if (selectedCategory != null
                            && (transaction.getCategoryId() == null
                                || transaction.getCategoryId() != selectedCategory.getId())) {
                        return false;
                    }

                    return matchesSearch(transaction, categoriesById, payeesById, searchText);
                });

        // Falls back to month when the combo has no value.
        GroupBy groupBy = groupByComboBox.getValue() == null ? GroupBy.MONTH : groupByComboBox.getValue();
        List<AnalysisRow> grouped = switch (groupBy) {
            case DAY -> groupByDay(filtered);
            case WEEK -> groupByWeek(filtered);
            case MONTH -> groupByMonth(filtered);
            case YEAR -> groupByYear(filtered);
            case CATEGORY -> groupByCategory(filtered);
            case CATEGORY_PARENT -> groupByCategoryParent(filtered);
            case PAYEE -> groupByPayee(filtered);
        };

        List<AnalysisRow> rows = new ArrayList<>();
        double totalIncome = 0.0;
        double totalExpense = 0.0;

        // The amount bounds test the gross total of income plus expense, not the net. For example,
        // income 100 and expense 40 give 140, which a minimum of 150 removes.
        for (AnalysisRow row : grouped) {
            double total = row.income + row.expense;
            if (minAmount != null && total < minAmount) continue;
            if (maxAmount != null && total > maxAmount) continue;
            rows.add(row);
            // Only rows that pass the bounds add to the summary totals, so the labels match the
            // table.
            totalIncome += row.income;
            totalExpense += row.expense;
        }

        analysisRows.setAll(rows);
        updateSummaryLabels(totalIncome, totalExpense);
    }

    /**
     * With blank search text everything matches. Otherwise it joins the transaction's date, type,
     * category name, payee name, amount, reconciled state and notes with spaces, lower-cases them,
     * and checks for the trimmed, lower-cased query as a substring.
     */
    private boolean matchesSearch(
            AccountTransaction transaction,
            Map<Integer, Category> categoriesById,
            Map<Integer, Payee> payeesById,
            String searchText) {
        if (searchText == null || searchText.isBlank()) return true;

        Category category = transaction.getCategoryId() == null
                ? null : categoriesById.get(transaction.getCategoryId());
        Payee payee = transaction.getPayeeId() == null
                ? null : payeesById.get(transaction.getPayeeId());

        // Only the category's own name goes in, not its parent. Because "unreconciled" contains
        // "reconciled", searching "reconciled" matches both states.
        String searchBlob = String.join(" ",
                Formats.formatDate(transaction.getDate()),
                transaction.getType() == null ? "" : transaction.getType().toString(),
                category == null ? "" : category.getName(),
                payee == null ? "" : payee.getName(),
                Formats.formatAmount(transaction.getAmount()),
                transaction.isReconciled() ? "reconciled" : "unreconciled",
                transaction.getNotes() == null ? "" : transaction.getNotes()
        ).toLowerCase();
        return searchBlob.contains(searchText.trim().toLowerCase());
    }

    /**
     * Net is income minus expense: 250 income and 300 expense give -50, and
     * Formats.styleNegativeAmount gets that value for the net label.
     */
    private void updateSummaryLabels(double totalIncome, double totalExpense) {
        double net = totalIncome - totalExpense;
        totalIncomeLabel.setText(Formats.formatAmount(totalIncome));
        totalExpenseLabel.setText(Formats.formatAmount(totalExpense));
        netLabel.setText(Formats.formatAmount(net));
        Formats.styleNegativeAmount(netLabel, net);
    }

    /**
     * One row per calendar day, in date order because of the TreeMap. It is the only grouping that
     * also fills the running balance column.
     */
    private List<AnalysisRow> groupByDay(List<AccountTransaction> transactions) {
        Map<LocalDate, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            accumulate(grouped, t.getDate(), t);
        }
        Map<LocalDate, Double> balanceByDate = computeDailyBalances(grouped.keySet());
        return grouped.entrySet().stream()
                .map(e -> {
                    AnalysisRow row = new AnalysisRow(Formats.formatDate(e.getKey()),
                            e.getValue().income, e.getValue().expense, e.getValue().transactions);
                    row.balance = balanceByDate.get(e.getKey());
                    return row;
                })
                .toList();
    }

    // Running account balance (including transfers) at the end of each given day.
    private Map<LocalDate, Double> computeDailyBalances(Set<LocalDate> buckets) {
        // Maps each day in buckets to the account balance after the last transaction on that day.
        // It starts from the opening balance and adds every signed amount, transfers and
        // transactions hidden by filters included.
        Map<LocalDate, Double> result = new HashMap<>();
        Account account = accountComboBox.getValue();
        if (account == null || buckets.isEmpty()) return result;

        // Transactions after the latest bucket can't change any reported balance, so the walk
        // stops there.
        LocalDate lastBucket = Collections.max(buckets);
        double running = account.getOpeningBalance();
        // The early break assumes findByAccount returns transactions in ascending date order;
        // otherwise later days would be skipped or miscounted.
        for (AccountTransaction t : AccountTransactionDAO.findByAccount(account.getId())) {
            LocalDate d = t.getDate();
            if (d.isAfter(lastBucket)) break;
            running += t.getSignedAmount();
            // A day with several transactions keeps the balance after the last one, since each put
            // overwrites the one before.
            if (buckets.contains(d)) {
                result.put(d, running);
            }
        }
        return result;
    }

    private List<AnalysisRow> groupByWeek(List<AccountTransaction> transactions) {
        Map<LocalDate, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            // Weeks start on Monday: a Sunday transaction joins the week that began six days
            // earlier, and the label shows that Monday.
            LocalDate weekStart = t.getDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            accumulate(grouped, weekStart, t);
        }
        return grouped.entrySet().stream()
                .map(e -> new AnalysisRow(
                        "Week of " + Formats.formatDate(e.getKey()),
                        e.getValue().income,
                        e.getValue().expense,
                        e.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByMonth(List<AccountTransaction> transactions) {
        // YearMonth keys sort by time, and their labels use the ISO year-month form.
        Map<YearMonth, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            YearMonth ym = YearMonth.from(t.getDate());
            accumulate(grouped, ym, t);
        }
        return grouped.entrySet().stream()
                .map(e -> new AnalysisRow(
                        e.getKey().toString(),
                        e.getValue().income,
                        e.getValue().expense,
                        e.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByYear(List<AccountTransaction> transactions) {
        Map<Year, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            Year y = Year.from(t.getDate());
            accumulate(grouped, y, t);
        }
        return grouped.entrySet().stream()
                .map(e -> new AnalysisRow(
                        e.getKey().toString(),
                        e.getValue().income,
                        e.getValue().expense,
                        e.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByCategory(List<AccountTransaction> transactions) {
        // String keys sort by natural (case-sensitive) order, so "(Uncategorized)" sorts before
        // labels beginning with a letter or digit.
        Map<String, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            Category c = t.getCategoryId() == null ? null : categoriesById.get(t.getCategoryId());
            String label = c == null ? "(Uncategorized)" : describeCategoryWithParent(c);
            accumulate(grouped, label, t);
        }
        // The label also fills the category column, while the payee column stays empty for these
        // rows.
        return grouped.entrySet().stream()
                .map(e -> new AnalysisRow(
                        e.getKey(),
                        e.getKey(),
                        "",
                        e.getValue().income,
                        e.getValue().expense,
                        e.getValue().transactions))
                .toList();
    }

    /**
     * Groups by top-level category: a top-level category is its own group, and a child goes under
     * its parent's name. Only one level is climbed, so a grandchild is grouped under its direct
     * parent.
     */
    private List<AnalysisRow> groupByCategoryParent(List<AccountTransaction> transactions) {
        Map<String, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            Category c = t.getCategoryId() == null ? null : categoriesById.get(t.getCategoryId());
            String label;
            if (c == null) {
                label = "(Uncategorized)";
            } else if (c.getParentId() == null) {
                label = c.getName();
            } else {
                Category parent = categoriesById.get(c.getParentId());
                // A parent id not found in the map falls back to the child's own name, so the
                // transaction still lands in a group.
                label = parent == null ? c.getName() : parent.getName();
            }
            accumulate(grouped, label, t);
        }
        return grouped.entrySet().stream()
                .map(e -> new AnalysisRow(
                        e.getKey(),
                        e.getKey(),
                        "",
                        e.getValue().income,
                        e.getValue().expense,
                        e.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByPayee(List<AccountTransaction> transactions) {
        // Builds its own payee map from PayeeDAO instead of using payeesById, which
        // refreshAnalysis has just filled.
        Map<Integer, Payee> payees = new HashMap<>();
        for (Payee p : PayeeDAO.findAll()) {
            payees.put(p.getId(), p);
        }

        Map<String, Accumulator> grouped = new TreeMap<>();
        for (AccountTransaction t : transactions) {
            Payee p = t.getPayeeId() == null ? null : payees.get(t.getPayeeId());
            String label = p == null ? "(No Payee)" : p.getName();
            accumulate(grouped, label, t);
        }
        // The label also fills the payee column, while the category column stays empty.
        return grouped.entrySet().stream()
                .map(e -> new AnalysisRow(
                        e.getKey(),
                        "",
                        e.getKey(),
                        e.getValue().income,
                        e.getValue().expense,
                        e.getValue().transactions))
                .toList();
    }

    /**
     * Adds one transaction to the bucket for key, creating the bucket the first time. INCOME adds
     * to income and every other type adds to expense, using getAmount as it is.
     */
    private <K> void accumulate(Map<K, Accumulator> grouped, K key, AccountTransaction transaction) {
        Accumulator acc = grouped.computeIfAbsent(key, ignored -> new Accumulator());
        if (transaction.getType() == TransactionType.INCOME) {
            acc.income += transaction.getAmount();
        } else {
            acc.expense += transaction.getAmount();
        }
        acc.transactions.add(transaction);
    }

    /**
     * One table row: a group label, optional category or payee text, summed income and expense,
     * and the transactions behind them for the detail table.
     */
    private static class AnalysisRow {
        private final String label;
        private final String categoryName;
        private final String payeeName;
        private final double income;
        private final double expense;
        private final List<AccountTransaction> transactions;
        /**
         * Mutable and nullable: only groupByDay assigns it, and null shows as "-".
         */
        private Double balance;

        private AnalysisRow(String label, double income, double expense, List<AccountTransaction> transactions) {
            this(label, "", "", income, expense, transactions);
        }

        private AnalysisRow(String label, String categoryName, String payeeName,
                            double income, double expense, List<AccountTransaction> transactions) {
            this.label = label;
            this.categoryName = categoryName;
            this.payeeName = payeeName;
            this.income = income;
            this.expense = expense;
            this.transactions = transactions;
        }

        private double getNet() {
            return income - expense;
        }
    }

    /**
     * Running sums and transaction list for one group key while a grouping method fills its map.
     */
    private static class Accumulator {
        private double income;
        private double expense;
        private final List<AccountTransaction> transactions = new ArrayList<>();
    }

    /**
     * The combo box shows each choice through toString, which returns its label.
     */
    private enum GroupBy {
        DAY("Day"),
        WEEK("Week"),
        MONTH("Month"),
        YEAR("Year"),
        CATEGORY("Category"),
        CATEGORY_PARENT("Category Parent"),
        PAYEE("Payee");

        private final String label;

        GroupBy(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
