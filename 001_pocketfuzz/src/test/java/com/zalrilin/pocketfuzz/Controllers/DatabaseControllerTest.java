/*
 * Seeds one record in each business table, opens the database view, runs delete-all and answers
 * its confirmation and result dialogs with OK. It then checks that every counted table is empty.
 * Categories are counted without the top-level ones, so roots such as Income are not expected to
 * go.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.BillStatus;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringBillDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.RecurringInvoiceDAO;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskPriority;
import com.zalrilin.pocketfuzz.Models.TransactionType;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

class DatabaseControllerTest {

    @Test
    void deleteAllRecordsEmptiesEveryTable() {
        FxSupport.freshDatabase("database");
        // A fixed day keeps every seeded date independent of when the test runs.
        LocalDate day = LocalDate.of(2026, 3, 1);
        FxSupport.run(() -> {
            int account = AccountDAO.create("Checking", AccountTypeDAO.findAll().get(0).getId(), 0.0, day, null).getId();
            // Income must already exist in a fresh database; orElseThrow fails the test otherwise.
            int income = CategoryDAO.findAll().stream().filter(c -> c.getName().equals("Income")).findFirst().orElseThrow().getId();
            int sales = CategoryDAO.create("Sales", income, null).getId();
            int customer = PayeeDAO.create("Acme").getId();
            int vendor = PayeeDAO.create("Paper Co").getId();
            int invoice = InvoiceDAO.create(customer, "INV-0001", day, day.plusDays(30), InvoiceStatus.SENT, null,
                    List.of(new InvoiceDAO.LineItem("Work", 1, 100))).getId();
            BillDAO.create(vendor, "B-1", day, day.plusDays(30), BillStatus.OPEN, null, List.of(new BillDAO.LineItem("Paper", 2, 5)));
            // Links the income to the invoice through the second-to-last argument; the last
            // argument, a bill id, stays null.
            AccountTransactionDAO.create(account, TransactionType.INCOME, sales, null, customer, day, 100.0, false, null, null, invoice, null);
            RecurringDAO.create(account, TransactionType.INCOME, sales, null, customer, 10.0, RecurringFrequency.MONTHLY, day, null, null, null);
            RecurringInvoiceDAO.create(customer, 30, RecurringFrequency.MONTHLY, day, null, 3, null,
                    List.of(new RecurringInvoiceDAO.LineItem("Support", 1, 50)));
            RecurringBillDAO.create(vendor, "R-1", 30, RecurringFrequency.MONTHLY, day, null, 3, null,
                    List.of(new RecurringBillDAO.LineItem("Rent", 1, 500)));
            TaskDAO.create("Call Acme", "About the invoice", TaskPriority.HIGH, day, false, 0, null);
        });
        DatabaseController controller = FxSupport.<DatabaseController>load("/Fxml/Views/Database.fxml").controller();

        FxSupport.callLater(controller, "handleDeleteAllRecords");
        // The confirmation must name 11 records: one account, the Sales category, two payees, one
        // invoice, one bill, one transaction, one recurring transaction, one recurring invoice,
        // one recurring bill and one task.
        assertTrue(FxSupport.answer(ButtonType.OK).contains("delete all 11 record(s)"));
        assertEquals("Deleted\nAll records have been permanently deleted.", FxSupport.answer(ButtonType.OK));

        // Ten counts, in the order listed, all expected to be zero after the deletion.
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 0), FxSupport.onFx(() -> List.of(AccountTransactionDAO.count(),
                InvoiceDAO.count(), BillDAO.count(), RecurringDAO.count(), RecurringInvoiceDAO.count(),
                RecurringBillDAO.count(), AccountDAO.count(), PayeeDAO.count(), CategoryDAO.countExceptTopLevel(),
                TaskDAO.count())));
    }
}
