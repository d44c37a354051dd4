/*
 * Stores recurring invoice templates in a header table and a child line-item table over JDBC, and
 * turns a template into concrete invoices through InvoiceDAO. Each public method opens its own
 * connection from Database. Writes that touch both tables share one connection with auto-commit
 * off, so the header and its items commit or roll back together. Every SQLException is rethrown as
 * IllegalStateException. initSchema must run before any other method, because the rest expect its
 * tables and the IS_SAMPLE column to exist.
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
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * DAO for {@link RecurringInvoice} templates and their line items, written together in one
 * transaction. Also generates concrete {@link Invoice}s from a template for its not-yet-billed
 * occurrence dates.
 */
public final class RecurringInvoiceDAO {

    /**
     * A single template line item, exposed as JavaFX properties.
     */
    public static final class LineItem {
        /**
         * Stays 0 for an item built with the three-argument constructor; insertLineItems never
         * writes it, so the database always assigns the stored ID.
         */
        private final IntegerProperty id;
        private final StringProperty description;
        private final DoubleProperty quantity;
        private final DoubleProperty unitPrice;

        /**
         * Makes an unsaved item that keeps id 0 until it is read back through
         * findLineItemsByRecurringInvoiceId.
         */
        public LineItem(String description, double quantity, double unitPrice) {
            this(0, description, quantity, unitPrice);
        }

        public LineItem(int id, String description, double quantity, double unitPrice) {
            // Each property is created with this bean and a name, so listeners and bindings can
            // tell which field of which item changed.
            this.id = new SimpleIntegerProperty(this, "id", id);
            this.description = new SimpleStringProperty(this, "description", description);
            this.quantity = new SimpleDoubleProperty(this, "quantity", quantity);
            this.unitPrice = new SimpleDoubleProperty(this, "unitPrice", unitPrice);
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

        /**
         * Multiplies in double, then rounds half-up to two places through BigDecimal.valueOf,
         * which works from the double's shortest decimal form. For example, quantity 1.5 × unit
         * price 2.25 = 3.375, which rounds to 3.38.
         */
        public double getLineAmount() {
            return BigDecimal.valueOf(quantity.get() * unitPrice.get())
                    .setScale(2, RoundingMode.HALF_UP)
                    .doubleValue();
        }
    }

    /**
     * mapRow reads every name in this list, so a column added here needs a matching read there.
     * IS_SAMPLE is not listed, so loaded templates never carry the sample flag.
     */
    private static final String COLUMNS = "ID, PAYEE_ID, DUE_DAYS, FREQUENCY, START_DATE, END_DATE, NUM_INVOICES, NOTES";

    private RecurringInvoiceDAO() {
    }

