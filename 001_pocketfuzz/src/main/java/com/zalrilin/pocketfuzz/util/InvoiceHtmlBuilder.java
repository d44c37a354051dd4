/*
 * Renders one invoice as a single HTML string with its CSS embedded, so the result needs no
 * external files. The data comes from three places: the line items and customer passed in, payment
 * figures looked up through InvoiceDAO by the invoice id, and the business details and payment
 * terms read from BusinessSettings. Each section is built as its own string or StringBuilder and
 * then spliced into one template in the return statement. Free text passes through the private
 * escape helper before it reaches the markup.
 */
package com.zalrilin.pocketfuzz.util;

import com.zalrilin.pocketfuzz.Models.BusinessSettings;
import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.Payee;

import java.util.List;

/**
 * Builds a self-contained HTML document for an invoice, with its styles
 * inlined in a {@code <style>} block and no external resources.
 */
public final class InvoiceHtmlBuilder {

    /**
     * Private so the class is used only through its static methods and never instantiated.
     */
    private InvoiceHtmlBuilder() {
    }

    /**
     * Renders the given invoice as an HTML document string.
     *
     * @param invoice  the invoice header
     * @param lines    the invoice's line items
     * @param customer the customer the invoice is billed to, or {@code null}
     * @return a full {@code <html>} document, with no external resources
     */
    public static String build(Invoice invoice, List<InvoiceDAO.LineItem> lines, Payee customer) {
        // Running sum of the line amounts, shown in the Total row: lines of 10.00 and 5.50 give
        // 15.50. An empty list yields no rows and a total of 0.
        double computedTotal = 0;
        StringBuilder lineRows = new StringBuilder();
        // The loop needs a non-null list. Quantities, prices and amounts go through
        // Formats.formatAmount into right-aligned num cells, and of the line fields only the
        // description is escaped.
        for (InvoiceDAO.LineItem line : lines) {
            computedTotal += line.getLineAmount();
            lineRows.append("<tr>")
                    .append("<td>").append(escape(line.getDescription())).append("</td>")
                    .append("<td class=\"num\">").append(Formats.formatAmount(line.getQuantity())).append("</td>")
                    .append("<td class=\"num\">").append(Formats.formatAmount(line.getUnitPrice())).append("</td>")
                    .append("<td class=\"num\">").append(Formats.formatAmount(line.getLineAmount())).append("</td>")
                    .append("</tr>\n");
        }

        // Paid and Balance Due are looked up by the invoice id rather than derived from
        // computedTotal, so invoice must be non-null and carry its id.
        double amountPaid = InvoiceDAO.getAmountPaid(invoice.getId());
        double balanceDue = InvoiceDAO.getBalanceDue(invoice.getId());

        // A null customer still yields an empty name div, so the Bill To cell keeps its place. The
        // address, email and phone divs appear only when the value is non-null and not blank.
        StringBuilder customerBlock = new StringBuilder();
        customerBlock.append("<div class=\"customer-name\">")
                .append(escape(customer == null ? "" : customer.getName()))
                .append("</div>\n");
        if (customer != null && customer.getAddress() != null && !customer.getAddress().isBlank()) {
            // Escaping comes before turning newlines into <br>; in the other order the inserted
            // tag would itself be escaped and show up as the text &lt;br&gt;.
            customerBlock.append("<div>").append(escape(customer.getAddress()).replace("\n", "<br>")).append("</div>\n");
        }
        if (customer != null && customer.getEmailAddress() != null && !customer.getEmailAddress().isBlank()) {
            customerBlock.append("<div>").append(escape(customer.getEmailAddress())).append("</div>\n");
        }
        if (customer != null && customer.getPhone() != null && !customer.getPhone().isBlank()) {
            customerBlock.append("<div>").append(escape(customer.getPhone())).append("</div>\n");
        }

        // Null or blank notes give an empty string, so the whole Notes section is left out instead
        // of showing an empty heading.
        String notesBlock = invoice.getNotes() == null || invoice.getNotes().isBlank()
                ? "" : "<div class=\"notes\"><strong>Notes</strong><p>"
                + escape(invoice.getNotes()).replace("\n", "<br>") + "</p></div>";

        String businessName = BusinessSettings.getName();
        String businessAddress = BusinessSettings.getAddress();
        String businessEmail = BusinessSettings.getEmail();
        String businessPhone = BusinessSettings.getPhone();

        // Each business field is optional and skipped when null or blank, so with no settings the
        // business-block div is rendered empty.
        StringBuilder businessBlock = new StringBuilder();
        if (businessName != null && !businessName.isBlank()) {
            businessBlock.append("<div class=\"business-name\">").append(escape(businessName)).append("</div>\n");
        }
        if (businessAddress != null && !businessAddress.isBlank()) {
            businessBlock.append("<div>").append(escape(businessAddress).replace("\n", "<br>")).append("</div>\n");
        }
        if (businessEmail != null && !businessEmail.isBlank()) {
            businessBlock.append("<div>").append(escape(businessEmail)).append("</div>\n");
        }
        if (businessPhone != null && !businessPhone.isBlank()) {
            businessBlock.append("<div>").append(escape(businessPhone)).append("</div>\n");
        }

        String paymentTerms = BusinessSettings.getPaymentTerms();
        // Payment terms follow the same rule as the notes: left out when null or blank, otherwise
        // escaped with line breaks kept as <br>.
        String footerBlock = paymentTerms == null || paymentTerms.isBlank()
                ? "" : "<div class=\"footer\"><strong>Payment Terms</strong><p>"
                + escape(paymentTerms).replace("\n", "<br>") + "</p></div>";

        // The style block is inlined so the document renders the same with no stylesheet at hand.
        // The header uses flex to put the business details on the left and the INVOICE title on
        // the right, and the num class right-aligns every numeric column.
        return "<html>\n"
                + "<head><style>\n"
                + "body { font-family: Arial, sans-serif; color: #222; margin: 40px; }\n"
                + "h1 { font-size: 28px; margin-bottom: 0; }\n"
                + ".subtitle { color: #666; margin-top: 4px; }\n"
                + ".header { display: flex; justify-content: space-between; align-items: flex-start; }\n"
                + ".business-block { max-width: 60%; }\n"
                + ".business-name { font-weight: bold; font-size: 16px; }\n"
                + ".title-block { text-align: right; }\n"
                + ".meta { margin: 24px 0; }\n"
                + ".meta td { padding: 2px 12px 2px 0; }\n"
                + ".customer-name { font-weight: bold; }\n"
                + "table.lines { width: 100%; border-collapse: collapse; margin-top: 24px; }\n"
                + "table.lines th, table.lines td { border-bottom: 1px solid #ccc; padding: 8px; text-align: left; }\n"
                + "table.lines th { background: #f4f4f4; }\n"
                + ".num, table.lines .num { text-align: right; }\n"
                + ".totals { width: 300px; margin-left: auto; margin-top: 16px; }\n"
                + ".totals td { padding: 4px 8px; }\n"
                + ".totals .grand { font-weight: bold; font-size: 16px; border-top: 2px solid #222; }\n"
                + ".notes { margin-top: 32px; color: #444; }\n"
                + ".footer { margin-top: 32px; padding-top: 12px; border-top: 1px solid #ccc; color: #444; }\n"
                + "</style></head>\n"
                + "<body>\n"
                + "<div class=\"header\">\n"
                + "<div class=\"business-block\">" + businessBlock + "</div>\n"
                + "<div class=\"title-block\">\n"
                + "<h1>INVOICE</h1>\n"
                + "<div class=\"subtitle\">" + escape(invoice.getInvoiceNumber()) + "</div>\n"
                + "</div>\n"
                + "</div>\n"
                + "<table class=\"meta\"><tr>"
                + "<td><strong>Bill To</strong></td>"
                + "<td></td>"
                + "</tr><tr>"
                + "<td>" + customerBlock + "</td>"
                + "<td><table>"
                + "<tr><td>Issue Date:</td><td>" + Formats.formatDate(invoice.getIssueDate()) + "</td></tr>"
                + "<tr><td>Due Date:</td><td>" + Formats.formatDate(invoice.getDueDate()) + "</td></tr>"
                + "<tr><td>Status:</td><td>" + escape(InvoiceDAO.displayStatus(invoice)) + "</td></tr>"
                + "</table></td>"
                + "</tr></table>\n"
                + "<table class=\"lines\"><thead><tr>"
                + "<th>Description</th><th class=\"num\">Qty</th><th class=\"num\">Unit Price</th><th class=\"num\">Amount</th>"
                + "</tr></thead>\n<tbody>\n"
                + lineRows
                + "</tbody></table>\n"
                + "<table class=\"totals\">"
                + "<tr><td>Total</td><td class=\"num\">" + Formats.formatAmount(computedTotal) + "</td></tr>"
                + "<tr><td>Paid</td><td class=\"num\">" + Formats.formatAmount(amountPaid) + "</td></tr>"
                + "<tr class=\"grand\"><td>Balance Due</td><td class=\"num\">" + Formats.formatAmount(balanceDue) + "</td></tr>"
                + "</table>\n"
                + notesBlock
                + footerBlock
                + "</body></html>";
    }

    /** Escapes the HTML-special characters in a string. */
    private static String escape(String text) {
        // Null maps to an empty string so callers can pass optional getters straight in; for
        // example "A & <B>" becomes "A &amp; &lt;B&gt;".
        if (text == null) {
            return "";
        }
        // The ampersand must be replaced first. Otherwise the ampersands introduced by the later
        // replacements would be escaped again, giving "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
