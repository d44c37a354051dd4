/*
 * Seeds invoices or bills with due dates offset from today, loads the AR or AP aging view and
 * compares its rows and five bucket totals with expected values. Rows are read as cell strings
 * keyed by the number in column 1, and totals are parsed back from the bucket labels. Each test
 * starts from a fresh database.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.BillStatus;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgingTest {

    /**
     * Read once when the class loads; every due date is an offset from it, so the expected day
     * counts do not depend on the calendar.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * In bucket order, Current then 1-30, 31-60, 61-90 and 90+, which is the order in which
     * buckets() returns totals.
     */
    private static final String[] BUCKET_LABELS =
            {"currentBucketLabel", "bucket1Label", "bucket2Label", "bucket3Label", "bucket4Label"};

    @BeforeEach
    void freshDatabase() {
        FxSupport.freshDatabase("aging");
    }

    @Test
    void invoiceDueFortyFiveDaysAgoIsInThirtyOneToSixty() {
        onFx(() -> invoice(PayeeDAO.create("Acme", null, null, null, null, PayeeType.CUSTOMER).getId(),
                "INV-1", 45, InvoiceStatus.SENT, 250));
        Object controller = FxSupport.load("/Fxml/Views/ARAging.fxml").controller();

        // Expected cells are payee, number, due date, total 250, paid 0, balance 250, days overdue
        // 45 and bucket 31-60, so the 250 lands in the third bucket.
        assertEquals(Map.of("INV-1", List.of("Acme", "INV-1", Formats.formatDate(TODAY.minusDays(45)), amount(250),
                amount(0), amount(250), "45", "31-60")), rows(controller));
        assertEquals(List.of(0.0, 0.0, 250.0, 0.0, 0.0), buckets(controller));
    }

    @Test
    void billDueFortyFiveDaysAgoIsInThirtyOneToSixty() {
        // Issued 75 days ago and due 45 days ago, with one line of quantity 1 at 80, so total and
        // balance are both 80.
        onFx(() -> BillDAO.create(PayeeDAO.create("Power Co", null, null, null, null, PayeeType.VENDOR).getId(),
                "B-1", TODAY.minusDays(75), TODAY.minusDays(45), BillStatus.OPEN, null,
                List.of(new BillDAO.LineItem("Power", 1, 80))));
        Object controller = FxSupport.load("/Fxml/Views/APAging.fxml").controller();

        assertEquals(Map.of("B-1", List.of("Power Co", "B-1", Formats.formatDate(TODAY.minusDays(45)), amount(80),
                amount(0), amount(80), "45", "31-60")), rows(controller));
        assertEquals(List.of(0.0, 0.0, 80.0, 0.0, 0.0), buckets(controller));
    }

    @Test
    void bucketEdgesAndOnlyOpenBalancesCount() {
        onFx(() -> {
            int customer = PayeeDAO.create("Acme", null, null, null, null, PayeeType.CUSTOMER).getId();
            // Probes each bucket edge: -5 (due in five days) and 0 are Current, 1 and 30 are 1-30,
            // 31 and 60 are 31-60, 61 and 90 are 61-90, and 91 is 90+.
            for (int days : new int[]{-5, 0, 1, 30, 31, 60, 61, 90, 91}) {
                invoice(customer, "D" + days, days, InvoiceStatus.SENT, 10);
            }
            // A void invoice has no row in the expected map, even though it is 45 days overdue.
            invoice(customer, "VOID", 45, InvoiceStatus.VOID, 10);
            Account bank = AccountDAO.create("Bank", AccountTypeDAO.findAll().get(0).getId(), 0, TODAY, null);
            Invoice paid = invoice(customer, "PAID", 45, InvoiceStatus.SENT, 10);
            Invoice part = invoice(customer, "PART", 45, InvoiceStatus.SENT, 100);
            // Pays the full 10 of PAID, so it drops out of the table; the next payment covers 40
            // of PART's 100, leaving 60 open.
            AccountTransactionDAO.create(bank.getId(), TransactionType.INCOME, null, null, customer, TODAY,
                    10, false, null, null, paid.getId(), null);
            AccountTransactionDAO.create(bank.getId(), TransactionType.INCOME, null, null, customer, TODAY,
                    40, false, null, null, part.getId(), null);
            return null;
        });
        Object controller = FxSupport.load("/Fxml/Views/ARAging.fxml").controller();

        Map<String, List<String>> rows = rows(controller);
        Map<String, String> buckets = new TreeMap<>();
        rows.forEach((number, cells) -> buckets.put(number, cells.get(7)));
        assertEquals(Map.of("D-5", "Current", "D0", "Current", "D1", "1-30", "D30", "1-30", "D31", "31-60",
                "D60", "31-60", "D61", "61-90", "D90", "61-90", "D91", "90+", "PART", "31-60"), buckets);
        // Columns 3 to 5 are total, paid and balance: 100, 40 and 60.
        assertEquals(List.of(amount(100), amount(40), amount(60)), rows.get("PART").subList(3, 6));
        // Current is D-5 plus D0 (20), 1-30 is D1 plus D30 (20), 31-60 is D31, D60 and PART's open
        // 60 (80), 61-90 is D61 plus D90 (20), and 90+ is D91 (10).
        assertEquals(List.of(20.0, 20.0, 80.0, 20.0, 10.0), buckets(controller));
    }

    /**
     * Issues the invoice 30 days before it falls due, with one line of quantity 1 at amount. For
     * example, daysOverdue 45 means issued 75 days ago and due 45 days ago, with a total equal to
     * amount.
     */
    private static Invoice invoice(int customerId, String number, int daysOverdue, InvoiceStatus status, double amount) {
        return InvoiceDAO.create(customerId, number, TODAY.minusDays(daysOverdue + 30), TODAY.minusDays(daysOverdue),
                status, null, List.of(new InvoiceDAO.LineItem("Work", 1, amount)));
    }

    /** The aging table's rows as their cells in column order, by the invoice number or reference. */
    private static Map<String, List<String>> rows(Object controller) {
        return onFx(() -> {
            TableView<?> table = FxSupport.get(controller, "agingTable");
            Map<String, List<String>> rows = new TreeMap<>();
            for (int i = 0; i < table.getItems().size(); i++) {
                List<String> cells = new ArrayList<>();
                for (TableColumn<?, ?> column : table.getColumns()) {
                    cells.add(String.valueOf(column.getCellData(i)));
                }
                // Keyed by the number in column 1 in a TreeMap, so rows come out sorted and a
                // repeated number would keep only the last row.
                rows.put(cells.get(1), cells);
            }
            return rows;
        });
    }

    private static String amount(double value) {
        return Formats.formatAmount(value);
    }

    private static List<Double> buckets(Object controller) {
        return onFx(() -> Arrays.stream(BUCKET_LABELS)
                .map(name -> Formats.parseAmount(FxSupport.<Label>get(controller, name).getText()))
                .toList());
    }
}
