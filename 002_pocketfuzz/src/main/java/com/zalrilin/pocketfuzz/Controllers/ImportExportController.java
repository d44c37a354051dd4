/*
 * Moves the application's records between the database and CSV files, one data type at a time,
 * driven by a combo box and two buttons. Export loads the records of the chosen type through its
 * DAO, replaces foreign-key ids with the names of the linked account types, accounts, categories
 * and payees, and writes a header row followed by one row per record. Import reads a file, treats
 * its first row as a header, and passes the remaining rows to a per-type method. That method
 * resolves names back to ids, checks a plan limit before each create for every type except tasks,
 * and collects a created count and per-row errors in an ImportResult, which handleImport turns
 * into a single alert. The column positions in each export header are the same indexes the import
 * methods read with field, so the two sides must be changed together.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountType;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.Recurring;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.Task;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskPriority;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.CsvUtil;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Imports and exports the application's data as CSV.
 *
 * Export writes one CSV file per data type the user chooses. Import reads a CSV file
 * for one data type and creates records from its rows.
 *
 * Import is deliberately forgiving: rows are matched to existing records by name, any
 * row that cannot be resolved is reported and skipped, and categories are imported in
 * passes so a child row may precede its parent in the file.
 */
public class ImportExportController implements Initializable {

    /**
     * The label is what the combo box and the alert messages show. name() is used only for the
     * suggested export file name, so TRANSACTIONS suggests "transactions.csv".
     */
    private enum DataType {
        TRANSACTIONS("Transactions"),
        PAYEES("Payees"),
        RECURRING("Recurring"),
        TASKS("Tasks"),
        ACCOUNTS("Accounts"),
        CATEGORIES("Categories");

        private final String label;
        DataType(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * Injected from the FXML. Its value selects the data type for both export and import, and a
     * null value makes both handlers return without doing anything.
     */
    @FXML private ComboBox<DataType> dataTypeComboBox;
    @FXML private Button exportButton;
    @FXML private Button importButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The schema setup for these three DAOs runs every time the view is initialized, before
        // the combo box is filled, so it has finished before either button can trigger a DAO
        // query.
        AccountTransactionDAO.initSchema();
        TaskDAO.initSchema();
        AppSettingDAO.initSchema();
        dataTypeComboBox.setItems(FXCollections.observableArrayList(DataType.values()));
        // Starts with Transactions selected, so the handlers normally get a non-null value unless
        // the selection is cleared.
        dataTypeComboBox.setValue(DataType.TRANSACTIONS);
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Import / Export");
    }

    // ── Export ────────────────────────────────────────────────────────────────

