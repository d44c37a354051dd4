/*
 * Checks how an invoice's display status, amount paid and balance due follow its stored status,
 * due date and linked payments. One invoice is built on a fresh database. Its status and due date
 * are then changed and transactions are linked to it, with each assertion reading the result
 * straight afterwards.
 */
package com.zalrilin.pocketfuzz.Models;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class InvoiceDAOTest {

    @Test
    void displayStatusAndBalanceDueFollowPaymentsStatusAndDueDate() {
        FxSupport.freshDatabase("invoice-rules");
        onFx(() -> {
            AccountTransactionDAO.initSchema();
            int accountId = AccountDAO.create("Bank", AccountTypeDAO.findAll().get(0).getId(), 0.0, LocalDate.now(), null).getId();
            int payeeId = PayeeDAO.create("Acme", null, null, null, null, PayeeType.CUSTOMER).getId();
            LocalDate past = LocalDate.now().minusDays(3);
            // The invoice is issued 33 days ago and due 3 days ago, so once sent it is past due.
            Invoice invoice = InvoiceDAO.create(payeeId, "INV-0001", past.minusDays(30), past, InvoiceStatus.DRAFT, null,
                    List.of(new InvoiceDAO.LineItem("A", 3, 33.33), new InvoiceDAO.LineItem("B", 0.5, 0.05)));

            // 3 × 33.33 = 99.99, plus 0.5 × 0.05 = 0.025, gives 100.015, which shows here as
            // 100.02.
            assertEquals(100.02, InvoiceDAO.getTotal(invoice.getId()));
            assertEquals("Draft", InvoiceDAO.displayStatus(invoice));
            invoice.setStatus(InvoiceStatus.SENT);
            // A draft stays Draft when past due, but a sent invoice with a past due date reads
            // Overdue.
            assertEquals("Overdue", InvoiceDAO.displayStatus(invoice));
            invoice.setDueDate(LocalDate.now());
            // An invoice due today is not yet overdue.
            assertEquals("Sent", InvoiceDAO.displayStatus(invoice));

            pay(accountId, TransactionType.INCOME, 60.0, payeeId, invoice);
            assertEquals("Partially Paid", InvoiceDAO.displayStatus(invoice));
            assertEquals(40.02, InvoiceDAO.getBalanceDue(invoice.getId()));
            // An expense linked to the invoice counts against it: 60 − 10 leaves 50 paid, and
            // 100.02 − 50 = 50.02 due.
            pay(accountId, TransactionType.EXPENSE, 10.0, payeeId, invoice);
            assertEquals(50.0, InvoiceDAO.getAmountPaid(invoice.getId()));
            assertEquals(50.02, InvoiceDAO.getBalanceDue(invoice.getId()));
            pay(accountId, TransactionType.INCOME, 60.0, payeeId, invoice);
            assertEquals("Paid", InvoiceDAO.displayStatus(invoice));
            // Another 60 brings payments to 110, so the invoice reads Paid and the balance goes
            // 9.98 below zero.
            assertEquals(-9.98, InvoiceDAO.getBalanceDue(invoice.getId()));

            // Void and Cancelled are shown even with payments linked.
            invoice.setStatus(InvoiceStatus.VOID);
            assertEquals("Void", InvoiceDAO.displayStatus(invoice));
            invoice.setStatus(InvoiceStatus.CANCELLED);
            assertEquals("Cancelled", InvoiceDAO.displayStatus(invoice));
            return null;
        });
    }

    private static void pay(int accountId, TransactionType type, double amount, int payeeId, Invoice invoice) {
        AccountTransactionDAO.create(accountId, type, null, null, payeeId, LocalDate.now(), amount, false, null, null,
                invoice.getId(), null);
    }
}