    /**
     * Payee's schema is created first because RecurringInvoice has a foreign key to Payee(ID).
     * Every statement uses IF NOT EXISTS, so repeated calls leave existing tables and data alone.
     */
    public static void initSchema() {
        PayeeDAO.initSchema();
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS RecurringInvoice (
                        ID INT AUTO_INCREMENT PRIMARY KEY,
                        PAYEE_ID INT NOT NULL,
                        DUE_DAYS INT NOT NULL,
                        FREQUENCY VARCHAR(10) NOT NULL,
                        START_DATE DATE NOT NULL,
                        END_DATE DATE,
                        NUM_INVOICES INT,
                        NOTES CLOB,
                        FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID)
                    )""");
            // A separate ALTER adds IS_SAMPLE to a RecurringInvoice table that already exists
            // without it. Rows inserted by insertHeader take the FALSE default.
            statement.execute("ALTER TABLE RecurringInvoice ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
            // The cascade on RECURRING_INVOICE_ID is what the delete methods rely on to drop line
            // items. DECIMAL(15,2) keeps quantities and prices at two decimal places, whatever the
            // doubles passed in.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS RecurringInvoiceLineItem (
                        ID INT AUTO_INCREMENT PRIMARY KEY,
                        RECURRING_INVOICE_ID INT NOT NULL,
                        DESCRIPTION CHARACTER VARYING(200) NOT NULL,
                        QUANTITY DECIMAL(15,2) NOT NULL,
                        UNIT_PRICE DECIMAL(15,2) NOT NULL,
                        FOREIGN KEY (RECURRING_INVOICE_ID) REFERENCES RecurringInvoice(ID) ON DELETE CASCADE
                    )""");
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to initialize RecurringInvoice schema", exception);
        }
    }

    public static ObservableList<RecurringInvoice> findAll() {
        ObservableList<RecurringInvoice> results = FXCollections.observableArrayList();
        // ID breaks ties between templates with the same start date, so the order is stable across
        // calls.
        String sql = "SELECT " + COLUMNS + " FROM RecurringInvoice ORDER BY START_DATE, ID";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                results.add(mapRow(resultSet));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load recurring invoices", exception);
        }
        return results;
    }

    public static RecurringInvoice findById(int id) {
        String sql = "SELECT " + COLUMNS + " FROM RecurringInvoice WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // The ID is the primary key, so there is at most one row; null means no template
                // has that ID.
                return resultSet.next() ? mapRow(resultSet) : null;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load recurring invoice", exception);
        }
    }

    public static ObservableList<LineItem> findLineItemsByRecurringInvoiceId(int recurringInvoiceId) {
        ObservableList<LineItem> results = FXCollections.observableArrayList();
        // Ordering by the auto-increment ID returns items in the order insertLineItems inserted
        // them, which is the order of the list passed to create or update.
        String sql = "SELECT ID, DESCRIPTION, QUANTITY, UNIT_PRICE FROM RecurringInvoiceLineItem WHERE RECURRING_INVOICE_ID = ? ORDER BY ID";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurringInvoiceId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(new LineItem(
                            resultSet.getInt("ID"),
                            resultSet.getString("DESCRIPTION"),
                            resultSet.getDouble("QUANTITY"),
                            resultSet.getDouble("UNIT_PRICE")));
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load recurring invoice line items", exception);
        }
        return results;
    }

    /**
     * The header goes in first because the line items need its generated ID. The returned object
     * is built from the arguments rather than read back, so it does not reflect the IS_SAMPLE
     * default.
     */
    public static RecurringInvoice create(int payeeId, int dueDays, RecurringFrequency frequency,
                                          LocalDate startDate, LocalDate endDate, Integer numberOfInvoices,
                                          String notes, List<LineItem> lineItems) {
        try (Connection connection = Database.getConnection()) {
            // With auto-commit off, the header and all line items become visible only at commit.
            connection.setAutoCommit(false);
            try {
                int id = insertHeader(connection, payeeId, dueDays, frequency, startDate, endDate, numberOfInvoices, notes);
                insertLineItems(connection, id, lineItems);
                connection.commit();
                return new RecurringInvoice(id, payeeId, dueDays, frequency, startDate, endDate, numberOfInvoices, notes);
            } catch (SQLException exception) {
                // Rolling back here discards a header whose items failed. The exception is then
                // rethrown so the outer catch wraps it.
                connection.rollback();
                throw exception;
            } finally {
                // The finally block runs before try-with-resources closes the connection, so
                // auto-commit is switched back on even after a rollback.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to create recurring invoice", exception);
        }
    }

    /**
     * Line items are replaced wholesale rather than matched, so every stored item gets a new ID on
     * each update. An empty list leaves the template with no items. All three steps share one
     * transaction.
     */
    public static void update(RecurringInvoice recurringInvoice, List<LineItem> lineItems) {
        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                deleteLineItems(connection, recurringInvoice.getId());
                insertLineItems(connection, recurringInvoice.getId(), lineItems);
                updateHeader(connection, recurringInvoice);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to update recurring invoice", exception);
        }
    }

    /**
     * No matching row is not an error; the update count is ignored.
     */
    public static void delete(RecurringInvoice recurringInvoice) {
        // ON DELETE CASCADE removes line items.
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM RecurringInvoice WHERE ID = ?")) {
            statement.setInt(1, recurringInvoice.getId());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to delete recurring invoice", exception);
        }
    }

    public static void deleteAll() {
        // ON DELETE CASCADE removes line items.
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM RecurringInvoice");
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to delete all recurring invoices", exception);
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so next() is not checked.
     */
    public static int count() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM RecurringInvoice")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to count recurring invoices", exception);
        }
    }

    /**
     * create never writes IS_SAMPLE, so templates are flagged in a separate call after they exist.
     * An unknown ID updates nothing and raises no error.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE RecurringInvoice SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to mark recurring invoice as sample data", exception);
        }
    }

    public static int countSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM RecurringInvoice WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to count sample recurring invoices", exception);
        }
    }

    /**
     * Templates not flagged through markSample are left in place.
     */
    public static void deleteAllSample() {
        // ON DELETE CASCADE removes line items.
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM RecurringInvoice WHERE IS_SAMPLE = TRUE");
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to delete sample recurring invoices", exception);
        }
    }

    /** Total of the template's line items, rounded to 2 dp. */
    public static double getTotal(int recurringInvoiceId) {
        // Each line is rounded before it is added, and the sum is rounded again to remove double
        // drift. For example, 0.1 + 0.2 gives 0.30000000000000004, which becomes 0.3. A template
        // with no items totals 0.0.
        double total = 0;
        for (LineItem lineItem : findLineItemsByRecurringInvoiceId(recurringInvoiceId)) {
            total += lineItem.getLineAmount();
        }
        return BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Materialise one concrete {@link Invoice} for every occurrence date of {@code template}
     * that does not already have one generated. Each new invoice is {@code DRAFT}, gets a fresh
     * invoice number, is issued on the occurrence date and due {@code dueDays} later, carries the
     * template's notes and line items, and is linked back to the template via RECURRING_INVOICE_ID.
     * Returns the number of invoices created.
     */
    public static int generateInvoices(RecurringInvoice template) {
        // An occurrence counts as done when an invoice linked to this template already has that
        // exact issue date. The template's items are loaded once and reused for every new invoice.
        List<LocalDate> occurrences = template.computeOccurrenceDates();
        Set<LocalDate> alreadyGenerated = InvoiceDAO.findIssueDatesByRecurringInvoiceId(template.getId());
        List<LineItem> templateLineItems = findLineItemsByRecurringInvoiceId(template.getId());
        int created = 0;
        for (LocalDate issueDate : occurrences) {
            // Skipped dates do not touch the licence check, so re-running after all dates are
            // billed creates nothing and returns 0.
            if (alreadyGenerated.contains(issueDate)) {
                continue;
            }
            // Stop generating once the licence's invoice limit is reached.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.INVOICES,
                    InvoiceDAO.count())) {
                // The count is re-read on every pass, so invoices created earlier in this loop
                // count toward the limit. break, not continue, stops every later occurrence as
                // well.
                break;
            }
            // Adds calendar days, so an issue date on the 10th with dueDays 14 is due on the 24th,
            // and month ends roll over into the next month.
            LocalDate dueDate = issueDate.plusDays(template.getDueDays());
            // Copies each template item into a new InvoiceDAO.LineItem, passing description,
            // quantity and unit price; the template's item IDs are not carried over.
            List<InvoiceDAO.LineItem> invoiceLineItems = new ArrayList<>();
            for (LineItem lineItem : templateLineItems) {
                invoiceLineItems.add(new InvoiceDAO.LineItem(
                        lineItem.getDescription(), lineItem.getQuantity(), lineItem.getUnitPrice()));
            }
            // A new invoice number is drawn on each pass, so each generated invoice gets its own
            // number.
            Invoice invoice = InvoiceDAO.create(template.getPayeeId(), InvoiceDAO.nextInvoiceNumber(),
                    issueDate, dueDate, InvoiceStatus.DRAFT, template.getNotes(), invoiceLineItems);
            // This link ties the invoice to template.getId(), the same ID the already-generated
            // lookup at the top of this method is keyed by.
            InvoiceDAO.setRecurringInvoiceId(invoice.getId(), template.getId());
            created++;
        }
        return created;
    }

    /**
     * Frequency is stored as the enum constant's name, and mapRow reads it back with valueOf, so
     * renaming a constant makes existing rows fail to load. startDate must not be null, because
     * Date.valueOf throws on null.
     */
    private static int insertHeader(Connection connection, int payeeId, int dueDays, RecurringFrequency frequency,
                                    LocalDate startDate, LocalDate endDate, Integer numberOfInvoices, String notes)
            throws SQLException {
        String sql = "INSERT INTO RecurringInvoice (PAYEE_ID, DUE_DAYS, FREQUENCY, START_DATE, END_DATE, NUM_INVOICES, NOTES) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setInt(1, payeeId);
            statement.setInt(2, dueDays);
            statement.setString(3, frequency.name());
            statement.setDate(4, Date.valueOf(startDate));
            setNullableDate(statement, 5, endDate);
            setNullableInt(statement, 6, numberOfInvoices);
            statement.setString(7, notes);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // A single row was inserted, so exactly one generated key, the new auto-increment
                // ID, is read.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Overwrites every header column except ID and IS_SAMPLE, so the sample flag survives an edit.
     * An ID with no row updates nothing, and the transaction still commits.
     */
    private static void updateHeader(Connection connection, RecurringInvoice recurringInvoice) throws SQLException {
        String sql = "UPDATE RecurringInvoice SET PAYEE_ID = ?, DUE_DAYS = ?, FREQUENCY = ?, START_DATE = ?, END_DATE = ?, NUM_INVOICES = ?, NOTES = ? WHERE ID = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurringInvoice.getPayeeId());
            statement.setInt(2, recurringInvoice.getDueDays());
            statement.setString(3, recurringInvoice.getFrequency().name());
            statement.setDate(4, Date.valueOf(recurringInvoice.getStartDate()));
            setNullableDate(statement, 5, recurringInvoice.getEndDate());
            setNullableInt(statement, 6, recurringInvoice.getNumberOfInvoices());
            statement.setString(7, recurringInvoice.getNotes());
            statement.setInt(8, recurringInvoice.getId());
            statement.executeUpdate();
        }
    }

    /**
     * Uses the caller's connection and never commits, so the caller's transaction decides whether
     * the items persist. Each item's own id is ignored. With an empty list the batch executes with
     * no statements.
     */
    private static void insertLineItems(Connection connection, int recurringInvoiceId, List<LineItem> lineItems)
            throws SQLException {
        String sql = "INSERT INTO RecurringInvoiceLineItem (RECURRING_INVOICE_ID, DESCRIPTION, QUANTITY, UNIT_PRICE) VALUES (?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (LineItem lineItem : lineItems) {
                statement.setInt(1, recurringInvoiceId);
                statement.setString(2, lineItem.getDescription());
                statement.setDouble(3, lineItem.getQuantity());
                statement.setDouble(4, lineItem.getUnitPrice());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * update keeps the header row, so the cascade never fires there; the old items must be deleted
     * explicitly before the new ones are inserted.
     */
    private static void deleteLineItems(Connection connection, int recurringInvoiceId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM RecurringInvoiceLineItem WHERE RECURRING_INVOICE_ID = ?")) {
            statement.setInt(1, recurringInvoiceId);
            statement.executeUpdate();
        }
    }

    /**
     * setInt takes a primitive, so a null Integer would throw when unboxed; null is sent as SQL
     * NULL typed INTEGER instead.
     */
    private static void setNullableInt(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    /**
     * Date.valueOf throws on null, so a missing end date is sent as SQL NULL typed DATE.
     */
    private static void setNullableDate(PreparedStatement statement, int index, LocalDate value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.DATE);
        } else {
            statement.setDate(index, Date.valueOf(value));
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked right after it, before any other
     * getter, to tell a missing invoice count from a real 0. START_DATE is NOT NULL and is
     * converted directly. An unknown FREQUENCY name makes valueOf throw IllegalArgumentException,
     * which is not wrapped like the SQL errors.
     */
    private static RecurringInvoice mapRow(ResultSet resultSet) throws SQLException {
        Date endDate = resultSet.getDate("END_DATE");
        int numInvoices = resultSet.getInt("NUM_INVOICES");
        Integer numberOfInvoices = resultSet.wasNull() ? null : numInvoices;
        return new RecurringInvoice(
                resultSet.getInt("ID"),
                resultSet.getInt("PAYEE_ID"),
                resultSet.getInt("DUE_DAYS"),
                RecurringFrequency.valueOf(resultSet.getString("FREQUENCY")),
                resultSet.getDate("START_DATE").toLocalDate(),
                endDate == null ? null : endDate.toLocalDate(),
                numberOfInvoices,
                resultSet.getString("NOTES"));
    }
}
