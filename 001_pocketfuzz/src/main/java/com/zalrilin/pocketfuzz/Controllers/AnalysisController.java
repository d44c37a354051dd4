/*
 * Builds an income and expense analysis for the account chosen in the account combo box, which
 * stays in step with the account held by Model. Any change to a filter, the grouping or the
 * account runs refreshAnalysis. That method reloads the lookup maps, filters the account's
 * transactions, hands them to one groupBy method and totals the rows that pass the amount bounds.
 * The groupBy methods all fold transactions through accumulate into a key-sorted map, then turn
 * each entry into an AnalysisRow for the summary table. Selecting a summary row lists its
 * transactions in the detail table through showDetails; those cells are formatted with the same
 * lookup maps.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.Bill;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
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

// Groups an account's non-transfer transactions by day, week, month, year, category, category parent
// or payee, with optional date, payee, category, amount and search filters, and shows income, expense
// and net totals. Day grouping also shows the running balance. Selecting a summary row populates a
// drilldown table of its transactions (invoice/bill links shown by reference).
public class AnalysisController implements Initializable {

    /**
     * The grouping modes offered in groupByComboBox; refreshAnalysis maps each constant to one
     * groupBy method in its switch, so a new constant needs a new case there.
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

        /**
         * Supplies the combo box text, since no converter is set on groupByComboBox.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * One summary-table row: a group label, its income and expense totals and the transactions
     * behind them, which showDetails lists when the row is selected.
     */
    private static class AnalysisRow {
        private final String label;
        private final String categoryName;
        private final String payeeName;
        private final double income;
        private final double expense;
        private final List<AccountTransaction> transactions;
        /**
         * Left null except in day grouping, where groupByDay fills it from computeDailyBalances;
         * the balance column shows "-" for null.
         */
        private Double balance;

        /**
         * Used by the date groupings, which leave the category and payee columns blank.
         */
        private AnalysisRow(String label, double income, double expense, List<AccountTransaction> transactions) {
            this(label, "", "", income, expense, transactions);
        }

        private AnalysisRow(String label, String categoryName, String payeeName, double income, double expense,
                List<AccountTransaction> transactions) {
            this.label = label;
            this.categoryName = categoryName;
            this.payeeName = payeeName;
            this.income = income;
            this.expense = expense;
            this.transactions = transactions;
        }

        /**
         * Expense is held as a positive total, so net is the difference; 100 income and 140
         * expense give -40.
         */
        private double getNet() {
            return income - expense;
        }
    }

    /**
     * Mutable per-group running totals that accumulate fills before a groupBy method copies them
     * into an immutable AnalysisRow.
     */
    private static class Accumulator {
        private double income;
        private double expense;
        private final List<AccountTransaction> transactions = new ArrayList<>();
    }

    @FXML
    private VBox root;

    @FXML
    private ComboBox<Account> accountComboBox;
    @FXML
    private DatePicker startDateFilterPicker;
    @FXML
    private DatePicker endDateFilterPicker;
    @FXML
    private ComboBox<Payee> payeeFilterComboBox;
    @FXML
    private ComboBox<Category> categoryFilterComboBox;
    @FXML
    private TextField minAmountField;
    @FXML
    private TextField maxAmountField;
    @FXML
    private TextField searchField;

    @FXML
    private Label totalIncomeLabel;
    @FXML
    private Label totalExpenseLabel;
    @FXML
    private Label netLabel;

    @FXML
    private ComboBox<GroupBy> groupByComboBox;
    @FXML
    private TableView<AnalysisRow> analysisTable;
    @FXML
    private TableColumn<AnalysisRow, String> groupColumn;
    @FXML
    private TableColumn<AnalysisRow, String> payeeColumn;
    @FXML
    private TableColumn<AnalysisRow, String> categoryColumn;
    @FXML
    private TableColumn<AnalysisRow, String> incomeColumn;
    @FXML
    private TableColumn<AnalysisRow, String> expenseColumn;
    @FXML
    private TableColumn<AnalysisRow, String> netColumn;
    @FXML
    private TableColumn<AnalysisRow, String> balanceColumn;

    @FXML
    private Label detailTitleLabel;
    @FXML
    private TableView<AccountTransaction> detailTable;
    @FXML
    private TableColumn<AccountTransaction, String> detailDateColumn;
    @FXML
    private TableColumn<AccountTransaction, String> detailTypeColumn;
    @FXML
    private TableColumn<AccountTransaction, String> detailCategoryColumn;
    @FXML
    private TableColumn<AccountTransaction, String> detailPayeeColumn;
    @FXML
    private TableColumn<AccountTransaction, String> detailInvoiceBillColumn;
    @FXML
    private TableColumn<AccountTransaction, String> detailAmountColumn;
    @FXML
    private TableColumn<AccountTransaction, String> detailNotesColumn;

    /**
     * Backing lists bound once to the two tables in initialize; later updates replace their
     * contents instead of rebinding.
     */
    private final ObservableList<AnalysisRow> analysisRows = FXCollections.observableArrayList();
    private final ObservableList<AccountTransaction> detailRows = FXCollections.observableArrayList();

    /**
     * Id-to-object lookups that the cell factories, matchesSearch and describeInvoiceOrBill read;
     * refreshAnalysis rebuilds all four before grouping, so names reflect the database at the last
     * refresh.
     */
    private Map<Integer, Category> categoriesById = new HashMap<>();
    private Map<Integer, Payee> payeesById = new HashMap<>();
    private Map<Integer, String> invoiceNumbersById = new HashMap<>();
    private Map<Integer, String> billReferencesById = new HashMap<>();

    /**
     * Set while the combo box is changed to mirror Model's selected account, so its listener does
     * not write the same account back to Model.
     */
    private boolean syncingAccountFromGlobal;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Loaded before loadLeafCategories runs below, because its sort calls
        // describeCategoryWithParent, which needs parent names from this map.
        for (Category cat : CategoryDAO.findAll()) {
            categoriesById.put(cat.getId(), cat);
        }

        accountComboBox.setItems(AccountDAO.findAll());
        // A user choice is pushed to Model, while a change made by syncAccountSelectionFromGlobal
        // only refreshes.
        accountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (!syncingAccountFromGlobal) {
                Model.getInstance().setSelectedAccount(newVal);
            }
            refreshAnalysis();
        });
        Model.getInstance().selectedAccountProperty().addListener((obs, oldVal, newVal) -> {
            syncAccountSelectionFromGlobal(newVal == null ? null : newVal.getId());
        });

        startDateFilterPicker.setConverter(Formats.dateConverter());
        endDateFilterPicker.setConverter(Formats.dateConverter());
        startDateFilterPicker.valueProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());
        endDateFilterPicker.valueProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());
        // Without this, text typed into a date editor would not reach the picker value (and
        // trigger a refresh) when the user tabs away without pressing Enter.
        commitTypedDateOnFocusLost(startDateFilterPicker);
        commitTypedDateOnFocusLost(endDateFilterPicker);

        payeeFilterComboBox.setItems(PayeeDAO.findAll());
        payeeFilterComboBox.valueProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());

        categoryFilterComboBox.setItems(loadLeafCategories());
        setupCategoryFilterComboBox();
        // A new category narrows the payee list first, which may clear the payee filter, and then
        // refreshes with both filters settled.
        categoryFilterComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            refreshPayeeFilterOptions();
            refreshAnalysis();
        });

        minAmountField.setTextFormatter(Formats.amountInputFormatter());
        maxAmountField.setTextFormatter(Formats.amountInputFormatter());
        minAmountField.textProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());
        maxAmountField.textProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());
        searchField.textProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());

        groupByComboBox.setItems(FXCollections.observableArrayList(GroupBy.values()));
        // Set before the listener is attached, so choosing the default does not cause an extra
        // refresh.
        groupByComboBox.setValue(GroupBy.MONTH);
        groupByComboBox.valueProperty().addListener((obs, oldVal, newVal) -> refreshAnalysis());

        setupTableColumns();
        analysisTable.setItems(analysisRows);
        detailTable.setItems(detailRows);
        analysisTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> showDetails(newVal));

        // Adopts whatever account another view already selected; the combo listener then refreshes
        // for that account.
        Account preselectedAccount = Model.getInstance().getSelectedAccount();
        if (preselectedAccount != null) {
            syncAccountSelectionFromGlobal(preselectedAccount.getId());
        }
        // Covers the case where no account is preselected, leaving zeroed totals and empty tables.
        refreshAnalysis();

        // Reload lookups and selection whenever the view is attached again
        root.parentProperty().addListener((obs, oldParent, currentParent) -> {
            // A null parent means the view was detached, so only reattachment triggers the reload.
            if (currentParent != null) {
                accountComboBox.setItems(AccountDAO.findAll());

                // Rebuilt before the category items are reloaded, for the same sort-order reason
                // as in initialize.
                categoriesById = new HashMap<>();
                for (Category cat : CategoryDAO.findAll()) {
                    categoriesById.put(cat.getId(), cat);
                }
                categoryFilterComboBox.setItems(loadLeafCategories());
                refreshPayeeFilterOptions();
                Account preselectedAgain = Model.getInstance().getSelectedAccount();
                if (preselectedAgain != null) {
                    syncAccountSelectionFromGlobal(preselectedAgain.getId());
                } else {
                    refreshAnalysis();
                }
            }
        });
    }

    /**
     * The array holds the latest editor text so the focus listener can read it from inside a
     * lambda. When the editor loses focus, that text is parsed with the picker's converter and set
     * as the value, which fires the picker's value listener.
     */
    private void commitTypedDateOnFocusLost(DatePicker picker) {
        TextField editor = picker.getEditor();
        final String[] lastTypedText = { editor.getText() };
        editor.textProperty().addListener((obs, oldVal, newVal) -> lastTypedText[0] = newVal);
        editor.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                picker.setValue(picker.getConverter().fromString(lastTypedText[0]));
            }
        });
    }

    /**
     * Summary cells read the fields of AnalysisRow directly, while detail cells resolve ids
     * through the lookup maps. The net, balance and amount cells right-align and add the
     * "negative-amount" style class when the underlying number is below zero.
     */
    private void setupTableColumns() {
        groupColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().label));
        payeeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().payeeName));
        categoryColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().categoryName));
        incomeColumn.setCellValueFactory(data -> new SimpleStringProperty(formatAmountOrDash(data.getValue().income)));
        expenseColumn.setCellValueFactory(data -> new SimpleStringProperty(formatAmountOrDash(data.getValue().expense)));
        netColumn.setCellValueFactory(data -> new SimpleStringProperty(formatAmountOrDash(data.getValue().getNet())));
        // Negativity is tested on the row's numeric net, not on the formatted text, which may be
        // "-" for zero.
        netColumn.setCellFactory(column -> new TableCell<>() {
            {
                setAlignment(Pos.CENTER_RIGHT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for different rows, so the class is removed first; otherwise a
                // cell that once held a negative value would keep the style.
                getStyleClass().remove("negative-amount");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    AnalysisRow row = getTableView().getItems().get(getIndex());
                    if (row.getNet() < 0) {
                        getStyleClass().add("negative-amount");
                    }
                }
            }
        });
        // Balances are formatted even when zero, unlike the income, expense and net columns, which
        // use formatAmountOrDash.
        balanceColumn.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().balance == null ? "-" : Formats.formatAmount(data.getValue().balance)));
        balanceColumn.setCellFactory(column -> new TableCell<>() {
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

        detailDateColumn.setCellValueFactory(data -> new SimpleStringProperty(
                Formats.formatDate(data.getValue().getDate())));
        detailTypeColumn.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().getType() == null ? "" : data.getValue().getType().toString()));
        detailCategoryColumn.setCellValueFactory(data -> {
            AccountTransaction transaction = data.getValue();
            // A category id with no entry in the map shows as "(Uncategorized)", the same as a
            // missing id.
            Category cat = transaction.getCategoryId() == null ? null : categoriesById.get(transaction.getCategoryId());
            return new SimpleStringProperty(cat == null ? "(Uncategorized)" : describeCategoryWithParent(cat));
        });
        detailPayeeColumn.setCellValueFactory(data -> {
            AccountTransaction transaction = data.getValue();
            Payee p = transaction.getPayeeId() == null ? null : payeesById.get(transaction.getPayeeId());
            return new SimpleStringProperty(p == null ? "(No Payee)" : p.getName());
        });
        detailInvoiceBillColumn.setCellValueFactory(data -> new SimpleStringProperty(
                describeInvoiceOrBill(data.getValue())));
        detailNotesColumn.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().getNotes() == null ? "" : data.getValue().getNotes()));
        // Shows the signed amount, so expenses appear negative here, while the summary columns
        // show expense totals as positive numbers.
        detailAmountColumn.setCellValueFactory(data -> new SimpleStringProperty(
                Formats.formatAmount(data.getValue().getSignedAmount())));
        detailAmountColumn.setCellFactory(column -> new TableCell<>() {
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
                    AccountTransaction transaction = getTableView().getItems().get(getIndex());
                    if (transaction.getSignedAmount() < 0) {
                        getStyleClass().add("negative-amount");
                    }
                }
            }
        });
    }

    /**
     * Shows one level of parent only, e.g. "Food > Groceries"; a parent id missing from
     * categoriesById falls back to the bare name.
     */
    private String describeCategoryWithParent(Category cat) {
        if (cat == null) {
            return "";
        }
        Category parent = cat.getParentId() == null ? null : categoriesById.get(cat.getParentId());
        return parent == null ? cat.getName() : parent.getName() + " > " + cat.getName();
    }

    /**
     * The same parent-qualified text is used for the drop-down list cells and, through the
     * converter, for the selected value.
     */
    private void setupCategoryFilterComboBox() {
        StringConverter<Category> converter = new StringConverter<>() {
            @Override
            public String toString(Category cat) {
                return describeCategoryWithParent(cat);
            }

            @Override
            public Category fromString(String string) {
                // Returns null because the category combo box is chosen from its list, not parsed
                // from typed text.
                return null;
            }
        };
        categoryFilterComboBox.setConverter(converter);
        categoryFilterComboBox.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Category cat, boolean empty) {
                super.updateItem(cat, empty);
                setText(empty ? null : describeCategoryWithParent(cat));
            }
        });
        // ComboBox<Category> button cell uses the shared StringConverter above by default.
    }

    /**
     * A null row clears the detail table and title; refreshAnalysis uses this to reset the details
     * before rebuilding the summary.
     */
    private void showDetails(AnalysisRow row) {
        if (row == null) {
            detailRows.clear();
            detailTitleLabel.setText("");
            return;
        }
        // Sorts a new list by date for display and leaves the row's own transaction list in the
        // order it was grouped.
        detailRows.setAll(row.transactions.stream()
                .sorted(Comparator.comparing(AccountTransaction::getDate))
                .toList());
        detailTitleLabel.setText("Transactions in \"" + row.label + "\" (" + detailRows.size() + ")");
    }

    /**
     * Zero shows as "-", so a month with income but no expense shows "-" in the expense column.
     */
    private String formatAmountOrDash(double amount) {
        return amount == 0 ? "-" : Formats.formatAmount(amount);
    }

    /**
     * Selects the combo entry whose id matches, or none if the id is null or not in the list. The
     * flag is cleared in finally, so an exception from setValue cannot leave syncing switched on.
     */
    private void syncAccountSelectionFromGlobal(Integer accountId) {
        syncingAccountFromGlobal = true;
        try {
            if (accountId == null) {
                accountComboBox.setValue(null);
                // The returns inside try skip the refresh at the end; when the value changes, the
                // combo listener has already refreshed.
                return;
            }
            for (Account acct : accountComboBox.getItems()) {
                if (acct.getId() == accountId) {
                    accountComboBox.setValue(acct);
                    return;
                }
            }
            // Reached only when no loaded account has that id; this path falls through to the
            // explicit refresh below.
            accountComboBox.setValue(null);
        } finally {
            syncingAccountFromGlobal = false;
        }
        refreshAnalysis();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Analysis");
    }

    /**
     * Each reset fires its own listener, so the analysis is recalculated once for each control
     * that is cleared.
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
     * With a category chosen, the list holds only payees whose ids CategoryDAO.findPayeeIds
     * returns for it; with none, it holds all payees. The current payee is kept, matched by id, if
     * it is still listed, and cleared otherwise.
     */
    private void refreshPayeeFilterOptions() {
        Category selected = categoryFilterComboBox.getValue();
        ObservableList<Payee> filteredPayees;
        if (selected == null) {
            filteredPayees = PayeeDAO.findAll();
        } else {
            Set<Integer> validPayeeIds = CategoryDAO.findPayeeIds(selected.getId());
            filteredPayees = FXCollections.observableArrayList();
            for (Payee payee : PayeeDAO.findAll()) {
                if (validPayeeIds.contains(payee.getId())) {
                    filteredPayees.add(payee);
                }
            }
        }

        Payee currentSelection = payeeFilterComboBox.getValue();
        // Replacing the items can drop the selection, so it was saved above and is restored here
        // when still valid.
        payeeFilterComboBox.setItems(filteredPayees);
        if (currentSelection != null && filteredPayees.stream().anyMatch(payee -> payee.getId() == currentSelection.getId())) {
            payeeFilterComboBox.setValue(currentSelection);
        } else {
            payeeFilterComboBox.setValue(null);
        }
    }

    /**
     * A category is a leaf when no other category names it as parent, so only categories without
     * children can be chosen as a filter. Each category is checked against all the others, which
     * is quadratic in the category count. The list is sorted case-insensitively by its "Parent >
     * Child" text.
     */
    private ObservableList<Category> loadLeafCategories() {
        List<Category> all = CategoryDAO.findAll();
        ObservableList<Category> leaves = FXCollections.observableArrayList();
        for (Category cat : all) {
            boolean isLeaf = all.stream().noneMatch(other -> other.getParentId() != null && other.getParentId() == cat.getId());
            if (isLeaf) {
                leaves.add(cat);
            }
        }
        leaves.sort(Comparator.comparing(this::describeCategoryWithParent, String.CASE_INSENSITIVE_ORDER));
        return leaves;
    }

    /**
     * Reads every filter and rebuilds the lookup maps first, because the filter, the grouping and
     * the cells all depend on them. It then groups the matching transactions and drops rows
     * outside the amount bounds. The totals cover only the rows that remain.
     */
    private void refreshAnalysis() {
        Account account = accountComboBox.getValue();
        // Clearing first also clears the selection, so the detail table never shows transactions
        // from an earlier grouping.
        analysisRows.clear();
        showDetails(null);
        if (account == null) {
            // With no account the totals read zero and both tables stay empty.
            updateSummaryLabels(0, 0);
            return;
        }

        LocalDate startFilter = startDateFilterPicker.getValue();
        LocalDate endFilter = endDateFilterPicker.getValue();
        Payee payeeFilter = payeeFilterComboBox.getValue();
        Category categoryFilter = categoryFilterComboBox.getValue();
        // Amount bounds are optional; a null from parseAmount (for example, from an empty field)
        // means no bound on that side.
        Double minAmount = Formats.parseAmount(minAmountField.getText());
        Double maxAmount = Formats.parseAmount(maxAmountField.getText());
        String searchQuery = searchField.getText();

        categoriesById = new HashMap<>();
        for (Category cat : CategoryDAO.findAll()) {
            categoriesById.put(cat.getId(), cat);
        }
        payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeesById.put(payee.getId(), payee);
        }
        invoiceNumbersById = new HashMap<>();
        for (Invoice invoice : InvoiceDAO.findAll()) {
            invoiceNumbersById.put(invoice.getId(), invoice.getInvoiceNumber());
        }
        billReferencesById = new HashMap<>();
        for (Bill bill : BillDAO.findAll()) {
            billReferencesById.put(bill.getId(), bill.getVendorReference());
        }

        FilteredList<AccountTransaction> all = AccountTransactionDAO.findByAccount(account.getId())
                .filtered(transaction -> {
                    // Transfers are left out of every group and total, since they are neither
                    // income nor expense.
                    if (transaction.getType() == TransactionType.TRANSFER) {
                        return false;
                    }

                    LocalDate date = transaction.getDate();
                    // Both date bounds are inclusive: a transaction dated on the start or end date
                    // is kept.
                    if (startFilter != null && date.isBefore(startFilter)) {
                        return false;
                    }
                    if (endFilter != null && date.isAfter(endFilter)) {
                        return false;
                    }
                    if (payeeFilter != null) {
                        // When a payee or category filter is set, transactions with no payee or no
                        // category are excluded.
                        if (transaction.getPayeeId() == null || transaction.getPayeeId() != payeeFilter.getId()) {
                            return false;
                        }
                    }
                    if (categoryFilter != null) {
                        if (transaction.getCategoryId() == null || transaction.getCategoryId() != categoryFilter.getId()) {
                            return false;
                        }
                    }
                    return matchesSearch(transaction, categoriesById, payeesById, searchQuery);
                });

        GroupBy groupBy = groupByComboBox.getValue();
        if (groupBy == null) {
            groupBy = GroupBy.MONTH;
        }
        // Only the date groupings keep chronological order; the category and payee groupings sort
        // by name through their TreeMap keys.
        List<AnalysisRow> rows = switch (groupBy) {
            case DAY -> groupByDay(all);
            case WEEK -> groupByWeek(all);
            case MONTH -> groupByMonth(all);
            case YEAR -> groupByYear(all);
            case CATEGORY -> groupByCategory(all);
            case CATEGORY_PARENT -> groupByCategoryParent(all);
            case PAYEE -> groupByPayee(all);
        };

        List<AnalysisRow> filteredRows = new ArrayList<>();
        double totalIncome = 0;
        double totalExpense = 0;
        for (AnalysisRow row : rows) {
            // The bounds test a row's gross activity, not its net: income 100 and expense 40 give
            // 140, so a minimum of 150 drops that row, and a maximum of 120 drops it too.
            double amount = row.income + row.expense;
            if ((minAmount != null && amount < minAmount) || (maxAmount != null && amount > maxAmount)) {
                continue;
            }
            filteredRows.add(row);
            totalIncome += row.income;
            totalExpense += row.expense;
        }

        analysisRows.setAll(filteredRows);
        updateSummaryLabels(totalIncome, totalExpense);
    }

    /**
     * A blank query matches everything. Otherwise the trimmed query is looked for, ignoring case,
     * as a substring of one space-joined string of date, type, category name, payee name, invoice
     * or bill reference, formatted amount, reconciliation word and notes. Only the category's own
     * name is searched, not its parent.
     */
    private boolean matchesSearch(AccountTransaction transaction, Map<Integer, Category> categoriesById,
            Map<Integer, Payee> payeesById, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        Category cat = transaction.getCategoryId() == null ? null : categoriesById.get(transaction.getCategoryId());
        Payee payee = transaction.getPayeeId() == null ? null : payeesById.get(transaction.getPayeeId());
        String haystack = String.join(" ",
                Formats.formatDate(transaction.getDate()),
                transaction.getType() == null ? "" : transaction.getType().toString(),
                cat == null ? "" : cat.getName(),
                payee == null ? "" : payee.getName(),
                describeInvoiceOrBill(transaction),
                Formats.formatAmount(transaction.getAmount()),
                transaction.isReconciled() ? "reconciled" : "unreconciled",
                transaction.getNotes() == null ? "" : transaction.getNotes()).toLowerCase();
        return haystack.contains(query.trim().toLowerCase());
    }

    /**
     * An invoice link takes precedence over a bill link; an id with no entry in the lookup map
     * gives an empty string.
     */
    private String describeInvoiceOrBill(AccountTransaction transaction) {
        if (transaction.getInvoiceId() != null) {
            return invoiceNumbersById.getOrDefault(transaction.getInvoiceId(), "");
        }
        if (transaction.getBillId() != null) {
            String reference = billReferencesById.get(transaction.getBillId());
            return reference == null ? "" : reference;
        }
        return "";
    }

    private void updateSummaryLabels(double totalIncome, double totalExpense) {
        double net = totalIncome - totalExpense;
        totalIncomeLabel.setText(Formats.formatAmount(totalIncome));
        totalExpenseLabel.setText(Formats.formatAmount(totalExpense));
        netLabel.setText(Formats.formatAmount(net));
        // Only the net label is styled, since the income and expense totals are non-negative sums.
        Formats.styleNegativeAmount(netLabel, net);
    }

    /**
     * TreeMap keys keep the days in chronological order. Each row also gets the account balance at
     * the end of that day.
     */
    private List<AnalysisRow> groupByDay(List<AccountTransaction> transactions) {
        Map<LocalDate, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            accumulate(totals, transaction.getDate(), transaction);
        }
        Map<LocalDate, Double> balanceByDate = computeDailyBalances(totals.keySet());
        return totals.entrySet().stream()
                .map(entry -> {
                    AnalysisRow row = new AnalysisRow(Formats.formatDate(entry.getKey()),
                            entry.getValue().income, entry.getValue().expense, entry.getValue().transactions);
                    row.balance = balanceByDate.get(entry.getKey());
                    return row;
                })
                .toList();
    }

    /**
     * Starts from the opening balance and adds the signed amount of every account transaction,
     * including transfers and ignoring the filters, so the figure is the true account balance at
     * the end of each listed day. The loop stops at the first transaction after the latest listed
     * day, which relies on findByAccount returning transactions in date order. Example: opening
     * 500, +200 on day one and -50 on day two give 700 and 650.
     */
    private Map<LocalDate, Double> computeDailyBalances(Set<LocalDate> relevantDates) {
        Map<LocalDate, Double> balanceByDate = new HashMap<>();
        Account account = accountComboBox.getValue();
        if (account == null || relevantDates.isEmpty()) {
            return balanceByDate;
        }
        LocalDate lastDate = Collections.max(relevantDates);
        double runningBalance = account.getOpeningBalance();
        for (AccountTransaction transaction : AccountTransactionDAO.findByAccount(account.getId())) {
            LocalDate date = transaction.getDate();
            if (date.isAfter(lastDate)) {
                break;
            }
            runningBalance += transaction.getSignedAmount();
            if (relevantDates.contains(date)) {
                balanceByDate.put(date, runningBalance);
            }
        }
        return balanceByDate;
    }

    private List<AnalysisRow> groupByWeek(List<AccountTransaction> transactions) {
        Map<LocalDate, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            // Weeks start on Monday: a Wednesday maps to the Monday two days earlier, and a Monday
            // maps to itself.
            LocalDate weekStart = transaction.getDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            accumulate(totals, weekStart, transaction);
        }
        return totals.entrySet().stream()
                .map(entry -> new AnalysisRow("Week of " + Formats.formatDate(entry.getKey()),
                        entry.getValue().income, entry.getValue().expense, entry.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByMonth(List<AccountTransaction> transactions) {
        Map<YearMonth, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            accumulate(totals, YearMonth.from(transaction.getDate()), transaction);
        }
        return totals.entrySet().stream()
                .map(entry -> new AnalysisRow(entry.getKey().toString(),
                        entry.getValue().income, entry.getValue().expense, entry.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByYear(List<AccountTransaction> transactions) {
        Map<Year, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            accumulate(totals, Year.from(transaction.getDate()), transaction);
        }
        return totals.entrySet().stream()
                .map(entry -> new AnalysisRow(entry.getKey().toString(),
                        entry.getValue().income, entry.getValue().expense, entry.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByCategory(List<AccountTransaction> transactions) {
        Map<String, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            Category cat = transaction.getCategoryId() == null ? null : categoriesById.get(transaction.getCategoryId());
            // Groups by the full "Parent > Child" text, so categories with the same name under
            // different parents stay separate. The String keys sort case-sensitively.
            String name = cat == null ? "(Uncategorized)" : describeCategoryWithParent(cat);
            accumulate(totals, name, transaction);
        }
        return totals.entrySet().stream()
                .map(entry -> new AnalysisRow(entry.getKey(), entry.getKey(), "",
                        entry.getValue().income, entry.getValue().expense, entry.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByCategoryParent(List<AccountTransaction> transactions) {
        Map<String, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            Category cat = transaction.getCategoryId() == null ? null : categoriesById.get(transaction.getCategoryId());
            String name;
            if (cat == null) {
                name = "(Uncategorized)";
            } else if (cat.getParentId() == null) {
                name = cat.getName();
            } else {
                Category parent = categoriesById.get(cat.getParentId());
                name = parent == null ? cat.getName() : parent.getName();
            }
            accumulate(totals, name, transaction);
        }
        return totals.entrySet().stream()
                .map(entry -> new AnalysisRow(entry.getKey(), entry.getKey(), "",
                        entry.getValue().income, entry.getValue().expense, entry.getValue().transactions))
                .toList();
    }

    private List<AnalysisRow> groupByPayee(List<AccountTransaction> transactions) {
        // Builds its own payee map from a fresh PayeeDAO load instead of using the payeesById
        // field.
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeesById.put(payee.getId(), payee);
        }
        Map<String, Accumulator> totals = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            Payee payee = transaction.getPayeeId() == null ? null : payeesById.get(transaction.getPayeeId());
            String name = payee == null ? "(No Payee)" : payee.getName();
            accumulate(totals, name, transaction);
        }
        return totals.entrySet().stream()
                .map(entry -> new AnalysisRow(entry.getKey(), "", entry.getKey(),
                        entry.getValue().income, entry.getValue().expense, entry.getValue().transactions))
                .toList();
    }

    /**
     * Adds the transaction's amount to the group's income if its type is INCOME and to its expense
     * otherwise, and keeps the transaction for the detail table. Example: INCOME 100 and EXPENSE
     * 30 in one key give income 100 and expense 30. Transfers never get here because
     * refreshAnalysis filters them out first.
     */
    private <K> void accumulate(Map<K, Accumulator> totals, K key, AccountTransaction transaction) {
        Accumulator acc = totals.computeIfAbsent(key, k -> new Accumulator());
        if (transaction.getType() == TransactionType.INCOME) {
            acc.income += transaction.getAmount();
        } else {
            acc.expense += transaction.getAmount();
        }
        acc.transactions.add(transaction);
    }
}