    @FXML
    private void handleExport() {
        DataType type = dataTypeComboBox.getValue();
        if (type == null) return;

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export " + type);
        // The file name comes from the enum constant name rather than the label. For RECURRING the
        // suggested name is "recurring.csv".
        chooser.setInitialFileName(type.name().toLowerCase() + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File file = chooser.showSaveDialog(windowOf(exportButton));
        // A null file means the user cancelled the dialog, and in that case nothing is written and
        // no alert is shown.
        if (file == null) return;

        try {
            // The rows are built completely in memory before the write starts, so any exception
            // thrown while building them is not covered by the IOException handler.
            CsvUtil.writeRows(file.toPath(), buildExportRows(type));
            showAlert(Alert.AlertType.INFORMATION, "Export complete",
                    "Exported " + type.toString().toLowerCase() + " to " + file.getName() + ".");
        } catch (IOException e) {
            showAlert(Alert.AlertType.WARNING, "Export failed", "Could not write file: " + e.getMessage());
        }
    }

    /**
     * Builds the export rows with the header row first, because import skips index 0 as the
     * header. Every column index here must line up with the field(row, n) calls in the matching
     * import method. This is a switch statement, not an expression, so a DataType constant with no
     * case here would silently produce an empty list.
     */
    private List<List<String>> buildExportRows(DataType type) {
        List<List<String>> rows = new ArrayList<>();
        switch (type) {
            case PAYEES -> {
                rows.add(List.of("Name", "Notes"));
                for (Payee p : PayeeDAO.findAll()) {
                    rows.add(List.of(nullToEmpty(p.getName()), nullToEmpty(p.getNotes())));
                }
            }
            case ACCOUNTS -> {
                rows.add(List.of("Name", "AccountType", "OpeningDate", "OpeningBalance", "Notes"));
                // Account types are indexed by id once, so each account row costs one map lookup
                // instead of a query.
                Map<Integer, AccountType> typesById = new HashMap<>();
                for (AccountType at : AccountTypeDAO.findAll()) typesById.put(at.getId(), at);
                for (Account a : AccountDAO.findAll()) {
                    AccountType at = typesById.get(a.getAccountTypeId());
                    // An account whose type id has no match exports an empty type name. Importing
                    // that row back then fails with "account type '' not found", because
                    // findAccountTypeByName returns null for a blank name.
                    rows.add(List.of(nullToEmpty(a.getName()),
                            at == null ? "" : at.getName(),
                            nullToEmpty(isoDate(a.getOpeningDate())),
                            String.valueOf(a.getOpeningBalance()),
                            nullToEmpty(a.getNotes())));
                }
            }
            case CATEGORIES -> {
                rows.add(List.of("Name", "Parent", "Notes"));
                Map<Integer, Category> categoriesById = loadCategoriesById();
                // Values come out in HashMap order, not parent-before-child order. This is one
                // reason importCategories has to resolve parents in several passes.
                for (Category c : categoriesById.values()) {
                    if (c.isTopLevel()) continue;   // the top-level container is not exported
                    Category parent = categoriesById.get(c.getParentId());
                    // Only the immediate parent's name is written. A category whose parent id is
                    // not in the map exports an empty Parent, which importCategories later reports
                    // as a missing parent.
                    rows.add(List.of(nullToEmpty(c.getName()),
                            parent == null ? "" : parent.getName(),
                            nullToEmpty(c.getNotes())));
                }
            }
            case TASKS -> {
                rows.add(List.of("Name", "Priority", "DueDate", "NotificationsEnabled",
                        "NotificationThresholdDays", "Completed", "CompletionDate", "Notes"));
                for (Task t : TaskDAO.findAll()) {
                    // Priority is written with name(), and importTasks reads it back with valueOf
                    // after upper-casing, so exported values round-trip exactly.
                    rows.add(List.of(nullToEmpty(t.getName()),
                            t.getPriority().name(),
                            nullToEmpty(isoDate(t.getDueDate())),
                            String.valueOf(t.isNotificationsEnabled()),
                            String.valueOf(t.getNotificationThresholdDays()),
                            String.valueOf(t.isCompleted()),
                            nullToEmpty(isoDate(t.getCompletionDate())),
                            nullToEmpty(t.getNotes())));
                }
            }
            case RECURRING -> {
                rows.add(List.of("Account", "Type", "Category", "TransferAccount", "Payee", "Amount",
                        "Frequency", "StartDate", "EndDate", "NumberOfTransactions", "Notes"));
                Map<Integer, Account> accountsById = loadAccountsById();
                Map<Integer, Category> categoriesById = loadCategoriesById();
                Map<Integer, Payee> payeesById = loadPayeesById();
                for (Recurring r : RecurringDAO.findAll()) {
                    Account account = accountsById.get(r.getAccountId());
                    Account transferAccount = r.getTransferAccountId() == null ? null
                            : accountsById.get(r.getTransferAccountId());
                    Category category = r.getCategoryId() == null ? null
                            : categoriesById.get(r.getCategoryId());
                    Payee payee = r.getPayeeId() == null ? null : payeesById.get(r.getPayeeId());
                    // The Category column uses the "Parent > Child" form from
                    // describeCategoryWithParent, so resolveCategoryByPath can tell apart
                    // categories that share a name under different parents. A referenced account,
                    // category or payee that is missing from its map is written as an empty string
                    // rather than failing the export.
                    rows.add(List.of(account == null ? "" : account.getName(),
                            r.getType().name(),
                            describeCategoryWithParent(category, categoriesById),
                            transferAccount == null ? "" : transferAccount.getName(),
                            payee == null ? "" : payee.getName(),
                            String.valueOf(r.getAmount()),
                            r.getFrequency().name(),
                            isoDate(r.getStartDate()),
                            nullToEmpty(isoDate(r.getEndDate())),
                            r.getNumberOfTransactions() == null ? "" : String.valueOf(r.getNumberOfTransactions()),
                            nullToEmpty(r.getNotes())));
                }
            }
            // Same column layout as RECURRING for the first five columns, so the two import
            // methods share their account, type, category, transfer and payee resolution logic
            // column for column.
            case TRANSACTIONS -> {
                rows.add(List.of("Account", "Type", "Category", "TransferAccount", "Payee", "Date",
                        "Amount", "Reconciled", "Notes"));
                Map<Integer, Account> accountsById = loadAccountsById();
                Map<Integer, Category> categoriesById = loadCategoriesById();
                Map<Integer, Payee> payeesById = loadPayeesById();
                for (AccountTransaction t : AccountTransactionDAO.findAll()) {
                    Account account = accountsById.get(t.getAccountId());
                    Account transferAccount = t.getTransferAccountId() == null ? null
                            : accountsById.get(t.getTransferAccountId());
                    Category category = t.getCategoryId() == null ? null
                            : categoriesById.get(t.getCategoryId());
                    Payee payee = t.getPayeeId() == null ? null : payeesById.get(t.getPayeeId());
                    // For a transfer, the category is usually null and exports as "", while the
                    // TransferAccount column carries the other account's name.
                    rows.add(List.of(account == null ? "" : account.getName(),
                            t.getType().name(),
                            describeCategoryWithParent(category, categoriesById),
                            transferAccount == null ? "" : transferAccount.getName(),
                            payee == null ? "" : payee.getName(),
                            isoDate(t.getDate()),
                            String.valueOf(t.getAmount()),
                            String.valueOf(t.isReconciled()),
                            nullToEmpty(t.getNotes())));
                }
            }
        }
        return rows;
    }

    // ── Import ────────────────────────────────────────────────────────────────

    @FXML
    private void handleImport() {
        DataType type = dataTypeComboBox.getValue();
        if (type == null) return;

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import " + type);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File file = chooser.showOpenDialog(windowOf(importButton));
        if (file == null) return;

        List<List<String>> rows;
        try {
            // The whole file is read before any row is processed, so a read failure aborts the
            // import before anything is created.
            rows = CsvUtil.readRows(file.toPath());
        } catch (IOException e) {
            showAlert(Alert.AlertType.WARNING, "Import failed", "Could not read file: " + e.getMessage());
            return;
        }
        // A file with one row holds only the header, and a file with zero rows is empty. Both
        // cases stop here, so every import method can assume at least one data row at index 1.
        if (rows.size() <= 1) {
            showAlert(Alert.AlertType.INFORMATION, "Nothing to import",
                    "The file has no data rows (only a header, or is empty).");
            return;
        }

        // A switch expression over an enum must cover every constant, so adding a DataType forces
        // a matching import case here at compile time.
        ImportResult outcome = switch (type) {
            case PAYEES -> importPayees(rows);
            case ACCOUNTS -> importAccounts(rows);
            case CATEGORIES -> importCategories(rows);
            case TASKS -> importTasks(rows);
            case RECURRING -> importRecurring(rows);
            case TRANSACTIONS -> importTransactions(rows);
        };

        StringBuilder report = new StringBuilder();
        // With 3 payees created, the report starts "Created 3 payees." The lowercased label serves
        // as the plural noun for every type.
        report.append("Created ").append(outcome.created).append(" ")
                .append(type.toString().toLowerCase()).append(".");
        if (!outcome.errors.isEmpty()) {
            report.append("\n\nSkipped ").append(outcome.errors.size()).append(" row(s):\n");
            for (String error : outcome.errors) {
                report.append(" • ").append(error).append("\n");
            }
        }
        // The alert is shown as a warning whenever at least one message was recorded, even if some
        // rows were created.
        showAlert(outcome.errors.isEmpty() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING,
                "Import complete", report.toString());
    }

    private ImportResult importPayees(List<List<String>> rows) {
        ImportResult result = new ImportResult();
        // Starts at 1 to skip the header. The label uses i + 1 so it matches the row number a
        // spreadsheet shows: index 1 is reported as "Row 2".
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            String rowLabel = "Row " + (i + 1);
            String name = field(row, 0).trim();
            if (name.isEmpty()) {
                result.errors.add(rowLabel + ": missing name");
                continue;
            }
            // Names are compared case-insensitively after trimming, so "acme" and "ACME " count as
            // duplicates of an existing "Acme".
            if (findPayeeByName(name) != null) {
                result.errors.add(rowLabel + ": payee '" + name + "' already exists");
                continue;
            }
            // The count is queried again for every row, so payees created earlier in this import
            // count toward the limit. Once it is reached, the method returns at once and later
            // rows get no individual error.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                result.errors.add("Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES) + " payees reached — remaining rows skipped.");
                return result;
            }
            String notes = field(row, 1);
            // Notes are stored untrimmed, but blank notes become null rather than an empty or
            // whitespace string.
            PayeeDAO.create(name, notes.isBlank() ? null : notes);
            result.created++;
        }
        return result;
    }

