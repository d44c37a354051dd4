/*
 * Round-trips each kind of data through CSV. It seeds values full of commas, quotes and newlines
 * and exports each kind through the controller's private buildExportRows. The rows are written and
 * read with CsvUtil, the tables are cleared, and the files are imported back, parents first. A
 * second export must then match the first. Private controller methods are reached by reflection on
 * the FX thread.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static com.zalrilin.pocketfuzz.FxSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.Task;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskPriority;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.CsvUtil;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

/**
 * The FileChooser is the platform's own dialog, so the test hands the file over where the chooser
 * would: it writes the rows the controller builds for export, and feeds the file's rows to the
 * controller's import of that kind.
 */
class ImportExportControllerTest {

    /**
     * A note with a comma, embedded quotes and a line break, which a CSV writer has to quote.
     */
    private static final String NOTE = "first, \"quoted\"\nsecond line";

    @Test
    void eachKindExportedToCsvAndImportedBackGivesTheSameRows() throws Exception {
        FxSupport.freshDatabase("import-export");
        LocalDate day = LocalDate.of(2026, 3, 1);
        run(() -> {
            // Relies on account types with ids 1 and 2 existing in the fresh database.
            Account checking = AccountDAO.create("Checking, \"main\"", 1, 100.5, day, NOTE);
            Account savings = AccountDAO.create("Savings", 2, 0, day, null);
            Category expense = CategoryDAO.findAll().stream().filter(c -> c.getName().equals("Expense")).findFirst().orElseThrow();
            Category food = CategoryDAO.create("Food, drink", expense.getId(), NOTE);
            Category groceries = CategoryDAO.create("Groceries", food.getId(), null);
            Payee diner = PayeeDAO.create("Joe's \"Diner\", Inc", NOTE);
            AccountTransactionDAO.create(checking.getId(), TransactionType.EXPENSE, groceries.getId(), null,
                    diner.getId(), day.plusDays(1), 42.5, true, NOTE);
            // The transfer has a target account but no category or payee, so its rows carry empty
            // cells.
            AccountTransactionDAO.create(checking.getId(), TransactionType.TRANSFER, null, savings.getId(), null,
                    day.plusDays(2), 200, false, null);
            RecurringDAO.create(checking.getId(), TransactionType.EXPENSE, food.getId(), null, diner.getId(), 9.99,
                    RecurringFrequency.MONTHLY, day, null, 3, NOTE);
            TaskDAO.create("Pay rent, \"May\"", TaskPriority.HIGH, day, true, 2, NOTE);
            Task done = TaskDAO.create("Old task", TaskPriority.LOW, null, false, 0, null);
            // Completion is set after creation, so the export has to carry the completed state as
            // well.
            TaskDAO.setCompleted(done.getId(), true);
        });
        ImportExportController c = FxSupport.<ImportExportController>load("/Fxml/Views/ImportExport.fxml").controller();
        ComboBox<Object> kinds = FxSupport.get(c, "dataTypeComboBox");
        // The temporary folder is created under the user's home directory.
        Path dir = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "csv");

        // Exported in the order the kinds are imported back, parents before what refers to them.
        Map<String, List<List<String>>> exported = new LinkedHashMap<>();
        for (String kind : List.of("Accounts", "Categories", "Payees", "Transactions", "Recurring", "Tasks")) {
            List<List<String>> rows = call(c, "buildExportRows", kind(kinds, kind));
            CsvUtil.writeRows(dir.resolve(kind + ".csv"), rows);
            // Writing and then reading gives back the same rows, which checks the CSV quoting on
            // its own before any import.
            assertEquals(rows, CsvUtil.readRows(dir.resolve(kind + ".csv")), kind);
            exported.put(kind, rows);
        }
        // Rows that refer to others are deleted before what they refer to, while top-level
        // categories stay because imported categories hang under them.
        run(() -> {
            AccountTransactionDAO.deleteAll();
            RecurringDAO.deleteAll();
            PayeeDAO.deleteAll();
            AccountDAO.deleteAll();
            CategoryDAO.deleteAllExceptTopLevel();
            TaskDAO.deleteAll();
        });

        for (String kind : exported.keySet()) {
            // The import method's name is built from the kind, for example importPayees, and it
            // takes the rows read from that kind's file.
            Object result = call(c, "import" + kind, CsvUtil.readRows(dir.resolve(kind + ".csv")));
            assertEquals(List.of(), FxSupport.get(result, "errors"), kind);
            // The first row is the header, so created is one less than the rows; two accounts plus
            // the header means 2 created.
            assertEquals(exported.get(kind).size() - 1, (int) FxSupport.get(result, "created"), kind);
        }
        for (String kind : exported.keySet()) {
            // Both exports are sorted before comparing, so only the rows count, not their order.
            assertEquals(sorted(exported.get(kind)), sorted(call(c, "buildExportRows", kind(kinds, kind))), kind);
        }
    }

    private static Object kind(ComboBox<Object> kinds, String label) {
        // Picks the combo box item whose label matches and throws if none does.
        return kinds.getItems().stream().filter(k -> k.toString().equals(label)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object controller, String name, Object argument) {
        return onFx(() -> {
            for (Method m : controller.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    return (T) m.invoke(controller, argument);
                }
            }
            throw new NoSuchMethodException(name);
        });
    }

    // Categories are exported in no set order.
    private static List<String> sorted(List<List<String>> rows) {
        // Joins each row's cells with | and sorts the lines, so two exports match when they hold
        // the same rows in any order.
        List<String> lines = new ArrayList<>();
        rows.forEach(row -> lines.add(String.join("|", row)));
        lines.sort(Comparator.naturalOrder());
        return lines;
    }
}
