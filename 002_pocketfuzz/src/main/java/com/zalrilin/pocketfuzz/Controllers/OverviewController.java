/*
 * Shows one account's details and three charts, limited to an optional date window. The account
 * dropdown is kept in step with the app-wide selected account in Model; one flag stops each side
 * from echoing the other's change. Period presets derive the End Date from the Start Date; a
 * second flag keeps those programmatic writes from clearing the preset. Every change ends in
 * refreshOverview, which loads the account's transactions, computes running balances and passes
 * the in-window transactions to the pie and bar chart builders. The account list is reloaded each
 * time the view is attached to a new parent.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountType;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class OverviewController implements Initializable {

    /**
     * Month labels for the income/expense bar categories: abbreviated month name plus two-digit
     * year, formatted in the default locale.
     */
    private static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormatter.ofPattern("MMM yy");

    /**
     * Watched only for parent changes, which mark the moment the screen is shown again.
     */
    @FXML
    private VBox root;

    @FXML
    private ComboBox<Account> accountComboBox;

    @FXML
    private ComboBox<OverviewPeriod> periodComboBox;

    @FXML
    private DatePicker startDateFilterPicker;

    @FXML
    private DatePicker endDateFilterPicker;

    @FXML
    private Button clearDateFilterButton;

    @FXML
    private Label accountTypeLabel;

    @FXML
    private Label openingDateLabel;

    @FXML
    private Label openingBalanceLabel;

    @FXML
    private Label currentBalanceCaptionLabel;

    @FXML
    private Label currentBalanceLabel;

    /**
     * X values are epoch-day numbers, so dates can be placed on a numeric axis. setupBalanceAxis
     * converts them back to dates for the tick labels.
     */
    @FXML
    private LineChart<Number, Number> balanceChart;

    @FXML
    private NumberAxis balanceXAxis;

    @FXML
    private PieChart categoryPieChart;

    @FXML
    private BarChart<String, Number> incomeExpenseChart;

    // Guard against feedback loops between the account dropdown on this screen and the app-wide
    // selected account kept in the Model.
    private boolean syncingAccountFromGlobal = false;

    // Guard so that date changes made programmatically for a period preset don't clear the
    // preset or trigger another end-date recalculation.
    private boolean applyingPeriodPreset = false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs before any transaction lookup, because refreshOverview below queries transactions
        // during initialize.
        AccountTransactionDAO.initSchema();
        accountComboBox.setItems(AccountDAO.findAll());
        // User picks are pushed to Model. Picks made by syncAccountSelectionFromGlobal are not
        // pushed back. Both cases refresh the charts.
        accountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (!syncingAccountFromGlobal) {
                Model.getInstance().setSelectedAccount(newValue);
            }
            refreshOverview();
        });

        // Matches on id rather than on the Account object, because the dropdown holds its own list
        // from AccountDAO.findAll.
        Model.getInstance().selectedAccountProperty().addListener((obs, oldValue, newValue) ->
                syncAccountSelectionFromGlobal(newValue == null ? null : newValue.getId()));

        setupBalanceAxis();

        periodComboBox.setItems(FXCollections.observableArrayList(OverviewPeriod.values()));
        // Clearing the preset (null) does nothing here. Otherwise an empty Start Date is seeded
        // with today under the guard, so the start listener does not recalculate mid-update; the
        // end date is then derived once.
        periodComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            if (startDateFilterPicker.getValue() == null) {
                applyingPeriodPreset = true;
                try {
                    startDateFilterPicker.setValue(LocalDate.now());
                } finally {
                    applyingPeriodPreset = false;
                }
            }
            recalculateEndDate();
            refreshOverview();
        });

        startDateFilterPicker.setConverter(Formats.dateConverter());
        endDateFilterPicker.setConverter(Formats.dateConverter());

        // While a preset is active, a new Start Date shifts the End Date so the span is kept. The
        // guard skips this when the start change itself comes from applying a preset.
        startDateFilterPicker.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!applyingPeriodPreset && periodComboBox.getValue() != null) {
                recalculateEndDate();
            }
            refreshOverview();
        });
        // A hand-edited End Date no longer matches the span, so the preset is dropped. Guarded
        // writes return early, and the caller that made them refreshes instead.
        endDateFilterPicker.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (applyingPeriodPreset) {
                return;
            }
            periodComboBox.setValue(null);
            refreshOverview();
        });

        // Pre-select whichever account the user last picked anywhere in the app.
        Account globalAccount = Model.getInstance().getSelectedAccount();
        // Restores the last account picked anywhere in the app. The dropdown listener then
        // refreshes, because the value changes from empty.
        if (globalAccount != null) {
            syncAccountSelectionFromGlobal(globalAccount.getId());
        }

        // Draws the initial state, or blanks it when no account is selected.
        refreshOverview();

        // Refresh the account dropdown every time this screen is shown again, in case accounts
        // were added/edited/deleted on another screen in the meantime.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            // The account list is reloaded when the screen is re-added, which can drop the current
            // selection. The global account is therefore re-applied by id; with none set, only a
            // refresh is needed.
            if (newParent != null) {
                accountComboBox.setItems(AccountDAO.findAll());
                Account reattachedGlobalAccount = Model.getInstance().getSelectedAccount();
                if (reattachedGlobalAccount != null) {
                    syncAccountSelectionFromGlobal(reattachedGlobalAccount.getId());
                } else {
                    refreshOverview();
                }
            }
        });
    }

    /**
     * Renders the balance chart's x-axis (epoch-day numbers) as formatted dates.
     */
    private void setupBalanceAxis() {
        balanceXAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number value) {
                // Tick positions can be fractional; longValue truncates toward zero, so 19000.7
                // labels as epoch day 19000.
                return Formats.formatDate(LocalDate.ofEpochDay(value.longValue()));
            }

            @Override
            public Number fromString(String string) {
                return null;
            }
        });
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Overview");
    }

    @FXML
    private void handleClearDateFilter() {
        // The period is cleared first, so the start-date listener below finds no preset and does
        // not recompute an End Date it is about to lose.
        applyingPeriodPreset = true;
        try {
            periodComboBox.setValue(null);
        } finally {
            applyingPeriodPreset = false;
        }
        startDateFilterPicker.setValue(null);
        endDateFilterPicker.setValue(null);
    }

    /**
     * Sets the End Date picker to match the currently selected period preset, measured forward
     * from the current Start Date.
     */
    private void recalculateEndDate() {
        OverviewPeriod period = periodComboBox.getValue();
        LocalDate start = startDateFilterPicker.getValue();
        if (period == null || start == null) {
            return;
        }

        // The span is inclusive. Starting on the 10th, MONTH ends on the 9th of the next month and
        // WEEK ends six days later, giving seven days in all.
        LocalDate end = switch (period) {
            case DAY -> start;
            case WEEK -> start.plusDays(6);
            case MONTH -> start.plusMonths(1).minusDays(1);
            case QUARTER -> start.plusMonths(3).minusDays(1);
            case YEAR -> start.plusYears(1).minusDays(1);
        };

        // Without the guard, the end-date listener would treat this write as a manual edit and
        // reset the preset.
        applyingPeriodPreset = true;
        try {
            endDateFilterPicker.setValue(end);
        } finally {
            applyingPeriodPreset = false;
        }
    }

    private void syncAccountSelectionFromGlobal(Integer accountId) {
        // The early returns skip the trailing refresh. Those paths rely on the dropdown listener,
        // which fires only when the value actually changes. Only the no-match path refreshes
        // explicitly.
        syncingAccountFromGlobal = true;
        try {
            if (accountId == null) {
                accountComboBox.setValue(null);
                return;
            }
            for (Account account : accountComboBox.getItems()) {
                if (account.getId() == accountId) {
                    accountComboBox.setValue(account);
                    return;
                }
            }
            accountComboBox.setValue(null);
        } finally {
            syncingAccountFromGlobal = false;
        }
        refreshOverview();
    }

    private void refreshOverview() {
        Account account = accountComboBox.getValue();
        // No selected account, or an id that matched no account, leaves every label and chart
        // empty.
        if (account == null) {
            clearOverview();
            return;
        }

        // All account types are loaded on every refresh just to resolve one name. An unknown type
        // id shows as a blank label.
        Map<Integer, AccountType> accountTypesById = new HashMap<>();
        for (AccountType type : AccountTypeDAO.findAll()) {
            accountTypesById.put(type.getId(), type);
        }
        AccountType accountType = accountTypesById.get(account.getAccountTypeId());
        accountTypeLabel.setText(accountType == null ? "" : accountType.getName());
        openingDateLabel.setText(Formats.formatDate(account.getOpeningDate()));
        openingBalanceLabel.setText(Formats.formatAmount(account.getOpeningBalance()));
        Formats.styleNegativeAmount(openingBalanceLabel, account.getOpeningBalance());

        // Transactions are walked oldest -> newest to carry the balance forward through time.
        List<AccountTransaction> transactions = new ArrayList<>(AccountTransactionDAO.findByAccount(account.getId()));

        // Used only as the first chart point when no Start Date is set.
        LocalDate openingDate = account.getOpeningDate() == null ? LocalDate.now() : account.getOpeningDate();
        LocalDate startFilter = startDateFilterPicker.getValue();
        LocalDate endFilter = endDateFilterPicker.getValue();

        // Pre-roll the running balance with every transaction that happened strictly before the
        // chosen Start Date, so even when the chart window begins partway through the account's
        // history, the y-values shown are the account's true balance on every date shown (not a
        // balance that's reset to the account's opening balance).
        double openingBalanceAsOfStart = account.getOpeningBalance();
        // The loop stops at the first transaction on or after the Start Date, which relies on
        // findByAccount returning oldest first. Example: opening balance 100, then -20 before the
        // start and +50 after it, gives a starting balance of 80.
        if (startFilter != null) {
            for (AccountTransaction transaction : transactions) {
                if (transaction.getDate().isBefore(startFilter)) {
                    openingBalanceAsOfStart += transaction.getSignedAmount();
                } else {
                    break;
                }
            }
        }

        // The line always begins with a point at this date, carrying the pre-rolled balance.
        LocalDate seriesStartDate = startFilter != null ? startFilter : openingDate;

        // trueBalance  - the account's real running balance across its entire recorded history.
        // balanceAsOfEndFilter - the running balance as of the last transaction at or before the
        //               chosen End Date (or end of history, when no filter is set); shown in the
        //               Current Balance readout.
        // windowedBalance - a separate running balance used only to draw the line series,
        //               starting from the pre-rolled opening-balance-as-of-Start-Date above.
        double trueBalance = account.getOpeningBalance();
        // Example: opening 100, +50 inside the window, -30 after the End Date. trueBalance ends at
        // 120, while balanceAsOfEndFilter stays at 150.
        double balanceAsOfEndFilter = account.getOpeningBalance();
        double windowedBalance = openingBalanceAsOfStart;

        XYChart.Series<Number, Number> balanceSeries = new XYChart.Series<>();
        balanceSeries.setName(account.getName());
        balanceSeries.getData().add(new XYChart.Data<>(seriesStartDate.toEpochDay(), windowedBalance));

        List<AccountTransaction> filteredTransactions = new ArrayList<>();
        for (AccountTransaction transaction : transactions) {
            LocalDate txDate = transaction.getDate();
            trueBalance += transaction.getSignedAmount();
            if (endFilter == null || !txDate.isAfter(endFilter)) {
                balanceAsOfEndFilter = trueBalance;
            }

            // Both bounds are inclusive; a null bound leaves that side open.
            boolean afterStart = startFilter == null || !txDate.isBefore(startFilter);
            boolean beforeEnd = endFilter == null || !txDate.isAfter(endFilter);
            if (afterStart && beforeEnd) {
                windowedBalance += transaction.getSignedAmount();
                balanceSeries.getData().add(new XYChart.Data<>(txDate.toEpochDay(), windowedBalance));
                filteredTransactions.add(transaction);
            }
        }

        // setAll replaces the previous account's series instead of stacking onto it.
        balanceChart.getData().setAll(balanceSeries);

        // The caption names the End Date when one is set, because the figure is then not the
        // latest balance.
        currentBalanceCaptionLabel.setText(endFilter == null
                ? "Current Balance:"
                : "Balance as of " + Formats.formatDate(endFilter) + ":");
        currentBalanceLabel.setText(Formats.formatAmount(balanceAsOfEndFilter));
        Formats.styleNegativeAmount(currentBalanceLabel, balanceAsOfEndFilter);

        updateCategoryPieChart(filteredTransactions);
        updateIncomeExpenseChart(filteredTransactions);
    }

    /**
     * Only expenses are counted, using the unsigned amount and the window-filtered list. Slices
     * are keyed by category name, so two categories with the same name merge. The TreeMap orders
     * slices alphabetically. Missing or unknown category ids fall under "(Uncategorized)".
     */
    private void updateCategoryPieChart(List<AccountTransaction> transactions) {
        Map<Integer, Category> categoriesById = new HashMap<>();
        for (Category category : CategoryDAO.findAll()) {
            categoriesById.put(category.getId(), category);
        }

        Map<String, Double> expenseByCategory = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            if (transaction.getType() != TransactionType.EXPENSE) {
                continue;
            }
            Category category = transaction.getCategoryId() == null ? null : categoriesById.get(transaction.getCategoryId());
            String name = category == null ? "(Uncategorized)" : category.getName();
            expenseByCategory.merge(name, transaction.getAmount(), Double::sum);
        }

        List<PieChart.Data> pieData = new ArrayList<>();
        for (Map.Entry<String, Double> entry : expenseByCategory.entrySet()) {
            pieData.add(new PieChart.Data(entry.getKey(), entry.getValue()));
        }
        categoryPieChart.setData(FXCollections.observableArrayList(pieData));
    }

    private void updateIncomeExpenseChart(List<AccountTransaction> transactions) {
        // Index 0 holds income and index 1 holds expense. Every type other than INCOME and
        // TRANSFER counts as expense. The TreeMap keeps months in ascending order.
        Map<YearMonth, double[]> byMonth = new TreeMap<>();
        for (AccountTransaction transaction : transactions) {
            if (transaction.getType() == TransactionType.TRANSFER) {
                continue;
            }
            double[] amounts = byMonth.computeIfAbsent(YearMonth.from(transaction.getDate()), key -> new double[2]);
            if (transaction.getType() == TransactionType.INCOME) {
                amounts[0] += transaction.getAmount();
            } else {
                amounts[1] += transaction.getAmount();
            }
        }

        List<YearMonth> recentMonths = new ArrayList<>(byMonth.keySet());
        // Keeps the last 12 months that have data. These need not be consecutive calendar months,
        // because months without transactions have no entry.
        if (recentMonths.size() > 12) {
            recentMonths = recentMonths.subList(recentMonths.size() - 12, recentMonths.size());
        }

        XYChart.Series<String, Number> incomeSeries = new XYChart.Series<>();
        incomeSeries.setName("Income");
        XYChart.Series<String, Number> expenseSeries = new XYChart.Series<>();
        expenseSeries.setName("Expense");

        for (YearMonth month : recentMonths) {
            double[] amounts = byMonth.get(month);
            String label = month.format(MONTH_FORMATTER);
            incomeSeries.getData().add(new XYChart.Data<>(label, amounts[0]));
            expenseSeries.getData().add(new XYChart.Data<>(label, amounts[1]));
        }

        incomeExpenseChart.getData().setAll(incomeSeries, expenseSeries);
    }

    /**
     * Labels and charts are reset without touching the filter controls, so the chosen window
     * survives until an account is selected again.
     */
    private void clearOverview() {
        accountTypeLabel.setText("");
        openingDateLabel.setText("");
        openingBalanceLabel.setText("");
        currentBalanceCaptionLabel.setText("Current Balance");
        currentBalanceLabel.setText("");
        balanceChart.getData().clear();
        categoryPieChart.getData().clear();
        incomeExpenseChart.getData().clear();
    }

    /**
     * Quick preset date ranges available in the Period dropdown. Picking one sets the End Date
     * from the Start Date (which defaults to today when empty) according to the chosen span.
     */
    private enum OverviewPeriod {
        /**
         * toString returns the label, which is the text the Period dropdown displays.
         */
        DAY("Day"),
        WEEK("Week"),
        MONTH("Month"),
        QUARTER("Quarter"),
        YEAR("Year");

        private final String label;

        OverviewPeriod(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
