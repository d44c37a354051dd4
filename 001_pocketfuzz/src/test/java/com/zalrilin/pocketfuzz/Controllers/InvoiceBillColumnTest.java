/*
 * Posts two payments into one account: an income linked to an invoice and an expense linked to a
 * bill. It marks that account as selected in the shared Model and then loads the budget and
 * analysis views. Both views must show the invoice number or bill reference for each payment in
 * their invoice/bill columns, in the same order.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.BillStatus;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.TransactionType;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.IntStream;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class InvoiceBillColumnTest {

    @Test
    void budgetAndAnalysisShowTheInvoiceOrBillOfAPayment() {
        FxSupport.freshDatabase("invoice-column");
        LocalDate day = LocalDate.of(2026, 4, 1);
        FxSupport.run(() -> {
            Account account = AccountDAO.create("Business", AccountTypeDAO.findAll().get(0).getId(), 0.0, day, null);
            int customer = PayeeDAO.create("Acme").getId();
            int vendor = PayeeDAO.create("Paper Co").getId();
            int invoice = InvoiceDAO.create(customer, "INV-0007", day, day.plusDays(30), InvoiceStatus.SENT, null,
                    List.of(new InvoiceDAO.LineItem("Work", 1, 100))).getId();
            int bill = BillDAO.create(vendor, "B-42", day, day.plusDays(30), BillStatus.OPEN, null,
                    List.of(new BillDAO.LineItem("Paper", 2, 5))).getId();
            // Posted as InvoicesController and BillsController record payments.
            AccountTransactionDAO.create(account.getId(), TransactionType.INCOME, null, null, customer, day, 100.0, false, null, null, invoice, null);
            // Here the invoice id is null and the bill id comes last. The payment is dated a day
            // after the income, and the expected lists give the income's row first.
            AccountTransactionDAO.create(account.getId(), TransactionType.EXPENSE, null, null, vendor, day.plusDays(1), 10.0, false, null, null, null, bill);
            // Set before either view is loaded; the budget table is expected to list this
            // account's two payments.
            Model.getInstance().setSelectedAccount(account);
        });

        BudgetController budget = FxSupport.<BudgetController>load("/Fxml/Views/Budget.fxml").controller();
        assertEquals(List.of("INV-0007", "B-42"), cells(budget, "transactionTable", "invoiceBillColumn"));

        AnalysisController analysis = FxSupport.<AnalysisController>load("/Fxml/Views/Analysis.fxml").controller();
        // The detail table is read only after the first analysis row is selected.
        FxSupport.run(() -> FxSupport.<TableView<?>>get(analysis, "analysisTable").getSelectionModel().select(0));
        assertEquals(List.of("INV-0007", "B-42"), cells(analysis, "detailTable", "detailInvoiceBillColumn"));
    }

    /**
     * Returns the raw value of one column for every table row, by index; values are not turned
     * into strings, so a null cell stays null.
     */
    private static List<Object> cells(Object controller, String table, String column) {
        return FxSupport.onFx(() -> {
            int rows = FxSupport.<TableView<?>>get(controller, table).getItems().size();
            TableColumn<?, ?> col = FxSupport.get(controller, column);
            return IntStream.range(0, rows).mapToObj(i -> (Object) col.getCellObservableValue(i).getValue()).toList();
        });
    }
}
