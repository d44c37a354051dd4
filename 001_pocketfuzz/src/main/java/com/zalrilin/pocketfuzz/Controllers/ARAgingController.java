/*
 * Builds the accounts-receivable aging table and its five bucket totals from invoice data, on
 * initialisation and each time the page is attached to a parent again. refresh() indexes payees by
 * id as customers, then walks every invoice. It skips void and fully paid invoices, derives days
 * past due and a bucket, and builds one AgingRow per remaining invoice while adding its balance to
 * one of five running totals. The table and labels are updated only once the loop finishes. The
 * column factories read the finished AgingRow fields, so rendering never queries InvoiceDAO.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Invoice;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Read-only aged-receivables report on the AR Aging page. Computed, not
 * stored: one row per non-void invoice with any balance remaining,
 * classified by how many days the invoice is past its due date —
 * "Current" for invoices not yet due, "1-30"/"31-60"/"61-90" and "90+"
 * for overdue aging. The five bucket labels at the top show the total
 * balance due within each bucket. "Days overdue" is today's date minus
 * the invoice's due date.
 */
public class ARAgingController implements Initializable {

    /**
     * Root container; changes to its parent drive reloads.
     */
    @FXML private VBox root;
    @FXML private TableView<AgingRow> agingTable;
    @FXML private TableColumn<AgingRow, String> customerColumn;
    @FXML private TableColumn<AgingRow, String> numberColumn;
    @FXML private TableColumn<AgingRow, String> dueDateColumn;
    @FXML private TableColumn<AgingRow, String> totalColumn;
    @FXML private TableColumn<AgingRow, String> paidColumn;
    @FXML private TableColumn<AgingRow, String> balanceColumn;
    @FXML private TableColumn<AgingRow, String> daysOverdueColumn;
    @FXML private TableColumn<AgingRow, String> bucketColumn;
    /**
     * These labels show summed balances for Current, 1-30, 31-60, 61-90 and 90+ respectively, and
     * are set at the end of refresh.
     */
    @FXML private Label currentBucketLabel;
    @FXML private Label bucket1Label;
    @FXML private Label bucket2Label;
    @FXML private Label bucket3Label;
    @FXML private Label bucket4Label;

    /**
     * Single backing list for the table, refilled in place on every refresh.
     */
    private final ObservableList<AgingRow> rows = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        agingTable.setItems(rows);
        setupTableColumns();
        // The listener reacts only to future parent changes, so the first load has to happen here.
        refresh();
        // Reload the report whenever the page is attached to a parent again.
        root.parentProperty().addListener((observable, oldParent, newParent) -> {
            // A null parent means the page was detached, and nothing is reloaded then.
            if (newParent != null) {
                refresh();
            }
        });
    }

    /**
     * Cell values are snapshots: each factory wraps a final AgingRow field in a new unbound
     * property, which suffices because refresh replaces rows instead of mutating them.
     */
    private void setupTableColumns() {
        customerColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().customerName));
        numberColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().invoice.getInvoiceNumber()));
        dueDateColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatDate(data.getValue().invoice.getDueDate())));

        // Monetary and day-count columns get right alignment through inline CSS.
        totalColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().total)));
        totalColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        paidColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().paid)));
        paidColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        balanceColumn.setCellValueFactory(data ->
                new SimpleStringProperty(Formats.formatAmount(data.getValue().balanceDue)));
        balanceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        daysOverdueColumn.setCellValueFactory(data ->
                new SimpleStringProperty(String.valueOf(data.getValue().daysOverdue)));
        daysOverdueColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        bucketColumn.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().bucket));
    }

    private void refresh() {
        // A map built once per refresh turns each invoice's customer lookup into a hash lookup
        // instead of a search.
        Map<Integer, Payee> payeesById = new HashMap<>();
        for (Payee payee : PayeeDAO.findAll()) {
            payeesById.put(payee.getId(), payee);
        }

        double current = 0;
        double bucket1 = 0;
        double bucket2 = 0;
        double bucket3 = 0;
        double bucket4 = 0;

        List<AgingRow> newRows = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (Invoice invoice : InvoiceDAO.findAll()) {
            // Voided invoices are skipped before their balance is looked up.
            if (invoice.getStatus() == InvoiceStatus.VOID) {
                continue;
            }
            // The balance is checked before total and paid are fetched, so settled invoices cost
            // one DAO call.
            double balanceDue = InvoiceDAO.getBalanceDue(invoice.getId());
            // Invoices with nothing left to pay are not listed.
            if (balanceDue <= 0) {
                continue;
            }

            double total = InvoiceDAO.getTotal(invoice.getId());
            double paid = InvoiceDAO.getAmountPaid(invoice.getId());
            // Counts days from the due date to today: an invoice due 10 days from now gives -10
            // and is "Current", while one due 75 days ago gives 75 and is "61-90".
            long daysOverdue = ChronoUnit.DAYS.between(invoice.getDueDate(), today);
            String bucket = bucketFor(daysOverdue);

            // An unmatched payee id still yields a row, with an empty customer name.
            Payee customer = payeesById.get(invoice.getPayeeId());
            newRows.add(new AgingRow(invoice,
                    customer == null ? "" : customer.getName(),
                    total, paid, balanceDue, daysOverdue, bucket));

            // Add the balance to its bucket's total.
            switch (bucket) {
                case "Current" -> current += balanceDue;
                case "1-30" -> bucket1 += balanceDue;
                case "31-60" -> bucket2 += balanceDue;
                case "61-90" -> bucket3 += balanceDue;
                // The default branch can only receive "90+", the one label bucketFor returns that
                // is not matched above.
                default -> bucket4 += balanceDue;
            }
        }

        // The finished list replaces the table contents in one change.
        rows.setAll(newRows);
        currentBucketLabel.setText(Formats.formatAmount(current));
        bucket1Label.setText(Formats.formatAmount(bucket1));
        bucket2Label.setText(Formats.formatAmount(bucket2));
        bucket3Label.setText(Formats.formatAmount(bucket3));
        bucket4Label.setText(Formats.formatAmount(bucket4));
    }

    /**
     * Classifies a computed days-overdue value into one of the five
     * aged-receivables buckets. An invoice not yet past its due date
     * lands in {@code "Current"}.
     */
    private static String bucketFor(long daysOverdue) {
        // Each bound is inclusive: 0 and below is Current, 1 and 30 are "1-30", 60 is "31-60", 61
        // is "61-90" and anything from 91 up is "90+".
        if (daysOverdue <= 0) {
            return "Current";
        } else if (daysOverdue <= 30) {
            return "1-30";
        } else if (daysOverdue <= 60) {
            return "31-60";
        } else if (daysOverdue <= 90) {
            return "61-90";
        }
        return "90+";
    }

    @FXML
    private void handleHelp() {
        // Shows the help topic registered under this page's name.
        HelpContent.show("AR Aging");
    }

    /**
     * One row's worth of aging data.
     */
    private static class AgingRow {
        /**
         * The invoice is kept for the number and due-date columns; the remaining fields are values
         * computed once in refresh.
         */
        final Invoice invoice;
        final String customerName;
        final double total;
        final double paid;
        final double balanceDue;
        final long daysOverdue;
        final String bucket;

        AgingRow(Invoice invoice, String customerName, double total, double paid,
                 double balanceDue, long daysOverdue, String bucket) {
            this.invoice = invoice;
            this.customerName = customerName;
            this.total = total;
            this.paid = paid;
            this.balanceDue = balanceDue;
            this.daysOverdue = daysOverdue;
            this.bucket = bucket;
        }
    }
}
