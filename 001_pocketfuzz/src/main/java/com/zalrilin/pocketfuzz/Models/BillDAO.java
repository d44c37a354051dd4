/*
 * Reads and writes bills and their line items through JDBC, getting a connection from Database for
 * each database call and turning any SQLException into an IllegalStateException. initSchema must
 * run before the other calls so that the Bill and BillLineItem tables and their newer columns
 * exist. Creating and updating a bill write the header and the line items inside one transaction
 * on a single connection. The money helpers compute totals, payments and a display status at read
 * time from line items and account transactions, not from stored columns. The nested LineItem type
 * carries one charged line between the database and the caller.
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

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class BillDAO {

    /**
     * Columns read into a Bill; IS_SAMPLE and RECURRING_BILL_ID are not selected, and Bill has no
     * fields for them.
     */
    private static final String COLUMNS =
            "ID, PAYEE_ID, VENDOR_REFERENCE, BILL_DATE, DUE_DATE, STATUS, NOTES";

    private BillDAO() {
    }

    /** Creates the Bill and BillLineItem tables, adding columns missing from older Bill tables.
     *  Also ensures the Payee and RecurringBill tables exist, since Bill has foreign keys to them. */
    public static void initSchema() {
        // The referenced tables are created first because the foreign keys in the Bill CREATE
        // statement need Payee and RecurringBill to exist.
        PayeeDAO.initSchema();
        RecurringBillDAO.initSchema();
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {

            statement.execute("CREATE TABLE IF NOT EXISTS Bill ("
                    + "ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "PAYEE_ID INT NOT NULL, "
                    + "VENDOR_REFERENCE CHARACTER VARYING(50), "
                    + "BILL_DATE DATE NOT NULL, "
                    + "DUE_DATE DATE NOT NULL, "
                    + "STATUS VARCHAR(10) NOT NULL, "
                    + "NOTES CLOB, "
                    + "RECURRING_BILL_ID INT, "
                    + "FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID), "
                    + "FOREIGN KEY (RECURRING_BILL_ID) REFERENCES RecurringBill(ID) ON DELETE SET NULL"
                    + ")");
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so these ALTERs add
            // the columns to a Bill table that lacks them. On a fresh table RECURRING_BILL_ID
            // already exists, and IF NOT EXISTS turns the second ALTER into a no-op. IS_SAMPLE
            // comes only from this step and defaults to FALSE.
            statement.execute("ALTER TABLE Bill ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
            statement.execute("ALTER TABLE Bill ADD COLUMN IF NOT EXISTS RECURRING_BILL_ID INT");
            // Line items are created after Bill because of their foreign key to it. ON DELETE
            // CASCADE is what lets delete, deleteAll and deleteAllSample remove bills without
            // clearing their lines first.
            statement.execute("CREATE TABLE IF NOT EXISTS BillLineItem ("
                    + "ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "BILL_ID INT NOT NULL, "
                    + "DESCRIPTION CHARACTER VARYING(200) NOT NULL, "
                    + "QUANTITY DECIMAL(15,2) NOT NULL, "
                    + "UNIT_PRICE DECIMAL(15,2) NOT NULL, "
                    + "FOREIGN KEY (BILL_ID) REFERENCES Bill(ID) ON DELETE CASCADE"
                    + ")");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Bill schema", e);
        }
    }

    /** All bills, oldest first. */
    public static ObservableList<Bill> findAll() {
        ObservableList<Bill> results = FXCollections.observableArrayList();
        // ID breaks ties, so bills sharing a date keep a fixed order from one load to the next.
        String sql = "SELECT " + COLUMNS + " FROM Bill ORDER BY BILL_DATE, ID";
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {

            while (resultSet.next()) {
                results.add(mapRow(resultSet));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load bills", e);
        }
        return results;
    }

    public static Bill findById(int id) {
        String sql = "SELECT " + COLUMNS + " FROM Bill WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns null when no row has this ID; ID is the primary key, so at most one row
                // matches.
                return resultSet.next() ? mapRow(resultSet) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load bill", e);
        }
    }

    /** Line items for a bill, in insertion order. */
    public static ObservableList<LineItem> findLineItemsByBillId(int billId) {
        ObservableList<LineItem> results = FXCollections.observableArrayList();
        // Ordering by the auto-increment ID gives insertion order. Because update deletes and
        // reinserts every line, this is the order of the list passed to the last create or update.
        String sql = "SELECT ID, DESCRIPTION, QUANTITY, UNIT_PRICE FROM BillLineItem "
                + "WHERE BILL_ID = ? ORDER BY ID";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setInt(1, billId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // QUANTITY and UNIT_PRICE are DECIMAL(15,2) but are read as doubles, so
                    // callers work with binary approximations of the stored two-decimal values.
                    results.add(new LineItem(
                            resultSet.getInt("ID"),
                            resultSet.getString("DESCRIPTION"),
                            resultSet.getDouble("QUANTITY"),
                            resultSet.getDouble("UNIT_PRICE")));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load bill line items", e);
        }
        return results;
    }

    /** Inserts the bill and all its line items in one transaction, returning the new bill. */
    public static Bill create(int payeeId, String vendorReference, LocalDate billDate,
                              LocalDate dueDate, BillStatus status, String notes,
                              List<LineItem> lineItems) {
        try (Connection connection = Database.getConnection()) {
            // Autocommit is turned off so the header insert and the line-item batch commit
            // together. If either throws, the rollback removes the header too, leaving no bill
            // without its lines.
            connection.setAutoCommit(false);
            try {
                int id = insertHeader(connection, payeeId, vendorReference, billDate,
                        dueDate, status, notes);
                insertLineItems(connection, id, lineItems);
                connection.commit();
                // The returned Bill is built from the arguments plus the generated key rather than
                // reread. The LineItem objects passed in keep their own IDs, not the ones the
                // database assigned.
                return new Bill(id, payeeId, vendorReference, billDate, dueDate, status, notes);
            } catch (SQLException e) {
                connection.rollback();
                // Rethrowing sends the failure to the outer catch, which wraps it after the
                // connection is closed.
                throw e;
            } finally {
                // Autocommit is restored on both the success and failure paths, so the connection
                // does not stay in manual-commit mode after this call.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create bill", e);
        }
    }

    /** Persists the bill's header and replaces all its line items in one transaction. */
    public static void update(Bill bill, List<LineItem> lineItems) {
        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // Replacing all lines instead of matching them means every line gets a new ID on
                // each update. The header is written last, and all three steps roll back together
                // on failure.
                deleteLineItems(connection, bill.getId());
                insertLineItems(connection, bill.getId(), lineItems);
                updateHeader(connection, bill);
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update bill", e);
        }
    }

    /**
     * Only the bill's ID is used; an ID with no row deletes nothing and raises no error.
     */
    public static void delete(Bill bill) {
        // ON DELETE CASCADE removes the bill's line items.
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM Bill WHERE ID = ?")) {

            statement.setInt(1, bill.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete bill", e);
        }
    }

    public static void deleteAll() {
        // ON DELETE CASCADE removes all line items.
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {

            statement.execute("DELETE FROM Bill");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all bills", e);
        }
    }

    public static int count() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Bill")) {

            // COUNT(*) always yields exactly one row, so the cursor is advanced without checking.
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count bills", e);
        }
    }

    /**
     * Flags the bill as sample data so countSample and deleteAllSample can find it; an ID with no
     * row updates nothing.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE Bill SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark bill as sample data", e);
        }
    }

    public static int countSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT COUNT(*) FROM Bill WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample bills", e);
        }
    }

    public static void deleteAllSample() {
        // ON DELETE CASCADE removes sample bills' line items.
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM Bill WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample bills", e);
        }
    }

    /** Bill dates already recorded for a given recurring bill */
    public static Set<LocalDate> findBillDatesByRecurringBillId(int recurringBillId) {
        // A set, so several bills on the same date for one recurring bill yield one entry.
        // BILL_DATE is NOT NULL, so getDate returns a value for toLocalDate.
        Set<LocalDate> dates = new HashSet<>();
        String sql = "SELECT BILL_DATE FROM Bill WHERE RECURRING_BILL_ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurringBillId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    dates.add(resultSet.getDate("BILL_DATE").toLocalDate());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load bill dates for recurring bill", e);
        }
        return dates;
    }

    /** Links an existing bill to a recurring bill */
    public static void setRecurringBillId(int billId, int recurringBillId) {
        // Only the link column changes. A billId with no row updates nothing, and a
        // recurringBillId with no RecurringBill row is rejected by the foreign key, surfacing as
        // IllegalStateException.
        String sql = "UPDATE Bill SET RECURRING_BILL_ID = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurringBillId);
            statement.setInt(2, billId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to link bill to recurring bill", e);
        }
    }

    /** Sum of line amounts (quantity x unit price) for a bill */
    public static double getTotal(int billId) {
        // Each line is already rounded to cents by getLineAmount, and rounding the sum again
        // removes drift from adding doubles. For example, lines of 0.10 and 0.20 add to
        // 0.30000000000000004, which rounds to 0.3. A bill with no lines totals 0.
        double total = 0;
        for (LineItem item : findLineItemsByBillId(billId)) {
            total += item.getLineAmount();
        }
        return round(total);
    }

    /** Sum of payments applied to a bill */
    public static double getAmountPaid(int billId) {
        double paid = 0;
        // Every transaction linked to the bill counts, whatever its sign; a bill with no
        // transactions has 0 paid.
        for (AccountTransaction transaction : AccountTransactionDAO.findByBillId(billId)) {
            paid += transaction.getAmount();
        }
        return round(paid);
    }

    /** Total minus amount paid. */
    public static double getBalanceDue(int billId) {
        // Both parts are reloaded from the database on each call. For example, a total of 100.00
        // with 40.00 paid gives 60.0, and an overpayment gives a negative balance.
        return round(getTotal(billId) - getAmountPaid(billId));
    }

    /** The status to display for a bill, derived from its payments and due date */
    public static String displayStatus(Bill bill) {
        // Void and Cancelled are checked first, so they win over any payment or due-date state.
        if (bill.getStatus() == BillStatus.VOID) {
            return "Void";
        }
        if (bill.getStatus() == BillStatus.CANCELLED) {
            return "Cancelled";
        }
        // getBalanceDue already loads the payments once, so the transactions are read twice on
        // this path.
        double balanceDue = getBalanceDue(bill.getId());
        double amountPaid = getAmountPaid(bill.getId());
        // A bill marked Paid stays Paid; it also counts as paid for this display
        // when its paid amount covers its total, even if the status was left
        // as plain Open.
        if (bill.getStatus() == BillStatus.PAID || (balanceDue <= 0 && amountPaid > 0)) {
            return "Paid";
        }
        // Reached only when some payment exists but a balance still remains, e.g. a total of
        // 100.00 with 30.00 paid. This shows even after the due date has passed, since Overdue is
        // tested later.
        if (amountPaid > 0) {
            return "Partially Paid";
        }
        // Only unpaid bills reach this check. A due date equal to today is not yet overdue, and
        // today comes from the system clock in the default time zone.
        if (bill.getDueDate() != null && bill.getDueDate().isBefore(LocalDate.now())) {
            return "Overdue";
        }
        // By now the status is not VOID, CANCELLED or PAID, so for a stored bill this gives the
        // OPEN label.
        return bill.getStatus().toString();
    }

    private static double round(double amount) {
        // BigDecimal.valueOf works from the double's shortest decimal string, so 2.675 rounds half
        // up to 2.68, not down as its binary value would.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static int insertHeader(Connection connection, int payeeId, String vendorReference,
                                    LocalDate billDate, LocalDate dueDate, BillStatus status,
                                    String notes) throws SQLException {
        // ID is omitted so AUTO_INCREMENT assigns it; IS_SAMPLE and RECURRING_BILL_ID take their
        // column defaults.
        String sql = "INSERT INTO Bill (PAYEE_ID, VENDOR_REFERENCE, BILL_DATE, DUE_DATE, STATUS, NOTES) "
                + "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(
                sql, Statement.RETURN_GENERATED_KEYS)) {

            statement.setInt(1, payeeId);
            statement.setString(2, vendorReference);
            // Date.valueOf throws on a null LocalDate, so both dates must be set before saving.
            statement.setDate(3, Date.valueOf(billDate));
            statement.setDate(4, Date.valueOf(dueDate));
            // The enum name is stored instead of its display label so that mapRow can turn it back
            // with BillStatus.valueOf. The longest name, CANCELLED, fits VARCHAR(10).
            statement.setString(5, status.name());
            statement.setString(6, notes);
            statement.executeUpdate();

            try (ResultSet keys = statement.getGeneratedKeys()) {
                // One row was inserted, so exactly one generated key is expected.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Writes every header field from the Bill's current property values; a bill whose ID has no
     * row updates nothing and raises no error.
     */
    private static void updateHeader(Connection connection, Bill bill) throws SQLException {
        String sql = "UPDATE Bill SET PAYEE_ID = ?, VENDOR_REFERENCE = ?, BILL_DATE = ?, "
                + "DUE_DATE = ?, STATUS = ?, NOTES = ? WHERE ID = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, bill.getPayeeId());
            statement.setString(2, bill.getVendorReference());
            statement.setDate(3, Date.valueOf(bill.getBillDate()));
            statement.setDate(4, Date.valueOf(bill.getDueDate()));
            statement.setString(5, bill.getStatus().name());
            statement.setString(6, bill.getNotes());
            statement.setInt(7, bill.getId());
            statement.executeUpdate();
        }
    }

    private static void insertLineItems(Connection connection, int billId,
                                        List<LineItem> lineItems) throws SQLException {
        String sql = "INSERT INTO BillLineItem (BILL_ID, DESCRIPTION, QUANTITY, UNIT_PRICE) "
                + "VALUES (?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Each LineItem's own ID is ignored, and the new rows get fresh keys. An empty list
            // leaves the batch empty, so the bill ends up with no lines.
            for (LineItem item : lineItems) {
                statement.setInt(1, billId);
                statement.setString(2, item.getDescription());
                statement.setDouble(3, item.getQuantity());
                statement.setDouble(4, item.getUnitPrice());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static void deleteLineItems(Connection connection, int billId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM BillLineItem WHERE BILL_ID = ?")) {

            statement.setInt(1, billId);
            statement.executeUpdate();
        }
    }

    private static Bill mapRow(ResultSet resultSet) throws SQLException {
        // Relies on BILL_DATE and DUE_DATE being NOT NULL for toLocalDate, and on STATUS holding
        // an enum name. Any other text makes valueOf throw IllegalArgumentException, which the
        // callers' SQLException handlers do not catch.
        return new Bill(
                resultSet.getInt("ID"),
                resultSet.getInt("PAYEE_ID"),
                resultSet.getString("VENDOR_REFERENCE"),
                resultSet.getDate("BILL_DATE").toLocalDate(),
                resultSet.getDate("DUE_DATE").toLocalDate(),
                BillStatus.valueOf(resultSet.getString("STATUS")),
                resultSet.getString("NOTES"));
    }

    /** One charged item on a bill.*/
    public static final class LineItem {

        private final IntegerProperty id;
        private final StringProperty description;
        private final DoubleProperty quantity;
        private final DoubleProperty unitPrice;

        /**
         * For a line not yet saved: the ID is 0, which insertLineItems ignores.
         */
        public LineItem(String description, double quantity, double unitPrice) {
            this(0, description, quantity, unitPrice);
        }

        /**
         * Used when reading rows, carrying the database ID.
         */
        public LineItem(int id, String description, double quantity, double unitPrice) {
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

        /** The line's total, quantity times unit price, rounded to cents. */
        public double getLineAmount() {
            // Multiplies the two doubles, then rounds half up to cents; e.g. 2.5 times 0.25 is
            // 0.625, which becomes 0.63.
            return BigDecimal.valueOf(quantity.get() * unitPrice.get())
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
    }
}
