/*
 * Builds an account with a known history in a fresh database, loads the real Overview view in a
 * shown window and picks the account in its combo box. It then checks what the view derives from
 * that choice: both balance labels, the pie slice count, the bar chart's series and month layout,
 * and the account stored as selected in the shared Model. Setup and every control read go through
 * onFx or run, so they execute on the FX thread while the test waits.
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
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.Axis.TickMark;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class OverviewControllerTest {

    @Test
    void showsBalanceAndChartsOfTheSelectedAccount() {
        FxSupport.freshDatabase("overview");
        // The first day of last month, so the transactions span two calendar months: days 2 and 3
        // of last month, and the first of this month, which is never in the future.
        LocalDate opened = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        Account account = onFx(() -> {
            int typeId = AccountTypeDAO.findAll().get(0).getId();
            Account created = AccountDAO.create("Checking", typeId, 100.0, opened, null);
            AccountTransactionDAO.create(created.getId(), TransactionType.INCOME, null, null, null,
                    opened.plusDays(1), 50.0, false, null);
            AccountTransactionDAO.create(created.getId(), TransactionType.EXPENSE, null, null, null,
                    opened.plusDays(2), 30.0, false, null);
            AccountTransactionDAO.create(created.getId(), TransactionType.INCOME, null, null, null,
                    opened.plusMonths(1), 10.0, false, null);
            return created;
        });

        OverviewController controller = FxSupport.<OverviewController>load("/Fxml/Views/Overview.fxml").controller();
        FxSupport.run(() -> FxSupport.<ComboBox<Account>>get(controller, "accountComboBox").setValue(account));

        // Opening 100, plus income 50, minus expense 30, plus income 10, gives 100 + 50 - 30 + 10
        // = 130.
        assertEquals(Formats.formatAmount(130.0), onFx(() -> get(controller, "currentBalanceLabel", Label.class)));
        assertEquals(Formats.formatAmount(100.0), onFx(() -> get(controller, "openingBalanceLabel", Label.class)));
        assertEquals(1, onFx(() -> FxSupport.<PieChart>get(controller, "categoryPieChart").getData().size()));
        BarChart<String, Number> incomeExpense = FxSupport.get(controller, "incomeExpenseChart");
        assertEquals(2, onFx(() -> incomeExpense.getData().size()));
        // The two months' labels sit half the axis apart, each under its own pair of bars.
        List<Double> months = onFx(() -> {
            // Tick marks only get positions from a layout pass, so the chart is laid out first on
            // the FX thread.
            incomeExpense.layout();
            return incomeExpense.getXAxis().getTickMarks().stream().map(TickMark::getPosition).toList();
        });
        // Two evenly spread month categories centre at a quarter and three quarters of the axis
        // width, half the width apart; the 10-pixel tolerance absorbs small layout offsets.
        assertEquals(onFx(() -> incomeExpense.getXAxis().getWidth()) / 2, months.get(1) - months.get(0), 10.0);
        assertEquals(account.getId(), Model.getInstance().getSelectedAccount().getId());
    }

    /**
     * Overloads the statically imported FxSupport.get; the Label class as a third argument selects
     * this version, which returns the label's text rather than the control.
     */
    private static String get(Object controller, String name, Class<Label> type) {
        return type.cast(FxSupport.get(controller, name)).getText();
    }
}
