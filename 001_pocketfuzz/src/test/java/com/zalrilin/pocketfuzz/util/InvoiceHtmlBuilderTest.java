/*
 * Checks that the printable invoice page escapes user text, keeps line breaks in addresses, and
 * shows company details, line rows and the total, paid and balance-due figures. It also checks
 * that number columns are laid out right-aligned. The page is built inside onFx from a fresh
 * database holding one partly paid invoice. It is checked as a string, then loaded into a
 * WebEngine whose computed styles are read with JavaScript.
 */
package com.zalrilin.pocketfuzz.util;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.BusinessSettings;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.TransactionType;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.Test;

class InvoiceHtmlBuilderTest {

    @Test
    void escapesTextAndShowsCompanyLinesAndTotals() throws Exception {
        FxSupport.freshDatabase("invoice-html");
        String html = onFx(() -> {
            AccountTransactionDAO.initSchema();
            // The ampersand here, and the angle brackets and quotes below, test HTML escaping.
            BusinessSettings.setName("Fuzz & Sons");
            BusinessSettings.setAddress("1 Main St\nSpringfield");
            BusinessSettings.setPaymentTerms("Net 30");
            Payee customer = PayeeDAO.create("<Acme> \"Ltd\"", null, "ap@acme.test", null, "2 Side Rd\nShelbyville",
                    PayeeType.CUSTOMER);
            List<InvoiceDAO.LineItem> lines = List.of(new InvoiceDAO.LineItem("Design <b>bold</b>", 2, 150),
                    new InvoiceDAO.LineItem("Hosting", 1, 49.5));
            // The lines total 2 × 150 + 1 × 49.5 = 349.5.
            Invoice invoice = InvoiceDAO.create(customer.getId(), "INV-0001", LocalDate.now(), LocalDate.now().plusDays(30),
                    InvoiceStatus.SENT, "Thanks & bye", lines);
            int accountId = AccountDAO.create("Bank", AccountTypeDAO.findAll().get(0).getId(), 0, LocalDate.now(), null).getId();
            // An income of 100 linked to the invoice leaves 249.5 due and a Partially Paid status.
            AccountTransactionDAO.create(accountId, TransactionType.INCOME, null, null, customer.getId(), LocalDate.now(),
                    100.0, false, null, null, invoice.getId(), null);
            return InvoiceHtmlBuilder.build(invoice, lines, customer);
        });

        assertTrue(html.contains("<div class=\"business-name\">Fuzz &amp; Sons</div>"), html);
        assertTrue(html.contains("1 Main St<br>Springfield"), html);
        assertTrue(html.contains("<p>Net 30</p>"), html);
        assertTrue(html.contains("&lt;Acme&gt; &quot;Ltd&quot;"), html);
        assertTrue(html.contains("2 Side Rd<br>Shelbyville"), html);
        assertTrue(html.contains("<td>Design &lt;b&gt;bold&lt;/b&gt;</td>"), html);
        // The raw bold tag must not survive, so a line description cannot add markup to the page.
        assertFalse(html.contains("<b>bold"), html);
        assertTrue(html.contains("Thanks &amp; bye"), html);
        // Amounts are compared through Formats.formatAmount, so the test does not depend on the
        // number format.
        assertTrue(html.contains("<td>Total</td><td class=\"num\">" + Formats.formatAmount(349.5) + "</td>"), html);
        assertTrue(html.contains("<td>Paid</td><td class=\"num\">" + Formats.formatAmount(100) + "</td>"), html);
        assertTrue(html.contains("<td>Balance Due</td><td class=\"num\">" + Formats.formatAmount(249.5) + "</td>"), html);
        assertTrue(html.contains("<td>Status:</td><td>Partially Paid</td>"), html);

        // The page as the print preview's web engine lays it out: number columns align right.
        CompletableFuture<List<Object>> aligns = new CompletableFuture<>();
        // The engine is created and loaded through FxSupport.run, and the listener completes the
        // future, so the test thread can wait on it.
        FxSupport.run(() -> {
            WebEngine engine = new WebEngine();
            // Styles are read only after SUCCEEDED, when the document exists to be queried.
            engine.getLoadWorker().stateProperty().addListener((observable, old, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    aligns.complete(List.of(align(engine, "table.lines th.num"), align(engine, "table.lines td.num"),
                            align(engine, ".totals td.num")));
                }
            });
            engine.loadContent(html);
        });
        // Waiting at most ten seconds turns a page that never loads into a TimeoutException rather
        // than a hang.
        assertEquals(List.of("right", "right", "right"), aligns.get(10, TimeUnit.SECONDS));
    }

    private static Object align(WebEngine engine, String selector) {
        // The selector sits inside a single-quoted script string, so it must not contain a single
        // quote. The script returns the computed text-align of the first match.
        return engine.executeScript("getComputedStyle(document.querySelector('" + selector + "')).textAlign");
    }
}
