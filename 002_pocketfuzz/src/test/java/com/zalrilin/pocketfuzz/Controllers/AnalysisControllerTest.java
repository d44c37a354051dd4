/*
 * Builds a small ledger on Checking and checks the analysis screen: grouping by category and by
 * payee, the income, expense and net labels, the detail table for a selected group, a minimum
 * amount filter and a payee filter. The data is created on the FX thread and the selected account
 * is set before the view loads, and each helper reads the controller's controls through onFx.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.get;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class AnalysisControllerTest {

    @Test
    void groupsByCategoryAndPayeeWithTotalsFiltersAndDetails() {
        FxSupport.freshDatabase("analysis");
        LocalDate day = LocalDate.of(2026, 2, 1);
        FxSupport.run(() -> {
            int typeId = AccountTypeDAO.findAll().get(0).getId();
            Account checking = AccountDAO.create("Checking", typeId, 0.0, day, null);
            Account savings = AccountDAO.create("Savings", typeId, 0.0, day, null);
            List<Category> all = CategoryDAO.findAll();
            int expense = all.stream().filter(c -> c.getName().equals("Expense")).findFirst().orElseThrow().getId();
            int income = all.stream().filter(c -> c.getName().equals("Income")).findFirst().orElseThrow().getId();
            int food = CategoryDAO.create("Food", expense, null).getId();
            int rent = CategoryDAO.create("Rent", expense, null).getId();
            int salary = CategoryDAO.create("Salary", income, null).getId();
            int grocer = PayeeDAO.create("Grocer").getId();
            int landlord = PayeeDAO.create("Landlord").getId();
            int id = checking.getId();
            // Worked totals: income is the 100 salary; expenses are Food 30 plus 20 and Rent 50,
            // giving 100; the 10 transfer to Savings appears in no group and no total, so net is
            // 100 minus 100, which is 0.
            AccountTransactionDAO.create(id, TransactionType.INCOME, salary, null, null, day, 100.0, false, null);
            AccountTransactionDAO.create(id, TransactionType.EXPENSE, food, null, grocer, day.plusDays(1), 30.0, false, null);
            AccountTransactionDAO.create(id, TransactionType.EXPENSE, food, null, grocer, day.plusDays(2), 20.0, false, null);
            AccountTransactionDAO.create(id, TransactionType.EXPENSE, rent, null, landlord, day.plusDays(3), 50.0, false, null);
            AccountTransactionDAO.create(id, TransactionType.TRANSFER, null, savings.getId(), null, day.plusDays(4), 10.0, false, null);
            Model.getInstance().setSelectedAccount(checking);
        });
        AnalysisController controller = FxSupport.<AnalysisController>load("/Fxml/Views/Analysis.fxml").controller();

        groupBy(controller, "Category");
        // Category rows are labelled parent > child, and the expected list is in label order.
        assertEquals(List.of("Expense > Food 0.0/50.0", "Expense > Rent 0.0/50.0", "Income > Salary 100.0/0.0"), rows(controller));
        assertEquals(Formats.formatAmount(100.0), text(controller, "totalIncomeLabel"));
        assertEquals(Formats.formatAmount(100.0), text(controller, "totalExpenseLabel"));
        assertEquals(Formats.formatAmount(0.0), text(controller, "netLabel"));

        groupBy(controller, "Payee");
        // The salary has no payee, so it falls into the (No Payee) group, which comes first here.
        assertEquals(List.of("(No Payee) 100.0/0.0", "Grocer 0.0/50.0", "Landlord 0.0/50.0"), rows(controller));
        // Index 1 is the Grocer row, whose two expenses of 30 and 20 fill the detail table and the
        // count in its title.
        FxSupport.run(() -> FxSupport.<TableView<?>>get(controller, "analysisTable").getSelectionModel().select(1));
        assertEquals(2, onFx(() -> FxSupport.<TableView<?>>get(controller, "detailTable").getItems().size()));
        assertEquals("Transactions in \"Grocer\" (2)", text(controller, "detailTitleLabel"));

        // Bounds apply to each group's turnover; the payee filter keeps only its rows.
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "minAmountField").setText("60"));
        // Group turnovers are 100, 50 and 50, so a minimum of 60 leaves only (No Payee).
        assertEquals(List.of("(No Payee) 100.0/0.0"), rows(controller));
        // Clearing resets the minimum, so the payee filter is tested on its own.
        FxSupport.call(controller, "handleClearFilters");
        FxSupport.run(() -> {
            ComboBox<Payee> payees = get(controller, "payeeFilterComboBox");
            payees.setValue(payees.getItems().stream().filter(p -> p.getName().equals("Landlord")).findFirst().orElseThrow());
        });
        assertEquals(List.of("Landlord 0.0/50.0"), rows(controller));
        // Only Landlord's 50 expense is left, so net is 0 minus 50.
        assertEquals(Formats.formatAmount(-50.0), text(controller, "netLabel"));
    }

    /**
     * The group-by items are matched by their toString text, so the test needs no reference to
     * their type.
     */
    private static void groupBy(AnalysisController controller, String label) {
        FxSupport.run(() -> {
            ComboBox<Object> box = get(controller, "groupByComboBox");
            box.setValue(box.getItems().stream().filter(g -> g.toString().equals(label)).findFirst().orElseThrow());
        });
    }

    private static List<String> rows(AnalysisController controller) {
        // Each row is reduced to its label, income and expense read by property name, giving
        // strings such as Grocer 0.0/50.0.
        return onFx(() -> FxSupport.<TableView<Object>>get(controller, "analysisTable").getItems().stream()
                .map(row -> get(row, "label") + " " + get(row, "income") + "/" + get(row, "expense")).toList());
    }

    private static String text(AnalysisController controller, String name) {
        return onFx(() -> FxSupport.<Label>get(controller, name).getText());
    }
}
