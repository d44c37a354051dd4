/*
 * Three ordered tests share one database and one invoices controller, both set up once in
 * @BeforeAll, so each test starts from the state the previous one left. Test 1 creates invoice
 * INV-0001 with a customer added on the spot, and test 2 pays it off in two payments. Test 3
 * relies on that number being taken when it checks the save refusals. Running a test alone or out
 * of order would break these dependencies.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.call;
import static com.zalrilin.pocketfuzz.FxSupport.callLater;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static com.zalrilin.pocketfuzz.FxSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.InvoicingSettings;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(OrderAnnotation.class)
class InvoicesControllerTest {

    /**
     * Static, so the same controller and the form state it holds carry over between the ordered
     * tests.
     */
    private static InvoicesController controller;

    @BeforeAll
    static void open() {
        FxSupport.freshDatabase("invoices");
        controller = FxSupport.<InvoicesController>load("/Fxml/Views/Invoices.fxml").controller();
    }

    @Test
    @Order(1)
    void invoiceWithTwoLinesForACustomerAddedOnTheSpotIsSavedWithItsTotal() {
        call(controller, "handleAdd");
        callLater(controller, "handleAddCustomer");
        DialogPane dialog = FxSupport.awaitDialog();
        run(() -> ((TextField) dialog.lookup(".text-field")).setText("Acme Ltd"));
        FxSupport.press(dialog, ButtonType.OK);
        // 2 at 150 plus 1 at 49.50 gives the 349.50 total checked below.
        addLine("Design", "2", "150");
        addLine("Hosting", "1", "49.50");
        run(() -> FxSupport.<TextField>get(controller, "invoiceNumberField").setText("INV-0001"));
        call(controller, "handleSave");

        List<Invoice> invoices = onFx(InvoiceDAO::findAll);
        assertEquals(1, invoices.size());
        Payee customer = onFx(() -> PayeeDAO.findByName("Acme Ltd"));
        assertEquals(PayeeType.CUSTOMER, customer.getType());
        assertEquals(customer.getId(), invoices.get(0).getPayeeId());
        // A newly saved invoice is expected to be a draft.
        assertEquals(InvoiceStatus.DRAFT, invoices.get(0).getStatus());
        assertEquals(2, onFx(() -> InvoiceDAO.findLineItemsByInvoiceId(invoices.get(0).getId())).size());
        assertEquals(349.50, onFx(() -> InvoiceDAO.getTotal(invoices.get(0).getId())));
        assertEquals(Formats.formatAmount(349.50), onFx(() -> FxSupport.<Label>get(controller, "totalLabel").getText()));
    }

    @Test
    @Order(2)
    void paymentsPostToTheReceivableCategoryAndTheLastMarksTheInvoicePaid() {
        // Created here, after the controller was loaded, which is why pay() reloads the account
        // list.
        Account account = onFx(() -> AccountDAO.create("Business", AccountTypeDAO.findAll().get(0).getId(),
                0.0, LocalDate.now().minusDays(5), null));
        Category receivable = onFx(() -> CategoryDAO.create("Sales", incomeId(), null));
        // Set before paying, since both payments are expected to carry this category.
        run(() -> InvoicingSettings.setArCategoryId(receivable.getId()));
        Invoice invoice = onFx(() -> InvoiceDAO.findAll().get(0));

        pay(account, "100");
        // Partially Paid is a displayed status, not an InvoiceStatus value; after 100 of 349.50,
        // the balance due is 249.50.
        assertEquals("Partially Paid", onFx(() -> InvoiceDAO.displayStatus(InvoiceDAO.findById(invoice.getId()))));
        assertEquals(249.50, onFx(() -> InvoiceDAO.getBalanceDue(invoice.getId())));

        // Paying the remaining 249.50 brings the balance to zero, and the stored status becomes
        // PAID.
        pay(account, "249.50");
        assertEquals(InvoiceStatus.PAID, onFx(() -> InvoiceDAO.findById(invoice.getId()).getStatus()));
        List<AccountTransaction> payments = onFx(() -> AccountTransactionDAO.findByAccount(account.getId()));
        assertEquals(2, payments.size());
        for (AccountTransaction payment : payments) {
            assertEquals(TransactionType.INCOME, payment.getType());
            assertEquals(receivable.getId(), payment.getCategoryId());
            assertEquals(invoice.getPayeeId(), payment.getPayeeId());
            assertEquals(invoice.getId(), payment.getInvoiceId());
        }
    }

    @Test
    @Order(3)
    void saveRefusesAMissingCustomerATakenNumberAndAnEmptyLine() {
        // Starts a new, empty invoice, so the first save is refused for the missing customer.
        call(controller, "handleAdd");
        callLater(controller, "handleSave");
        assertEquals("Cannot save invoice\nPlease fill in: Customer", FxSupport.answer(ButtonType.OK));

        run(() -> FxSupport.<ComboBox<Payee>>get(controller, "customerComboBox").getSelectionModel().select(0));
        // Typed with spaces and in lower case. The refusal shows the number trimmed and still
        // clashes with INV-0001, so the check trims and ignores case.
        run(() -> FxSupport.<TextField>get(controller, "invoiceNumberField").setText(" inv-0001 "));
        callLater(controller, "handleSave");
        assertEquals("Cannot save invoice\nInvoice number \"inv-0001\" is already in use by another invoice.",
                FxSupport.answer(ButtonType.OK));

        // The new-line fields are empty, so adding a line is refused.
        callLater(controller, "handleAddLine");
        assertEquals("Cannot add line\nEnter a description, quantity, and unit price.", FxSupport.answer(ButtonType.OK));
        // Still one invoice, so none of the refused actions saved anything.
        assertEquals(1, onFx(InvoiceDAO::count));
        // Clears the form left over from the refusals.
        call(controller, "handleClear");
    }

    private static void addLine(String description, String quantity, String unitPrice) {
        run(() -> {
            FxSupport.<TextField>get(controller, "newLineDescriptionField").setText(description);
            FxSupport.<TextField>get(controller, "newLineQuantityField").setText(quantity);
            FxSupport.<TextField>get(controller, "newLineUnitPriceField").setText(unitPrice);
        });
        call(controller, "handleAddLine");
    }

    /**
     * Selects the first invoice row, refills the account list from the database and picks its
     * first account before recording the payment for the typed amount.
     */
    private static void pay(Account account, String amount) {
        run(() -> {
            FxSupport.<TableView<?>>get(controller, "invoiceTable").getSelectionModel().select(0);
            ComboBox<Account> accounts = FxSupport.get(controller, "paymentAccountComboBox");
            accounts.setItems(AccountDAO.findAll());
            accounts.getSelectionModel().select(0);
            FxSupport.<TextField>get(controller, "paymentAmountField").setText(amount);
        });
        call(controller, "handleRecordPayment");
    }

    /**
     * Finds the top-level Income category by name; orElseThrow fails if it is missing.
     */
    private static int incomeId() {
        return CategoryDAO.findAll().stream().filter(c -> c.getName().equals("Income")).findFirst().orElseThrow().getId();
    }
}
