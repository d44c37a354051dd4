/*
 * Seeds one account with one transaction and payee of its own, then snapshots the counts of
 * accounts, payees, transactions, recurring entries and non-top-level categories. It creates the
 * sample data through the view and checks the summary dialog and the new counts. Deleting the
 * sample data must then bring the counts back to that snapshot, and a second delete must find
 * nothing.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.TransactionType;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

class SampleDataControllerTest {

    @Test
    void createsSampleDataWithinTheFreeLimitsAndDeletesOnlyIt() {
        FxSupport.freshDatabase("sample");
        onFx(() -> {
            Account own = AccountDAO.create("Own", AccountTypeDAO.findAll().get(0).getId(), 0, LocalDate.now(), null);
            AccountTransactionDAO.create(own.getId(), TransactionType.INCOME, null, null, PayeeDAO.create("Own payee").getId(),
                    LocalDate.now(), 5.0, false, null);
            return own;
        });
        List<Integer> ownRows = counts();
        SampleDataController controller = FxSupport.<SampleDataController>load("/Fxml/Views/SampleData.fxml").controller();

        FxSupport.callLater(controller, "handleCreate");
        String created = FxSupport.answer(ButtonType.OK);
        // The summary is cut before its note about skipped items; if that note were missing,
        // indexOf would return -1 and substring would throw.
        assertEquals("Sample data created\nAccounts: 1\nCategories: 7\nPayees: 9\nRecurring: 2\nTransactions: 49",
                created.substring(0, created.indexOf("\n\nSome items were skipped because you're already at")));
        // accounts, payees, transactions, recurring, categories: the free limits 2, 10 and 50 are reached.
        assertEquals(List.of(2, 10, 50, 2, 7), counts());

        FxSupport.callLater(controller, "handleDelete");
        // The sample total is 1 + 7 + 9 + 2 + 49 = 68 records.
        assertEquals("Delete Sample Data\nDelete all 68 sample record(s)? Your real data is never affected.",
                FxSupport.answer(ButtonType.OK));
        // Confirming opens a second dialog, which answer waits for and dismisses in turn.
        assertEquals("Deleted\nAll sample data has been removed.", FxSupport.answer(ButtonType.OK));
        assertEquals(ownRows, counts());
        FxSupport.callLater(controller, "handleDelete");
        assertEquals("Nothing to delete\nThere is no sample data to delete.", FxSupport.answer(ButtonType.OK));
    }

    /**
     * The list order is the one the assertions use: accounts, payees, transactions, recurring
     * entries, then categories below the top level.
     */
    private static List<Integer> counts() {
        return onFx(() -> List.of(AccountDAO.count(), PayeeDAO.count(), AccountTransactionDAO.count(),
                RecurringDAO.count(), CategoryDAO.countExceptTopLevel()));
    }
}
