/*
 * Stores recurring bill templates and their line items in two JDBC tables and expands a template
 * into concrete bills. initSchema must run first: it creates the payee table, then the template
 * table, then the line-item table, since each one references the one before it. create and update
 * write the header and its line items in a single transaction, so a failed insert leaves neither
 * half behind. The reads rebuild RecurringBill objects and observable LineItem lists.
 * generateBills joins the template's occurrence dates, the dates BillDAO has already recorded and
 * the stored line items to create the missing bills.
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

public final class RecurringBillDAO {

    /**
     * Shared by findAll and findById so that mapRow can read every column by name. IS_SAMPLE is
     * not in this list, so the flag never reaches a RecurringBill object.
     */
    private static final String COLUMNS = "ID, PAYEE_ID, VENDOR_REFERENCE, DUE_DAYS, FREQUENCY," +
            " START_DATE, END_DATE, NUM_BILLS, NOTES";

    private RecurringBillDAO() {
    }

    /**
     * Each statement uses IF NOT EXISTS, so calling this again on an existing database only adds
     * what is missing.
     */
    public static void initSchema() {
        // Payee must exist before the FOREIGN KEY on PAYEE_ID can be declared.
        PayeeDAO.initSchema();
        try (Connection conn = Database.getConnection();
             Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS RecurringBill (" +
                    "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                    "PAYEE_ID INT NOT NULL, " +
                    "VENDOR_REFERENCE CHARACTER VARYING(50), " +
                    "DUE_DAYS INT NOT NULL, " +
                    "FREQUENCY VARCHAR(10) NOT NULL, " +
                    "START_DATE DATE NOT NULL, " +
                    "END_DATE DATE, " +
                    "NUM_BILLS INT, " +
                    "NOTES CLOB, " +
                    "FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID)" +
                    ")");
            // Brings tables created without IS_SAMPLE up to date; existing rows get FALSE.
            st.execute("ALTER TABLE RecurringBill ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
            // ON DELETE CASCADE is why delete, deleteAll and deleteAllSample never touch this
            // table directly: removing a template also removes its line items.
            st.execute("CREATE TABLE IF NOT EXISTS RecurringBillLineItem (" +
                    "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                    "RECURRING_BILL_ID INT NOT NULL, " +
                    "DESCRIPTION CHARACTER VARYING(200) NOT NULL, " +
                    "QUANTITY DECIMAL(15,2) NOT NULL, " +
                    "UNIT_PRICE DECIMAL(15,2) NOT NULL, " +
                    "FOREIGN KEY (RECURRING_BILL_ID) REFERENCES RecurringBill(ID) ON DELETE CASCADE" +
                    ")");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to initialize RecurringBill schema", ex);
        }
    }

    /**
     * Returns an empty list when the table has no rows. ID breaks ties between templates that
     * share a start date, so the order stays stable from one call to the next.
     */
    public static ObservableList<RecurringBill> findAll() {
        ObservableList<RecurringBill> results = FXCollections.observableArrayList();
        String sql = "SELECT " + COLUMNS + " FROM RecurringBill ORDER BY START_DATE, ID";
        try (Connection conn = Database.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                results.add(mapRow(rs));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load recurring bills", ex);
        }
        return results;
    }

    public static RecurringBill findById(int id) {
        String sql = "SELECT " + COLUMNS + " FROM RecurringBill WHERE ID = ?";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null rather than throwing when no row has this ID.
                return rs.next() ? mapRow(rs) : null;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load recurring bill", ex);
        }
    }

    /**
     * Rows come back in ID order, which is the order insertLineItems added them. The DECIMAL(15,2)
     * values are read as doubles.
     */
    public static ObservableList<LineItem> findLineItemsByRecurringBillId(int recurringBillId) {
        ObservableList<LineItem> results = FXCollections.observableArrayList();
        String sql = "SELECT ID, DESCRIPTION, QUANTITY, UNIT_PRICE FROM RecurringBillLineItem"
                + " WHERE RECURRING_BILL_ID = ? ORDER BY ID";
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, recurringBillId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new LineItem(rs.getInt("ID"),
                            rs.getString("DESCRIPTION"),
                            rs.getDouble("QUANTITY"),
                            rs.getDouble("UNIT_PRICE")));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load recurring bill line items", ex);
        }
        return results;
    }

    public static RecurringBill create(int payeeId, String vendorReference, int dueDays,
                                       RecurringFrequency frequency, LocalDate startDate,
                                       LocalDate endDate, Integer numberOfBills, String notes,
                                       List<LineItem> lineItems) {
        try {
            try (Connection conn = Database.getConnection()) {
                // With auto-commit off, the header and line items are committed together or rolled
                // back together.
                conn.setAutoCommit(false);
                try {
                    int generatedId = insertHeader(conn, payeeId, vendorReference, dueDays,
                            frequency, startDate, endDate, numberOfBills, notes);
                    // Needs the key generated by insertHeader, which is why the header is inserted
                    // first on the same connection.
                    insertLineItems(conn, generatedId, lineItems);
                    conn.commit();
                    // Built from the arguments and the generated key rather than read back from
                    // the table.
                    return new RecurringBill(generatedId, payeeId, vendorReference, dueDays,
                            frequency, startDate, endDate, numberOfBills, notes);
                } catch (SQLException ex) {
                    conn.rollback();
                    throw ex;
                } finally {
                    // Auto-commit is restored before try-with-resources closes the connection,
                    // whether the commit succeeded or not.
                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to create recurring bill", ex);
        }
    }

    /**
     * Replaces all of the template's line items: the old rows are deleted and the list is inserted
     * again, so every line item gets a new ID. All three steps share one transaction, so a failure
     * leaves the old header and line items in place.
     */
    public static void update(RecurringBill recurringBill, List<LineItem> lineItems) {
        try {
            try (Connection conn = Database.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    deleteLineItems(conn, recurringBill.getId());
                    insertLineItems(conn, recurringBill.getId(), lineItems);
                    updateHeader(conn, recurringBill);
                    conn.commit();
                } catch (SQLException ex) {
                    conn.rollback();
                    throw ex;
                } finally {
                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to update recurring bill", ex);
        }
    }

    /**
     * Only the template row is deleted by ID; its line items go with it through the cascade.
     */
    public static void delete(RecurringBill recurringBill) {
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM RecurringBill WHERE ID = ?")) {
            ps.setInt(1, recurringBill.getId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete recurring bill", ex);
        }
    }

    public static void deleteAll() {
        try (Connection conn = Database.getConnection();
             Statement st = conn.createStatement()) {
            st.execute("DELETE FROM RecurringBill");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete all recurring bills", ex);
        }
    }

    public static int count() {
        try (Connection conn = Database.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM RecurringBill")) {
            // COUNT(*) always yields exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to count recurring bills", ex);
        }
    }

    /**
     * create never sets IS_SAMPLE, so sample data is flagged by this separate call after creation.
     * countSample and deleteAllSample then select on the flag.
     */
    public static void markSample(int id) {
        try (Connection conn = Database.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE RecurringBill SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to mark recurring bill as sample data", ex);
        }
    }

    public static int countSample() {
        try (Connection conn = Database.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM RecurringBill WHERE IS_SAMPLE = TRUE")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to count sample recurring bills", ex);
        }
    }

    public static void deleteAllSample() {
        try (Connection conn = Database.getConnection();
             Statement st = conn.createStatement()) {
            st.execute("DELETE FROM RecurringBill WHERE IS_SAMPLE = TRUE");
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete sample recurring bills", ex);
        }
    }

    /**
     * Sums the line amounts, which are each already rounded to cents, then rounds the sum again to
     * remove double drift. For example, three amounts of 0.1 add up to 0.30000000000000004, which
     * this returns as 0.3. A template with no line items gives 0.0.
     */
    public static double getTotal(int recurringBillId) {
        double total = 0.0;
        for (LineItem item : findLineItemsByRecurringBillId(recurringBillId)) {
            total += item.getLineAmount();
        }
        return BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Generates a {@link Bill} for any occurrence of the recurring template whose
     * generated bill does not already exist, stopping once the licensed bill limit is reached.
     *
     * @return the number of new bills created
     */
    public static int generateBills(RecurringBill template) {
        List<LocalDate> occurrences = template.computeOccurrenceDates();
        // Dates already linked to this template are skipped below, so running this again creates
        // only the missing occurrences.
        Set<LocalDate> alreadyGenerated = BillDAO.findBillDatesByRecurringBillId(template.getId());
        List<LineItem> templateLineItems = findLineItemsByRecurringBillId(template.getId());

        int created = 0;
        for (LocalDate billDate : occurrences) {
            if (alreadyGenerated.contains(billDate)) {
                continue;
            }
            // The limit is checked again before each new bill, using a fresh BillDAO.count(), so
            // bills created earlier in this loop count toward it. Once the limit is reached, no
            // later occurrence is processed.
            if (LicenseManager.getInstance().hasReachedLimit(
                    LicenseManager.LimitedEntity.BILLS, BillDAO.count())) {
                break;
            }
            // The due date is the bill date plus the template's due days; with dueDays 30, a bill
            // is due 30 days after its bill date.
            LocalDate dueDate = billDate.plusDays(template.getDueDays());
            List<BillDAO.LineItem> lineItems = new ArrayList<>();
            for (LineItem item : templateLineItems) {
                // Only the description, quantity and price are copied, so the bill's line items
                // are independent of the template's rows.
                lineItems.add(new BillDAO.LineItem(item.getDescription(),
                        item.getQuantity(), item.getUnitPrice()));
            }
            Bill bill = BillDAO.create(template.getPayeeId(), template.getVendorReference(),
                    billDate, dueDate, BillStatus.OPEN, template.getNotes(), lineItems);
            // This link is what findBillDatesByRecurringBillId reads, and it is what lets a later
            // call skip this date.
            BillDAO.setRecurringBillId(bill.getId(), template.getId());
            created++;
        }
        return created;
    }

    /**
     * Runs inside the caller's transaction and returns the new ID from the generated keys. The
     * frequency is stored as the enum constant's name, and mapRow reads it back with valueOf, so
     * renaming a constant stops existing rows from loading. startDate must not be null, because
     * Date.valueOf rejects null.
     */
    private static int insertHeader(Connection conn, int payeeId, String vendorReference, int dueDays,
                                    RecurringFrequency frequency, LocalDate startDate,
                                    LocalDate endDate, Integer numberOfBills, String notes)
            throws SQLException {
        String sql = "INSERT INTO RecurringBill (PAYEE_ID, VENDOR_REFERENCE, DUE_DAYS, FREQUENCY,"
                + " START_DATE, END_DATE, NUM_BILLS, NOTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, payeeId);
            ps.setString(2, vendorReference);
            ps.setInt(3, dueDays);
            ps.setString(4, frequency.name());
            ps.setDate(5, Date.valueOf(startDate));
            setNullableDate(ps, 6, endDate);
            setNullableInt(ps, 7, numberOfBills);
            ps.setString(8, notes);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private static void updateHeader(Connection conn, RecurringBill recurringBill) throws SQLException {
        String sql = "UPDATE RecurringBill SET PAYEE_ID = ?, VENDOR_REFERENCE = ?, DUE_DAYS = ?,"
                + " FREQUENCY = ?, START_DATE = ?, END_DATE = ?, NUM_BILLS = ?, NOTES = ?"
                + " WHERE ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, recurringBill.getPayeeId());
            ps.setString(2, recurringBill.getVendorReference());
            ps.setInt(3, recurringBill.getDueDays());
            ps.setString(4, recurringBill.getFrequency().name());
            ps.setDate(5, Date.valueOf(recurringBill.getStartDate()));
            setNullableDate(ps, 6, recurringBill.getEndDate());
            setNullableInt(ps, 7, recurringBill.getNumberOfBills());
            ps.setString(8, recurringBill.getNotes());
            // The ID is only used in the WHERE clause, so the row being changed is the one this
            // object was loaded from.
            ps.setInt(9, recurringBill.getId());
            ps.executeUpdate();
        }
    }

    /**
     * Sends all rows in one batch on the caller's connection. Any ID a LineItem carries is
     * ignored, so the database assigns new keys.
     */
    private static void insertLineItems(Connection conn, int recurringBillId, List<LineItem> lineItems)
            throws SQLException {
        String sql = "INSERT INTO RecurringBillLineItem (RECURRING_BILL_ID, DESCRIPTION, QUANTITY,"
                + " UNIT_PRICE) VALUES (?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (LineItem item : lineItems) {
                ps.setInt(1, recurringBillId);
                ps.setString(2, item.getDescription());
                ps.setDouble(3, item.getQuantity());
                ps.setDouble(4, item.getUnitPrice());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static void deleteLineItems(Connection conn, int recurringBillId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM RecurringBillLineItem WHERE RECURRING_BILL_ID = ?")) {
            ps.setInt(1, recurringBillId);
            ps.executeUpdate();
        }
    }

    /**
     * setInt takes a primitive, so a null Integer would fail on unboxing; setNull stores SQL NULL
     * instead.
     */
    private static void setNullableInt(PreparedStatement ps, int index, Integer value)
            throws SQLException {
        if (value == null) {
            ps.setNull(index, java.sql.Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    private static void setNullableDate(PreparedStatement ps, int index, LocalDate value)
            throws SQLException {
        if (value == null) {
            ps.setNull(index, java.sql.Types.DATE);
        } else {
            ps.setDate(index, Date.valueOf(value));
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what separates a missing bill count from a
     * count of zero. END_DATE may be NULL and is checked, while START_DATE is declared NOT NULL
     * and is converted directly.
     */
    private static RecurringBill mapRow(ResultSet rs) throws SQLException {
        Date endDate = rs.getDate("END_DATE");
        int numberOfBillsValue = rs.getInt("NUM_BILLS");
        Integer numberOfBills = rs.wasNull() ? null : numberOfBillsValue;
        return new RecurringBill(
                rs.getInt("ID"),
                rs.getInt("PAYEE_ID"),
                rs.getString("VENDOR_REFERENCE"),
                rs.getInt("DUE_DAYS"),
                RecurringFrequency.valueOf(rs.getString("FREQUENCY")),
                rs.getDate("START_DATE").toLocalDate(),
                endDate == null ? null : endDate.toLocalDate(),
                numberOfBills,
                rs.getString("NOTES"));
    }

    /**
     * An editable row for the template's line items, held as JavaFX properties so table cells can
     * bind to each field.
     */
    public static final class LineItem {

        private final IntegerProperty id;
        private final StringProperty description;
        private final DoubleProperty quantity;
        private final DoubleProperty unitPrice;

        /**
         * ID 0 marks an item that has not been stored; insertLineItems ignores the ID either way.
         */
        public LineItem(String description, double quantity, double unitPrice) {
            this(0, description, quantity, unitPrice);
        }

        public LineItem(int id, String description, double quantity, double unitPrice) {
            this.id = new SimpleIntegerProperty(this, "id", id);
            this.description = new SimpleStringProperty(this, "description", description);
            this.quantity = new SimpleDoubleProperty(this, "quantity", quantity);
            this.unitPrice = new SimpleDoubleProperty(this, "unitPrice", unitPrice);
        }

        public int getId() { return id.get(); }
        public IntegerProperty idProperty() { return id; }

        public String getDescription() { return description.get(); }
        public void setDescription(String description) { this.description.set(description); }
        public StringProperty descriptionProperty() { return description; }

        public double getQuantity() { return quantity.get(); }
        public void setQuantity(double quantity) { this.quantity.set(quantity); }
        public DoubleProperty quantityProperty() { return quantity; }

        public double getUnitPrice() { return unitPrice.get(); }
        public void setUnitPrice(double unitPrice) { this.unitPrice.set(unitPrice); }
        public DoubleProperty unitPriceProperty() { return unitPrice; }

        /**
         * Rounds the product half-up to two decimals: a quantity of 3 at a unit price of 0.333
         * gives 0.999, which becomes 1.0.
         */
        public double getLineAmount() {
            return BigDecimal.valueOf(quantity.get() * unitPrice.get())
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
    }
}
