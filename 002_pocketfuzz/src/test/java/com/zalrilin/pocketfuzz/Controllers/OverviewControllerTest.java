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

import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class OverviewControllerTest {

    @Test
    void showsBalanceAndChartsOfTheSelectedAccount() {
        FxSupport.freshDatabase("overview");
        LocalDate opened = LocalDate.now().minusMonths(1);
        Account account = onFx(() -> {
            int typeId = AccountTypeDAO.findAll().get(0).getId();
            Account created = AccountDAO.create("Checking", typeId, 100.0, opened, null);
            AccountTransactionDAO.create(created.getId(), TransactionType.INCOME, null, null, null,
                    opened.plusDays(1), 50.0, false, null);
            AccountTransactionDAO.create(created.getId(), TransactionType.EXPENSE, null, null, null,
                    opened.plusDays(2), 30.0, false, null);
            Model.getInstance().setSelectedAccount(created);
            return created;
        });

        OverviewController controller = FxSupport.<OverviewController>load("/Fxml/Views/Overview.fxml").controller();

        assertEquals(Formats.formatAmount(120.0), onFx(() -> get(controller, "currentBalanceLabel", Label.class)));
        assertEquals(Formats.formatAmount(100.0), onFx(() -> get(controller, "openingBalanceLabel", Label.class)));
        assertEquals(1, onFx(() -> FxSupport.<PieChart>get(controller, "categoryPieChart").getData().size()));
        assertEquals(2, onFx(() -> FxSupport.<BarChart<?, ?>>get(controller, "incomeExpenseChart").getData().size()));
        assertEquals(account.getId(), Model.getInstance().getSelectedAccount().getId());
    }

    private static String get(Object controller, String name, Class<Label> type) {
        return type.cast(FxSupport.get(controller, name)).getText();
    }
}
