/*
 * Stores invoices and their line items in SQL tables through JDBC, and derives totals, payments
 * and a display status from them. Each public method gets its own connection from
 * Database.getConnection, closes it through try-with-resources, and rethrows any SQLException as
 * an IllegalStateException. initSchema has to run before the other calls, and it first sets up the
 * Payee and RecurringInvoice tables that Invoice's foreign keys point to. create and update write
 * the header and the line items in one transaction, so a failure rolls both back. LineItem holds
 * one editable row as JavaFX properties, and getTotal, getBalanceDue and displayStatus read money
 * figures back from it and from AccountTransactionDAO.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class InvoiceDAO {

    /**
     * Matches only whole strings of the form "INV-" plus digits. nextInvoiceNumber uses it, and
     * any invoice number in another format plays no part in numbering.
     */
    private static final Pattern INVOICE_NUMBER_PATTERN = Pattern.compile("^INV-(\\d+)$");

    /**
     * Shared by findAll and findById so that mapRow can read every column by name. IS_SAMPLE and
     * RECURRING_INVOICE_ID are left out, so loaded Invoice objects never carry them.
     */
    private static final String COLUMNS =
        "ID, PAYEE_ID, INVOICE_NUMBER, ISSUE_DATE, DUE_DATE, STATUS, NOTES";

    private InvoiceDAO() {
    }

    public static void initSchema() {
        // These must run before the CREATE below, because Invoice's foreign keys reference Payee
        // and RecurringInvoice.
        PayeeDAO.initSchema();
        RecurringInvoiceDAO.initSchema();
        try (Connection conn = Database.getConnection();
            Statement stmt = conn.createStatement()) {
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS Invoice (
                    ID INT AUTO_INCREMENT PRIMARY KEY,
                    PAYEE_ID INT NOT NULL,
                    INVOICE_NUMBER CHARACTER VARYING(50) NOT NULL,
                    ISSUE_DATE DATE NOT NULL,
                    DUE_DATE DATE NOT NULL,
                    STATUS VARCHAR(10) NOT NULL,
                    NOTES CLOB,
                    RECURRING_INVOICE_ID INT,
                    FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID),
                    FOREIGN KEY (RECURRING_INVOICE_ID) REFERENCES RecurringInvoice(ID) ON DELETE SET NULL
                )""");
            // IF NOT EXISTS keeps this repeatable: an existing Invoice table without the column
            // gains it, and on a table that already has it the statement does nothing.
            stmt.execute("ALTER TABLE Invoice ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
            stmt.execute("ALTER TABLE Invoice ADD COLUMN IF NOT EXISTS RECURRING_INVOICE_ID INT");
            // ON DELETE CASCADE ties line items to their invoice, which lets delete, deleteAll and
            // deleteAllSample remove rows only from Invoice.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS InvoiceLineItem (
                    ID INT AUTO_INCREMENT PRIMARY KEY,
                    INVOICE_ID INT NOT NULL,
                    DESCRIPTION CHARACTER VARYING(200) NOT NULL,
                    QUANTITY DECIMAL(15,2) NOT NULL,
                    UNIT_PRICE DECIMAL(15,2) NOT NULL,
                    FOREIGN KEY (INVOICE_ID) REFERENCES Invoice(ID) ON DELETE CASCADE
                )""");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to initialize Invoice schema", ex);
        }
    }

    public static ObservableList<Invoice> findAll() {
        ObservableList<Invoice> results = FXCollections.observableArrayList();
        // Ordering by ID after ISSUE_DATE gives invoices that share a date a stable order, and
        // nextInvoiceNumber and findByNumber walk the invoices in that order.
        String sql = "SELECT " + COLUMNS + " FROM Invoice ORDER BY ISSUE_DATE, ID";

        try (Connection conn = Database.getConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                results.add(mapRow(rs));
            }
            return results;
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load invoices", ex);
        }
    }

    public static Invoice findById(int id) {
        String sql = "SELECT " + COLUMNS + " FROM Invoice WHERE ID = ?";
        try (Connection conn = Database.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null, not an exception, when no invoice has this id.
                return rs.next() ? mapRow(rs) : null;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load invoice", ex);
        }
    }

    public static ObservableList<LineItem> findLineItemsByInvoiceId(int invoiceId) {
        ObservableList<LineItem> results = FXCollections.observableArrayList();
        String sql = "SELECT ID, DESCRIPTION, QUANTITY, UNIT_PRICE FROM InvoiceLineItem"
            + " WHERE INVOICE_ID = ? ORDER BY ID";
        try (Connection conn = Database.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, invoiceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The DECIMAL columns are read as doubles, which is what LineItem holds.
                    results.add(new LineItem(
                        rs.getInt("ID"),
                        rs.getString("DESCRIPTION"),
                        rs.getDouble("QUANTITY"),
                        rs.getDouble("UNIT_PRICE")));
                }
            }
            return results;
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load invoice line items", ex);
        }
    }

    public static Invoice create(
        int payeeId,
        String invoiceNumber,
        LocalDate issueDate,
        LocalDate dueDate,
        InvoiceStatus status,
        String notes,
        List<LineItem> lineItems
    ) {
        try (Connection conn = Database.getConnection()) {
            // With auto-commit off, the header insert and the line item inserts become visible
            // together on commit, or not at all.
            conn.setAutoCommit(false);
            try {
                // The header goes first because the line items need its generated id as their
                // INVOICE_ID.
                int id = insertHeader(conn, payeeId, invoiceNumber, issueDate, dueDate, status, notes);
                insertLineItems(conn, id, lineItems);
                conn.commit();
                // Built from the arguments rather than read back from the database, so it carries
                // only the new id from the insert.
                return new Invoice(id, payeeId, invoiceNumber, issueDate, dueDate, status, notes);
            } catch (SQLException ex) {
                // Undoes any partly written header or items, then rethrows so that the outer catch
                // wraps the error.
                conn.rollback();
                throw ex;
            } finally {
                // Restores auto-commit on both the success path and the failure path, before
                // try-with-resources closes the connection.
                conn.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to create invoice", ex);
        }
    }

    public static void update(Invoice invoice, List<LineItem> lineItems) {
        try (Connection conn = Database.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Replaces the line items wholesale: all stored rows are deleted and the given
                // list is inserted again, so every item gets a new database id and any id held by
                // a caller goes stale.
                deleteLineItems(conn, invoice.getId());
                insertLineItems(conn, invoice.getId(), lineItems);
                updateHeader(conn, invoice);
                conn.commit();
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to update invoice", ex);
        }
    }

    public static void delete(Invoice invoice) {
        try (Connection conn = Database.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM Invoice WHERE ID = ?")) {
            // The cascade on InvoiceLineItem removes this invoice's line items with it.
            ps.setInt(1, invoice.getId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete invoice", ex);
        }
    }

    public static void deleteAll() {
        try (Connection conn = Database.getConnection();
            Statement stmt = conn.createStatement()) {
            stmt.execute("DELETE FROM Invoice");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete all invoices", ex);
        }
    }

    public static int count() {
        try (Connection conn = Database.getConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Invoice")) {
            // COUNT(*) always yields exactly one row, so the result of next() need not be checked.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to count invoices", ex);
        }
    }

    public static void markSample(int id) {
        try (Connection conn = Database.getConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE Invoice SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to mark invoice as sample data", ex);
        }
    }

    public static int countSample() {
        try (Connection conn = Database.getConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Invoice WHERE IS_SAMPLE = TRUE")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to count sample invoices", ex);
        }
    }

    public static void deleteAllSample() {
        try (Connection conn = Database.getConnection();
            Statement stmt = conn.createStatement()) {
            stmt.execute("DELETE FROM Invoice WHERE IS_SAMPLE = TRUE");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete sample invoices", ex);
        }
    }

    /**
     * Finds the largest numeric suffix among numbers matching INV_NUMBER_PATTERN and adds one. For
     * example, INV-0007, INV-12 and INV-ABC give a maximum of 12 and return INV-0013, and with no
     * matching invoices the result is INV-0001. %04d pads to at least four digits but never cuts:
     * INV-12345 leads to INV-12346. A digit run beyond int range makes parseInt throw
     * NumberFormatException.
     */
    public static String nextInvoiceNumber() {
        int max = 0;
        for (Invoice invoice : findAll()) {
            Matcher m = INVOICE_NUMBER_PATTERN.matcher(invoice.getInvoiceNumber());
            if (m.matches()) {
                max = Math.max(max, Integer.parseInt(m.group(1)));
            }
        }
        return String.format("INV-%04d", max + 1);
    }

    /**
     * Loads every invoice and returns the first one, in findAll order, whose number equals the
     * trimmed target ignoring case, skipping the invoice whose id is excludingId. Passing an
     * invoice's own id therefore checks only for a clash with other invoices. Stored numbers are
     * compared untrimmed, so a stored "INV-1 " does not match "INV-1".
     */
    public static Invoice findByNumber(String invoiceNumber, int excludingId) {
        if (invoiceNumber == null || invoiceNumber.isBlank()) {
            return null;
        }
        String target = invoiceNumber.trim();
        for (Invoice invoice : findAll()) {
            if (invoice.getId() != excludingId
                && invoice.getInvoiceNumber().equalsIgnoreCase(target)) {
                return invoice;
            }
        }
        return null;
    }

    public static Set<LocalDate> findIssueDatesByRecurringInvoiceId(int recurringInvoiceId) {
        // A set, so invoices with the same issue date collapse into one entry.
        Set<LocalDate> dates = new HashSet<>();
        String sql = "SELECT ISSUE_DATE FROM Invoice WHERE RECURRING_INVOICE_ID = ?";
        try (Connection conn = Database.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, recurringInvoiceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dates.add(rs.getDate("ISSUE_DATE").toLocalDate());
                }
            }
            return dates;
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load invoice dates for recurring invoice", ex);
        }
    }

    public static void setRecurringInvoiceId(int invoiceId, int recurringInvoiceId) {
        String sql = "UPDATE Invoice SET RECURRING_INVOICE_ID = ? WHERE ID = ?";
        try (Connection conn = Database.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql)) {
            // Nothing here checks either id. The foreign key rejects a recurring id with no
            // RecurringInvoice row, and an unknown invoiceId updates no row.
            ps.setInt(1, recurringInvoiceId);
            ps.setInt(2, invoiceId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to link invoice to recurring invoice", ex);
        }
    }

    /**
     * Each line amount is already rounded to cents, and the sum is rounded again to remove
     * floating-point drift from the additions.
     */
    public static double getTotal(int invoiceId) {
        double total = 0;
        for (LineItem item : findLineItemsByInvoiceId(invoiceId)) {
            total += item.getLineAmount();
        }
        return round(total);
    }

    public static double getAmountPaid(int invoiceId) {
        double paid = 0;
        for (AccountTransaction txn : AccountTransactionDAO.findByInvoiceId(invoiceId)) {
            // EXPENSE transactions count against the payment and all other types count toward it.
            // For example, a 100 income and a 30 expense give 70 paid.
            paid += txn.getType() == TransactionType.EXPENSE ? -txn.getAmount() : txn.getAmount();
        }
        return round(paid);
    }

    public static double getBalanceDue(int invoiceId) {
        // Rounded again, because subtracting two rounded doubles can leave drift such as
        // 0.30000000000000004.
        return round(getTotal(invoiceId) - getAmountPaid(invoiceId));
    }

    /**
     * The checks run in a fixed order, and the first one that applies wins: VOID, then CANCELLED,
     * then Paid, then Partially Paid, then Overdue, and finally the stored status's toString. For
     * example, with a total of 100, 40 paid and a due date of yesterday, the result is "Partially
     * Paid", not "Overdue". Each call loads line items and transactions from the database several
     * times.
     */
    public static String displayStatus(Invoice invoice) {
        if (invoice.getStatus() == InvoiceStatus.VOID) {
            return "Void";
        }
        if (invoice.getStatus() == InvoiceStatus.CANCELLED) {
            return "Cancelled";
        }
        double balance = getBalanceDue(invoice.getId());
        double paid = getAmountPaid(invoice.getId());
        if (invoice.getStatus() == InvoiceStatus.PAID
            || (balance <= 0 && paid > 0)) {
            return "Paid";
        }
        if (paid > 0) {
            return "Partially Paid";
        }
        // DRAFT invoices are never reported as Overdue. isBefore against today's date on the
        // system clock means an invoice due today is not yet overdue.
        if (invoice.getStatus() != InvoiceStatus.DRAFT
            && invoice.getDueDate() != null
            && invoice.getDueDate().isBefore(LocalDate.now())) {
            return "Overdue";
        }
        return invoice.getStatus().toString();
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 2.675 is rounded as the decimal "2.675"
     * and gives 2.68 under HALF_UP.
     */
    private static double round(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static int insertHeader(
        Connection conn,
        int payeeId,
        String invoiceNumber,
        LocalDate issueDate,
        LocalDate dueDate,
        InvoiceStatus status,
        String notes
    ) throws SQLException {
        String sql = "INSERT INTO Invoice (PAYEE_ID, INVOICE_NUMBER, ISSUE_DATE, DUE_DATE, STATUS, NOTES)"
            + " VALUES (?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is needed to read back the AUTO_INCREMENT ID assigned to the new
        // row.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, payeeId);
            ps.setString(2, invoiceNumber);
            // issueDate and dueDate must not be null, because Date.valueOf(LocalDate) throws
            // NullPointerException on null.
            ps.setDate(3, Date.valueOf(issueDate));
            ps.setDate(4, Date.valueOf(dueDate));
            // The status is stored as its enum constant name, and mapRow reads it back with
            // valueOf, so renaming a constant makes existing rows fail to load. Names must also
            // fit in VARCHAR(10).
            ps.setString(5, status.name());
            ps.setString(6, notes);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Overwrites every header column from the Invoice object, so fields the caller left unchanged
     * are written back as they are.
     */
    private static void updateHeader(Connection conn, Invoice invoice) throws SQLException {
        String sql = "UPDATE Invoice SET PAYEE_ID = ?, INVOICE_NUMBER = ?, ISSUE_DATE = ?,"
            + " DUE_DATE = ?, STATUS = ?, NOTES = ? WHERE ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, invoice.getPayeeId());
            ps.setString(2, invoice.getInvoiceNumber());
            ps.setDate(3, Date.valueOf(invoice.getIssueDate()));
            ps.setDate(4, Date.valueOf(invoice.getDueDate()));
            ps.setString(5, invoice.getStatus().name());
            ps.setString(6, invoice.getNotes());
            ps.setInt(7, invoice.getId());
            ps.executeUpdate();
        }
    }

    private static void insertLineItems(
        Connection conn,
        int invoiceId,
        List<LineItem> lineItems
    ) throws SQLException {
        String sql = "INSERT INTO InvoiceLineItem (INVOICE_ID, DESCRIPTION, QUANTITY, UNIT_PRICE)"
            + " VALUES (?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (LineItem item : lineItems) {
                // The LineItem's own id is ignored: the database assigns a new one to each
                // inserted row.
                ps.setInt(1, invoiceId);
                ps.setString(2, item.getDescription());
                ps.setDouble(3, item.getQuantity());
                ps.setDouble(4, item.getUnitPrice());
                ps.addBatch();
            }
            // The rows go to the database in one batch. With an empty list the batch is empty and
            // no row is inserted.
            ps.executeBatch();
        }
    }

    private static void deleteLineItems(Connection conn, int invoiceId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "DELETE FROM InvoiceLineItem WHERE INVOICE_ID = ?")) {
            ps.setInt(1, invoiceId);
            ps.executeUpdate();
        }
    }

    /**
     * The result set must hold the columns named in COLUMNS. The NOT NULL constraints on the date
     * columns keep toLocalDate safe from null, and a STATUS text that names no InvoiceStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static Invoice mapRow(ResultSet rs) throws SQLException {
        return new Invoice(
            rs.getInt("ID"),
            rs.getInt("PAYEE_ID"),
            rs.getString("INVOICE_NUMBER"),
            rs.getDate("ISSUE_DATE").toLocalDate(),
            rs.getDate("DUE_DATE").toLocalDate(),
            InvoiceStatus.valueOf(rs.getString("STATUS")),
            rs.getString("NOTES"));
    }

    /**
     * Holds each field as a JavaFX property that listeners and bindings can observe. The id is 0
     * for an item that has not been stored and the database id for one loaded by
     * findLineItemsByInvoiceId.
     */
    public static final class LineItem {

        private final IntegerProperty id;
        private final StringProperty description;
        private final DoubleProperty quantity;
        private final DoubleProperty unitPrice;

        public LineItem(String description, double quantity, double unitPrice) {
            this(0, description, quantity, unitPrice);
        }

        public LineItem(int id, String description, double quantity, double unitPrice) {
            this.id = new SimpleIntegerProperty(this, "id", id);
            this.description = new SimpleStringProperty(
                this, "description", description);
            this.quantity = new SimpleDoubleProperty(this, "quantity", quantity);
            this.unitPrice = new SimpleDoubleProperty(
                this, "unitPrice", unitPrice);
        }

        public int getId() {
            return id.get();
        }

        public IntegerProperty idProperty() {
            return id;
        }

        public String getDescription() {
            return description.get();
        }

        public void setDescription(String description) {
            this.description.set(description);
        }

        public StringProperty descriptionProperty() {
            return description;
        }

        public double getQuantity() {
            return quantity.get();
        }

        public void setQuantity(double quantity) {
            this.quantity.set(quantity);
        }

        public DoubleProperty quantityProperty() {
            return quantity;
        }

        public double getUnitPrice() {
            return unitPrice.get();
        }

        public void setUnitPrice(double unitPrice) {
            this.unitPrice.set(unitPrice);
        }

        public DoubleProperty unitPriceProperty() {
            return unitPrice;
        }

        public double getLineAmount() {
            // The amount is rounded to cents with HALF_UP on the decimal form of the product. For
            // example, quantity 0.5 at a unit price of 0.05 gives 0.025, which rounds to 0.03.
            return BigDecimal.valueOf(quantity.get() * unitPrice.get())
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
        }
    }
}