    private ImportResult importAccounts(List<List<String>> rows) {
        ImportResult result = new ImportResult();
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            String rowLabel = "Row " + (i + 1);
            String name = field(row, 0).trim();
            if (name.isEmpty()) {
                result.errors.add(rowLabel + ": missing name");
                continue;
            }
            if (findAccountByName(name) != null) {
                result.errors.add(rowLabel + ": account '" + name + "' already exists");
                continue;
            }
            // The account type must already exist, because import never creates account types.
            // Matching is by trimmed name and ignores case.
            AccountType accountType = findAccountTypeByName(field(row, 1).trim());
            if (accountType == null) {
                result.errors.add(rowLabel + ": account type '" + field(row, 1).trim() + "' not found");
                continue;
            }
            LocalDate openingDate;
            double openingBalance;
            try {
                // LocalDate.parse needs ISO yyyy-MM-dd, which is the format isoDate writes on
                // export. An empty date or a non-numeric balance lands in the catch and skips the
                // row.
                openingDate = LocalDate.parse(field(row, 2).trim());
                openingBalance = Double.parseDouble(field(row, 3).trim());
            } catch (Exception e) {
                result.errors.add(rowLabel + ": invalid opening date or balance");
                continue;
            }
            // The limit check runs only after validation, so rows that would be rejected anyway do
            // not trigger the limit message.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.ACCOUNTS, AccountDAO.count())) {
                result.errors.add("Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.ACCOUNTS) + " accounts reached — remaining rows skipped.");
                return result;
            }
            String notes = field(row, 4);
            AccountDAO.create(name, accountType.getId(), openingBalance, openingDate,
                    notes.isBlank() ? null : notes);
            result.created++;
        }
        return result;
    }

    private ImportResult importCategories(List<List<String>> rows) {
        // Categories nest, so a child row may appear before its parent in the file. Import
        // in passes: each pass creates the rows whose parent now exists, until a pass
        // makes no progress; anything still pending then reports a missing parent.
        ImportResult result = new ImportResult();
        // Each pending entry keeps the original row label, so errors raised in later passes still
        // point at the correct row number.
        List<String[]> pending = new ArrayList<>();   // {name, parentName, notes, rowLabel}
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            String name = field(row, 0).trim();
            if (name.isEmpty()) {
                result.errors.add("Row " + (i + 1) + ": missing name");
                continue;
            }
            // The parent name is trimmed here, but notes keep their spacing until the blank check
            // at creation time.
            pending.add(new String[]{name, field(row, 1).trim(), field(row, 2), "Row " + (i + 1)});
        }

        boolean progress = true;
        boolean limitReached = false;
        // The loop ends when everything is resolved, when a pass creates nothing, or when the plan
        // limit stops it. Example: rows "Groceries,Food" then "Food,Expenses", with Expenses
        // already present. Pass 1 defers Groceries and creates Food. Pass 2 creates Groceries. The
        // loop then exits because pending is empty.
        while (!limitReached && progress && !pending.isEmpty()) {
            progress = false;
            List<String[]> stillPending = new ArrayList<>();
            for (String[] entry : pending) {
                String name = entry[0];
                String parentName = entry[1];
                String notes = entry[2];
                // The parent is found by name alone at any depth, and the first match in findAll
                // order wins. An empty parent name never matches, so a row with a blank Parent
                // always ends up reported as missing its parent.
                Category parent = findCategoryByName(parentName);
                if (parent == null) {
                    // Parent not yet imported this pass — retry next pass in case it is a
                    // sibling row. Anything still pending after all passes is reported below.
                    stillPending.add(entry);
                    continue;
                }
                if (findCategoryByNameUnderParent(name, parent.getId()) != null) {
                    result.errors.add(entry[3] + ": category '" + name + "' already exists under '" + parentName + "'");
                    // A duplicate counts as progress because the entry leaves the pending list.
                    // Without this, a pass made entirely of duplicates would stop the loop early
                    // and leave deferred rows unresolved.
                    progress = true;
                    continue;
                }
                if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.CATEGORIES, CategoryDAO.countExceptTopLevel())) {
                    result.errors.add("Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.CATEGORIES) + " categories reached — remaining rows skipped.");
                    // The break leaves the current pass, and limitReached stops further passes.
                    // Entries after this one are dropped, not carried over.
                    limitReached = true;
                    break;
                }
                CategoryDAO.create(name, parent.getId(), notes.isBlank() ? null : notes);
                result.created++;
                progress = true;
            }
            // Only the entries deferred during this pass are carried into the next one. Created
            // and duplicate entries drop out.
            pending = stillPending;
        }
        // After a limit stop, the leftover entries are not reported as missing parents, because
        // the limit message already explains why processing ended.
        if (!limitReached) {
            for (String[] entry : pending) {
                result.errors.add(entry[3] + ": could not find parent category '" + entry[1] + "'");
            }
        }
        return result;
    }

    private ImportResult importTasks(List<List<String>> rows) {
        ImportResult result = new ImportResult();
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            String rowLabel = "Row " + (i + 1);
            // Every parse failure in the row is caught below, and the exception message becomes
            // the row's error text. This covers an unknown priority, a malformed date or a
            // non-integer threshold.
            try {
                String name = field(row, 0).trim();
                if (name.isEmpty()) {
                    result.errors.add(rowLabel + ": missing name");
                    continue;
                }
                // Input is upper-cased before valueOf, so "high" and "HIGH" resolve to the same
                // constant. An empty priority throws and skips the row.
                TaskPriority priority = TaskPriority.valueOf(field(row, 1).trim().toUpperCase());
                String dueDateString = field(row, 2).trim();
                LocalDate dueDate = dueDateString.isEmpty() ? null : LocalDate.parse(dueDateString);
                // parseBoolean returns true only for "true", ignoring case, so an empty or
                // unrecognized value reads as false rather than raising an error.
                boolean notificationsEnabled = Boolean.parseBoolean(field(row, 3).trim());
                String thresholdString = field(row, 4).trim();
                // An empty threshold defaults to 0 days.
                int notificationThresholdDays = thresholdString.isEmpty() ? 0 : Integer.parseInt(thresholdString);
                boolean completed = Boolean.parseBoolean(field(row, 5).trim());
                String completionDateString = field(row, 6).trim();
                LocalDate completionDate = completionDateString.isEmpty() ? null
                        : LocalDate.parse(completionDateString);
                String notes = field(row, 7);

                // The task is created first and then updated to set the completion fields. The
                // completion date is applied only when Completed is true, so a date on an
                // incomplete task is ignored.
                Task task = TaskDAO.create(name, priority, dueDate, notificationsEnabled,
                        notificationThresholdDays, notes.isBlank() ? null : notes);
                if (completed) {
                    task.setCompleted(true);
                    task.setCompletionDate(completionDate);
                    TaskDAO.update(task);
                }
                result.created++;
            } catch (Exception e) {
                result.errors.add(rowLabel + ": " + e.getMessage());
            }
        }
        return result;
    }

    private ImportResult importRecurring(List<List<String>> rows) {
        ImportResult result = new ImportResult();
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            String rowLabel = "Row " + (i + 1);
            try {
                String accountName = field(row, 0).trim();
                // The account must already exist. Recurring entries never create accounts, so
                // accounts should be imported first.
                Account account = findAccountByName(accountName);
                if (account == null) {
                    result.errors.add(rowLabel + ": account '" + accountName + "' not found");
                    continue;
                }
                TransactionType type = TransactionType.valueOf(field(row, 1).trim().toUpperCase());
                Integer categoryId = null;
                Integer transferAccountId = null;
                // A transfer ignores the Category column and needs the TransferAccount column. Any
                // other type ignores TransferAccount and needs a category, so a blank category
                // fails the row.
                if (type == TransactionType.TRANSFER) {
                    String transferAccountName = field(row, 3).trim();
                    Account transferAccount = findAccountByName(transferAccountName);
                    if (transferAccount == null) {
                        result.errors.add(rowLabel + ": transfer account '" + transferAccountName + "' not found");
                        continue;
                    }
                    transferAccountId = transferAccount.getId();
                } else {
                    String categoryPath = field(row, 2).trim();
                    // The Category cell accepts either a bare name or the "Parent > Child" form
                    // written by export.
                    Category category = resolveCategoryByPath(categoryPath);
                    if (category == null) {
                        result.errors.add(rowLabel + ": category '" + categoryPath + "' not found");
                        continue;
                    }
                    categoryId = category.getId();
                }
                Integer payeeId = null;
                String payeeName = field(row, 4).trim();
                // The payee is optional, but a name that is given must match an existing payee. An
                // unknown name skips the row rather than leaving the payee unset.
                if (!payeeName.isEmpty()) {
                    Payee payee = findPayeeByName(payeeName);
                    if (payee == null) {
                        result.errors.add(rowLabel + ": payee '" + payeeName + "' not found");
                        continue;
                    }
                    payeeId = payee.getId();
                }
                // Amount, frequency and start date are required and throw on blank input. End date
                // and occurrence count are optional and become null when empty.
                double amount = Double.parseDouble(field(row, 5).trim());
                RecurringFrequency frequency = RecurringFrequency.valueOf(field(row, 6).trim().toUpperCase());
                LocalDate startDate = LocalDate.parse(field(row, 7).trim());
                String endDateString = field(row, 8).trim();
                LocalDate endDate = endDateString.isEmpty() ? null : LocalDate.parse(endDateString);
                String numberString = field(row, 9).trim();
                Integer numberOfTransactions = numberString.isEmpty() ? null
                        : Integer.valueOf(numberString);
                String notes = field(row, 10);

                // The limit is checked only after the whole row has parsed and resolved, just
                // before the create, and it uses a fresh count each time.
                if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.RECURRING, RecurringDAO.count())) {
                    result.errors.add("Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.RECURRING) + " recurring entries reached — remaining rows skipped.");
                    return result;
                }
                RecurringDAO.create(account.getId(), type, categoryId, transferAccountId, payeeId, amount,
                        frequency, startDate, endDate, numberOfTransactions, notes.isBlank() ? null : notes);
                result.created++;
            } catch (Exception e) {
                result.errors.add(rowLabel + ": " + e.getMessage());
            }
        }
        return result;
    }

    private ImportResult importTransactions(List<List<String>> rows) {
        ImportResult result = new ImportResult();
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            String rowLabel = "Row " + (i + 1);
            try {
                String accountName = field(row, 0).trim();
                Account account = findAccountByName(accountName);
                if (account == null) {
                    result.errors.add(rowLabel + ": account '" + accountName + "' not found");
                    continue;
                }
                // Resolution works the same way as in importRecurring: the type decides whether
                // the TransferAccount or the Category column is used.
                TransactionType type = TransactionType.valueOf(field(row, 1).trim().toUpperCase());
                Integer categoryId = null;
                Integer transferAccountId = null;
                if (type == TransactionType.TRANSFER) {
                    String transferAccountName = field(row, 3).trim();
                    Account transferAccount = findAccountByName(transferAccountName);
                    if (transferAccount == null) {
                        result.errors.add(rowLabel + ": transfer account '" + transferAccountName + "' not found");
                        continue;
                    }
                    transferAccountId = transferAccount.getId();
                } else {
                    String categoryPath = field(row, 2).trim();
                    Category category = resolveCategoryByPath(categoryPath);
                    if (category == null) {
                        result.errors.add(rowLabel + ": category '" + categoryPath + "' not found");
                        continue;
                    }
                    categoryId = category.getId();
                }
                Integer payeeId = null;
                String payeeName = field(row, 4).trim();
                if (!payeeName.isEmpty()) {
                    Payee payee = findPayeeByName(payeeName);
                    if (payee == null) {
                        result.errors.add(rowLabel + ": payee '" + payeeName + "' not found");
                        continue;
                    }
                    payeeId = payee.getId();
                }
                // The date is required in ISO form, and a blank date throws into the catch below.
                LocalDate date = LocalDate.parse(field(row, 5).trim());
                double amount = Double.parseDouble(field(row, 6).trim());
                // As with tasks, any value other than "true" (ignoring case) imports as
                // unreconciled.
                boolean reconciled = Boolean.parseBoolean(field(row, 7).trim());
                String notes = field(row, 8);

                // The count is queried again per row, so transactions created earlier in this run
                // count toward the limit. Reaching it returns at once without labelling the
                // remaining rows.
                if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.TRANSACTIONS, AccountTransactionDAO.count())) {
                    result.errors.add("Free plan limit of " + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.TRANSACTIONS) + " transactions reached — remaining rows skipped.");
                    return result;
                }
                AccountTransactionDAO.create(account.getId(), type, categoryId, transferAccountId, payeeId,
                        date, amount, reconciled, notes.isBlank() ? null : notes);
                result.created++;
            } catch (Exception e) {
                result.errors.add(rowLabel + ": " + e.getMessage());
            }
        }
        return result;
    }

    // ── Lookups ───────────────────────────────────────────────────────────────

    private Map<Integer, Account> loadAccountsById() {
        Map<Integer, Account> map = new HashMap<>();
        for (Account a : AccountDAO.findAll()) map.put(a.getId(), a);
        return map;
    }

    private Map<Integer, Category> loadCategoriesById() {
        Map<Integer, Category> map = new HashMap<>();
        for (Category c : CategoryDAO.findAll()) map.put(c.getId(), c);
        return map;
    }

    private Map<Integer, Payee> loadPayeesById() {
        Map<Integer, Payee> map = new HashMap<>();
        for (Payee p : PayeeDAO.findAll()) map.put(p.getId(), p);
        return map;
    }

    /**
     * Runs a full findAll per call, so an import of n rows performs n scans. Matching trims the
     * input and ignores case, and the first account in findAll order wins when names collide.
     */
    private Account findAccountByName(String name) {
        if (name == null || name.isBlank()) return null;
        for (Account a : AccountDAO.findAll()) {
            if (a.getName().equalsIgnoreCase(name.trim())) return a;
        }
        return null;
    }

    private AccountType findAccountTypeByName(String name) {
        if (name == null || name.isBlank()) return null;
        for (AccountType at : AccountTypeDAO.findAll()) {
            if (at.getName().equalsIgnoreCase(name.trim())) return at;
        }
        return null;
    }

    private Payee findPayeeByName(String name) {
        if (name == null || name.isBlank()) return null;
        for (Payee p : PayeeDAO.findAll()) {
            if (p.getName().equalsIgnoreCase(name.trim())) return p;
        }
        return null;
    }

    /**
     * Matches at any level of the tree, including the top-level container, and returns the first
     * name match in findAll order.
     */
    private Category findCategoryByName(String name) {
        if (name == null || name.isBlank()) return null;
        for (Category c : CategoryDAO.findAll()) {
            if (c.getName().equalsIgnoreCase(name.trim())) return c;
        }
        return null;
    }

    /**
     * Unlike findCategoryByName, this has no blank guard and expects a non-null name. Its callers
     * only pass names already checked as non-empty. Integer.valueOf(parentId).equals avoids
     * unboxing a null parent id, so top-level categories simply fail the match.
     */
    private Category findCategoryByNameUnderParent(String name, int parentId) {
        for (Category c : CategoryDAO.findAll()) {
            if (c.getName().equalsIgnoreCase(name.trim())
                    && Integer.valueOf(parentId).equals(c.getParentId())) return c;
        }
        return null;
    }

    /**
     * Resolves a category by its name, or a subcategory written as "Parent > Subcategory".
     */
    private Category resolveCategoryByPath(String path) {
        if (path == null || path.isBlank()) return null;
        // Loads the categories fresh on each call, so categories created earlier in the same
        // import are visible.
        Map<Integer, Category> byId = loadCategoriesById();
        String trimmed = path.trim();
        // Only the first " > " splits the path. "Food > Groceries" gives parent "Food" and leaf
        // "Groceries", while "A > B > C" gives parent "A" and leaf "B > C", which matches only a
        // category literally named that way. The separator needs its surrounding spaces, so
        // "Food>Groceries" is treated as a single name.
        int tokenIndex = trimmed.indexOf(" > ");
        String leaf = tokenIndex >= 0 ? trimmed.substring(tokenIndex + 3).trim() : trimmed;
        String parentName = tokenIndex >= 0 ? trimmed.substring(0, tokenIndex).trim() : null;
        for (Category c : byId.values()) {
            if (!c.getName().equalsIgnoreCase(leaf)) continue;
            // Without a parent part, any category with the leaf name is accepted, and which one
            // wins among duplicates depends on HashMap iteration order.
            if (parentName == null) return c;
            Category parent = c.getParentId() == null ? null : byId.get(c.getParentId());
            if (parent != null && parent.getName().equalsIgnoreCase(parentName)) return c;
        }
        return null;
    }

    private String describeCategoryWithParent(Category category, Map<Integer, Category> categoriesById) {
        if (category == null) return "";
        Category parent = category.getParentId() == null ? null : categoriesById.get(category.getParentId());
        // Only one level of parent is included. This is the format resolveCategoryByPath parses,
        // and a missing parent falls back to the bare name.
        return parent == null ? category.getName() : parent.getName() + " > " + category.getName();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String field(List<String> row, int index) {
        // Short rows are tolerated: a missing trailing column reads as "", and so does a null
        // cell. Every import method can therefore index columns without checking bounds.
        return index < row.size() ? nullToEmpty(row.get(index)) : "";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String isoDate(LocalDate date) {
        return date == null ? "" : date.toString();
    }

    private static Window windowOf(Button button) {
        // Returns null before the button is attached to a scene. FileChooser accepts a null owner
        // window.
        return button.getScene() == null ? null : button.getScene().getWindow();
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        // showAndWait blocks until the user dismisses the alert, so each handler finishes only
        // after its message has been acknowledged.
        alert.showAndWait();
    }

    /**
     * Holds the outcome of one import run. created counts the records actually created, and errors
     * holds the per-row skip messages plus, when a plan limit is hit, one message for it.
     */
    private static class ImportResult {
        private int created;
        private final List<String> errors = new ArrayList<>();
    }
}
