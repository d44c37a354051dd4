/*
 * Checks that recurring invoice and bill templates generate one document per due date and never
 * repeat one. It also checks that occurrence dates stop at whichever limit comes first. The two
 * generation tests fill and save a monthly template through the controller, press Generate twice,
 * and compare the created rows with DUE_DATES. The third test calls computeOccurrenceDates on
 * models built directly. The database is reset before each test, so counts start at zero.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Bill;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.BillStatus;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.RecurringBill;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.RecurringInvoice;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecurringInvoicingTest {

    /**
     * START is two months back, so with today as the end date three monthly dates fall due: START,
     * one month later and two months later.
     */
    private static final LocalDate START = LocalDate.now().minusMonths(2);
    /**
     * Adding one month twice, rather than two months at once, follows the stepwise rule. From
     * January 31, two steps give March 28, where plusMonths(2) would give March 31.
     */
    private static final List<LocalDate> DUE_DATES =
            List.of(START, START.plusMonths(1), START.plusMonths(1).plusMonths(1));

    @BeforeEach
    void freshDatabase() {
        FxSupport.freshDatabase("recurring-invoicing");
    }

    @Test
    void monthlyRecurringInvoiceGeneratesEachDueInvoiceOnce() {
        Payee customer = onFx(() -> PayeeDAO.create("Acme", null, null, null, null, PayeeType.CUSTOMER));
        Object controller = FxSupport.load("/Fxml/Views/RecurringInvoices.fxml").controller();
        FxSupport.call(controller, "handleAdd");
        saveMonthlyTemplate(controller, "customerComboBox", customer);

        // Three means every date up to today was generated in a single run.
        assertTrue(generate(controller).contains("Generated 3 new invoice(s)"));
        List<Invoice> invoices = onFx(InvoiceDAO::findAll);
        assertEquals(DUE_DATES, invoices.stream().map(Invoice::getIssueDate).toList());
        for (Invoice invoice : invoices) {
            assertEquals(customer.getId(), invoice.getPayeeId());
            assertEquals(InvoiceStatus.DRAFT, invoice.getStatus());
            // The form fill sets no payment days, yet each invoice is due 30 days after its issue
            // date.
            assertEquals(invoice.getIssueDate().plusDays(30), invoice.getDueDate());
            // One line of 2 × 50 gives a total of 100.0.
            assertEquals(100.0, onFx(() -> InvoiceDAO.getTotal(invoice.getId())));
        }
        // A second run finds every due date already generated, so the count stays at 3.
        assertTrue(generate(controller).contains("No new invoices"));
        assertEquals(3, onFx(InvoiceDAO::count));
    }

    @Test
    void monthlyRecurringBillGeneratesEachDueBillOnce() {
        Payee vendor = onFx(() -> PayeeDAO.create("Power Co", null, null, null, null, PayeeType.VENDOR));
        Object controller = FxSupport.load("/Fxml/Views/RecurringBills.fxml").controller();
        FxSupport.call(controller, "handleAdd");
        // The vendor reference is set before the shared helper saves, and each generated bill must
        // copy it.
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "vendorReferenceField").setText("ACC-7"));
        saveMonthlyTemplate(controller, "vendorComboBox", vendor);

        assertTrue(generate(controller).contains("Generated 3 new bill(s)"));
        List<Bill> bills = onFx(BillDAO::findAll);
        assertEquals(DUE_DATES, bills.stream().map(Bill::getBillDate).toList());
        for (Bill bill : bills) {
            assertEquals(vendor.getId(), bill.getPayeeId());
            assertEquals("ACC-7", bill.getVendorReference());
            // Generated bills start as open, while generated invoices start as drafts.
            assertEquals(BillStatus.OPEN, bill.getStatus());
            assertEquals(100.0, onFx(() -> BillDAO.getTotal(bill.getId())));
        }
        assertTrue(generate(controller).contains("No new bills"));
        assertEquals(3, onFx(BillDAO::count));
    }

    @Test
    void occurrencesStepByFrequencyUntilTheFirstLimit() {
        LocalDate jan31 = LocalDate.of(2025, 1, 31);
        // With no end date, the limit of 4 yields four dates.
        RecurringInvoice monthly = new RecurringInvoice(0, 0, 30, RecurringFrequency.MONTHLY, jan31, null, 4, null);
        // Each step adds a month to the date before, so the day clamped in February stays.
        assertEquals(List.of(jan31, LocalDate.of(2025, 2, 28), LocalDate.of(2025, 3, 28), LocalDate.of(2025, 4, 28)),
                monthly.computeOccurrenceDates());
        // An end date of March 28 is included and falls before the fourth date, so only three
        // dates remain.
        monthly.setEndDate(LocalDate.of(2025, 3, 28));
        assertEquals(3, monthly.computeOccurrenceDates().size());
        monthly.setEndDate(null);
        // With neither an end date nor a count, no dates are returned.
        monthly.setNumberOfInvoices(null);
        assertEquals(List.of(), monthly.computeOccurrenceDates());

        LocalDate jan1 = LocalDate.of(2025, 1, 1);
        // Weekly from January 1 to January 15 inclusive gives three dates seven days apart.
        RecurringBill weekly = new RecurringBill(0, 0, null, 14, RecurringFrequency.WEEKLY, jan1,
                LocalDate.of(2025, 1, 15), null, null);
        assertEquals(List.of(jan1, LocalDate.of(2025, 1, 8), LocalDate.of(2025, 1, 15)), weekly.computeOccurrenceDates());
        // A count of 2 stops before the end date does, so the earlier limit wins.
        weekly.setNumberOfBills(2);
        assertEquals(List.of(jan1, LocalDate.of(2025, 1, 8)), weekly.computeOccurrenceDates());
        weekly.setEndDate(null);
        weekly.setNumberOfBills(null);
        assertEquals(List.of(), weekly.computeOccurrenceDates());
    }

    /** Fills the form opened by Add (Monthly is its default) as a user does and saves it. */
    private static void saveMonthlyTemplate(Object controller, String payeeComboBox, Payee payee) {
        // The payee is matched by id among the combo's own items, so the value set is the instance
        // the combo holds. If none matches, nothing is selected.
        FxSupport.run(() -> {
            FxSupport.<ComboBox<Payee>>get(controller, payeeComboBox).getItems().stream()
                    .filter(p -> p.getId() == payee.getId()).findFirst()
                    .ifPresent(FxSupport.<ComboBox<Payee>>get(controller, payeeComboBox)::setValue);
            FxSupport.<DatePicker>get(controller, "startDatePicker").setValue(START);
            // Using today as the end date caps the schedule at the dates up to now.
            FxSupport.<DatePicker>get(controller, "endDatePicker").setValue(LocalDate.now());
            FxSupport.<TextField>get(controller, "newLineDescriptionField").setText("Service");
            FxSupport.<TextField>get(controller, "newLineQuantityField").setText("2");
            FxSupport.<TextField>get(controller, "newLineUnitPriceField").setText("50");
        });
        // handleAddLine turns the three new-line fields into a line (quantity 2 at 50 each) before
        // handleSave stores the template.
        FxSupport.call(controller, "handleAddLine");
        FxSupport.call(controller, "handleSave");
    }

    private static String generate(Object controller) {
        // handleGenerate ends in a message, so it is started with callLater, and
        // answer(ButtonType.OK) returns the text the assertions check.
        FxSupport.callLater(controller, "handleGenerate");
        return FxSupport.answer(ButtonType.OK);
    }
}
