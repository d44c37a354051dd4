/*
 * Stores and loads account transactions in the AccountTransaction table through static JDBC calls,
 * each opening its own connection from Database.getConnection. Every read selects the shared
 * column list and builds objects through mapRow, which turns NULL integer columns into null
 * Integers. A transfer is kept as two rows: the source row and a mirror row on the target account
 * with TRANSFER_IN true, each pointing at the other through LINKED_TRANSACTION_ID. create, update
 * and delete change both rows in one database transaction and roll back on SQLException.
 * initSchema has to run before the rest, and every public method rethrows SQLException as
 * IllegalStateException.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Static-only data access for transactions; callers pass ids and field values and get back
 * AccountTransaction objects or observable lists ready for JavaFX bindings.
 */
public final class AccountTransactionDAO {
    // Column list shared by every SELECT in this DAO, in the order mapRow expects.
    private static final String COLUMNS =
            "ID, ACCOUNT_ID, TYPE, CATEGORY_ID, TRANSFER_ACCOUNT_ID, PAYEE_ID, "
            + "TRANSACTION_DATE, AMOUNT, RECONCILED, RECURRING_ID, TRANSFER_IN, "
            + "LINKED_TRANSACTION_ID, NOTES, INVOICE_ID, BILL_ID";

    /**
     * Private constructor so the class is never instantiated.
     */
    private AccountTransactionDAO() {
    }

    /**
     * Runs the account, category, recurring, invoice and bill schema setups first because the
     * CREATE TABLE below declares foreign keys to those tables.
     */
    public static void initSchema() {
        AccountDAO.initSchema();
        CategoryDAO.initSchema();
        RecurringDAO.initSchema();
        InvoiceDAO.initSchema();
        BillDAO.initSchema();
        final String sql = """
                CREATE TABLE IF NOT EXISTS AccountTransaction (
                    ID                     INT AUTO_INCREMENT PRIMARY KEY,
                    ACCOUNT_ID             INT NOT NULL,
                    TYPE                   VARCHAR(10) NOT NULL,
                    CATEGORY_ID            INT,
                    TRANSFER_ACCOUNT_ID    INT,
                    PAYEE_ID               INT,
                    TRANSACTION_DATE       DATE NOT NULL,
                    AMOUNT                 DECIMAL(15,2) NOT NULL,
                    RECONCILED             BOOLEAN NOT NULL DEFAULT FALSE,
                    RECURRING_ID           INT,
                    TRANSFER_IN            BOOLEAN NOT NULL DEFAULT FALSE,
                    LINKED_TRANSACTION_ID  INT,
                    NOTES                  CLOB,
                    INVOICE_ID             INT,
                    BILL_ID                INT,
                    FOREIGN KEY (ACCOUNT_ID)  REFERENCES Account(ID),
                    FOREIGN KEY (CATEGORY_ID) REFERENCES Category(ID),
                    FOREIGN KEY (TRANSFER_ACCOUNT_ID) REFERENCES Account(ID),
                    FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID),
                    FOREIGN KEY (RECURRING_ID) REFERENCES Recurring(ID) ON DELETE SET NULL,
                    FOREIGN KEY (LINKED_TRANSACTION_ID) REFERENCES AccountTransaction(ID) ON DELETE SET NULL,
                    FOREIGN KEY (INVOICE_ID) REFERENCES Invoice(ID) ON DELETE SET NULL,
                    FOREIGN KEY (BILL_ID) REFERENCES Bill(ID) ON DELETE SET NULL
                )
                """;
        try (Connection connection = Database.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
            // Each ALTER adds a column to a table that already existed without it; IF NOT EXISTS
            // makes rerunning a no-op, so initSchema can run at every start.
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS RECURRING_ID INT");
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS TRANSFER_IN BOOLEAN NOT NULL DEFAULT FALSE");
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS LINKED_TRANSACTION_ID INT");
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS NOTES CLOB");
            // IS_SAMPLE appears only here, not in the CREATE TABLE, so even a freshly created
            // table gets it from this statement; markSample, countSample and deleteAllSample
            // depend on it.
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS INVOICE_ID INT");
            stmt.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS BILL_ID INT");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize AccountTransaction schema", e);
        }
    }

    /**
     * Includes mirror rows, since there is no TRANSFER_IN filter, so an account that received a
     * transfer sees it. Ordering by date then ID keeps same-day rows in insertion order because
     * IDs are auto-increment. Returns an empty list when the account has no rows.
     */
    public static ObservableList<AccountTransaction> findByAccount(int accountId) {
        ObservableList<AccountTransaction> list = FXCollections.observableArrayList();
        final String sql = "SELECT " + COLUMNS + " FROM AccountTransaction "
                + "WHERE ACCOUNT_ID = ? ORDER BY TRANSACTION_DATE, ID";
        try (Connection connection = Database.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions", e);
        }
        return list;
    }

    /**
     * Returns every transaction except the mirror rows of transfers
     * (TRANSFER_IN = TRUE), so a transfer shows up as exactly one entry,
     * from the perspective of its source account.
     */
    public static ObservableList<AccountTransaction> findAll() {
        ObservableList<AccountTransaction> list = FXCollections.observableArrayList();
        // Ordered by date then ID, like findByAccount, so lists from both methods sort the same
        // way.
        final String sql = "SELECT " + COLUMNS + " FROM AccountTransaction "
                + "WHERE TRANSFER_IN = FALSE ORDER BY TRANSACTION_DATE, ID";
        try (Connection connection = Database.getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                list.add(mapRow(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions", e);
        }
        return list;
    }

    /**
     * No ORDER BY, so row order is whatever the database returns. Mirror rows are included because
     * create and update copy the recurring ID onto the mirror; a recurring transfer yields two
     * rows per occurrence.
     */
    public static ObservableList<AccountTransaction> findByRecurringId(int recurringId) {
        ObservableList<AccountTransaction> list = FXCollections.observableArrayList();
        final String sql = "SELECT " + COLUMNS + " FROM AccountTransaction "
                + "WHERE RECURRING_ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, recurringId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions for recurring entry", e);
        }
        return list;
    }

    /**
     * Only source rows can match, since mirror rows are always inserted with a NULL INVOICE_ID.
     */
    public static ObservableList<AccountTransaction> findByInvoiceId(int invoiceId) {
        ObservableList<AccountTransaction> list = FXCollections.observableArrayList();
        final String sql = "SELECT " + COLUMNS + " FROM AccountTransaction "
                + "WHERE INVOICE_ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, invoiceId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions for invoice", e);
        }
        return list;
    }

    /**
     * As with invoices, mirror rows never carry a BILL_ID, so only source rows are returned.
     */
    public static ObservableList<AccountTransaction> findByBillId(int billId) {
        ObservableList<AccountTransaction> list = FXCollections.observableArrayList();
        final String sql = "SELECT " + COLUMNS + " FROM AccountTransaction "
                + "WHERE BILL_ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, billId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions for bill", e);
        }
        return list;
    }

    /**
     * Shortest overload: no recurring, invoice or bill link; delegates with recurringId null.
     */
    public static AccountTransaction create(int accountId, TransactionType type,
                                            Integer categoryId, Integer transferAccountId,
                                            Integer payeeId, LocalDate date,
                                            double amount, boolean reconciled, String notes) {
        return create(accountId, type, categoryId, transferAccountId, payeeId,
                date, amount, reconciled, null, notes);
    }

    /**
     * Delegates with invoiceId and billId null to the full overload.
     */
    public static AccountTransaction create(int accountId, TransactionType type,
                                            Integer categoryId, Integer transferAccountId,
                                            Integer payeeId, LocalDate date,
                                            double amount, boolean reconciled,
                                            Integer recurringId, String notes) {
        return create(accountId, type, categoryId, transferAccountId, payeeId,
                date, amount, reconciled, recurringId, notes, null, null);
    }

    /**
     * For a transfer with a target account, inserts both rows and cross-links them; for any other
     * call only one row is written. The date and type must be non-null, since insertRow calls
     * Date.valueOf and name() on them.
     */
    public static AccountTransaction create(int accountId, TransactionType type,
                                            Integer categoryId, Integer transferAccountId,
                                            Integer payeeId, LocalDate date,
                                            double amount, boolean reconciled,
                                            Integer recurringId, String notes,
                                            Integer invoiceId, Integer billId) {
        try (Connection connection = Database.getConnection()) {
            // Auto-commit is switched off so the source row, the mirror and both links commit
            // together or not at all.
            connection.setAutoCommit(false);
            try {
                int primaryId = insertRow(connection, accountId, type, categoryId,
                        transferAccountId, payeeId, date, amount, reconciled, recurringId,
                        false, notes, invoiceId, billId);
                Integer linkedId = null;
                // A transfer with a null target account is stored as a single row with no mirror
                // and linkedId stays null.
                if (type == TransactionType.TRANSFER && transferAccountId != null) {
                    // Mirror row: on the target account, pointing back at the source account, same
                    // amount, date, payee and recurring ID, unreconciled, TRANSFER_IN true, no
                    // category, notes, invoice or bill. Example: 50 from account 1 to account 2
                    // gives a row on 1 with transfer account 2 and a row on 2 with transfer
                    // account 1, both AMOUNT 50.
                    linkedId = insertRow(connection, transferAccountId, type, null,
                            accountId, payeeId, date, amount, false, recurringId,
                            true, null, null, null);
                    // Links are written after both inserts because each row's ID is only known
                    // once insertRow returns its generated key.
                    setLinkedTransactionId(connection, primaryId, linkedId);
                    setLinkedTransactionId(connection, linkedId, primaryId);
                }
                connection.commit();
                // The returned object is built from the arguments rather than reread, with
                // transferIn false and the mirror's ID as linked ID.
                return new AccountTransaction(primaryId, accountId, type, categoryId,
                        transferAccountId, payeeId, date, amount, reconciled, recurringId,
                        false, linkedId, notes, invoiceId, billId);
            } catch (SQLException e) {
                // Rollback removes any partly written rows before the exception reaches the outer
                // catch and is wrapped.
                connection.rollback();
                throw e;
            } finally {
                // Restores auto-commit on both the success and failure paths before the connection
                // is closed.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create transaction", e);
        }
    }

    /**
     * pairingChanged is false only when the row was and stays a transfer to the same target
     * account. Example: transfer to account 3 edited to target account 4 deletes the old mirror
     * and inserts one on 4; same target keeps the mirror and updates its date, amount and payee;
     * transfer turned into an expense deletes the mirror; non-transfer to non-transfer touches no
     * mirror. Account, recurring, invoice and bill IDs are never changed here.
     */
    public static AccountTransaction update(AccountTransaction transaction,
                                            TransactionType newType, Integer newCategoryId,
                                            Integer newTransferAccountId, Integer newPayeeId,
                                            LocalDate newDate, double newAmount,
                                            boolean newReconciled, String newNotes) {
        boolean wasTransfer = transaction.getType() == TransactionType.TRANSFER;
        boolean isTransfer = newType == TransactionType.TRANSFER;
        boolean pairingChanged = !wasTransfer || !isTransfer
                || !Objects.equals(transaction.getTransferAccountId(), newTransferAccountId);
        // Local copy of the link; it is nulled or replaced below and then written to both the row
        // and the object.
        Integer linkedId = transaction.getLinkedTransactionId();

        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // The old mirror goes before a new one is made, so a row never has two mirrors.
                if (wasTransfer && pairingChanged && linkedId != null) {
                    deleteRow(connection, linkedId);
                    linkedId = null;
                }
                // A rebuilt mirror starts unreconciled and takes no category, notes, invoice or
                // bill. It keeps the source's recurring ID. As in create, a transfer with no target
                // account gets no mirror.
                if (isTransfer && pairingChanged && newTransferAccountId != null) {
                    linkedId = insertRow(connection, newTransferAccountId,
                            TransactionType.TRANSFER, null,
                            transaction.getAccountId(), newPayeeId, newDate, newAmount,
                            false, transaction.getRecurringId(), true, null, null, null);
                    // Only the new mirror's back link is set here; the source row's link to the
                    // mirror is written by updateRow below through linkedId.
                    setLinkedTransactionId(connection, linkedId, transaction.getId());
                } else if (isTransfer && !pairingChanged && linkedId != null) {
                    // Unchanged pairing keeps the mirror's reconciled flag and TRANSFER_IN; only
                    // date, amount and payee follow the source.
                    updateMirrorAmountDatePayee(connection, linkedId, newDate, newAmount, newPayeeId);
                }
                // Runs last so the source row gets the final linkedId, which is null when the
                // mirror was deleted and none was rebuilt.
                updateRow(connection, transaction.getId(), newType, newCategoryId,
                        newTransferAccountId, newPayeeId, newDate, newAmount, newReconciled, linkedId,
                        newNotes);
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update transaction", e);
        }

        // The in-memory object is changed only after the commit succeeded; on failure the
        // exception is thrown before this point and the object keeps its old values.
        transaction.setType(newType);
        transaction.setCategoryId(newCategoryId);
        transaction.setTransferAccountId(newTransferAccountId);
        transaction.setPayeeId(newPayeeId);
        transaction.setDate(newDate);
        transaction.setAmount(newAmount);
        transaction.setReconciled(newReconciled);
        transaction.setLinkedTransactionId(linkedId);
        transaction.setNotes(newNotes);
        return transaction;
    }

    /**
     * Changes only the given row; a transfer's mirror keeps its own flag. An unknown ID updates
     * nothing and raises no error.
     */
    public static void setReconciled(int transactionId, boolean reconciled) {
        final String sql = "UPDATE AccountTransaction SET RECONCILED = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setBoolean(1, reconciled);
            stmt.setInt(2, transactionId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update reconciled flag", e);
        }
    }

    /**
     * Removes the row and, when the object carries a linked ID, its partner, in one database
     * transaction. The linked ID is taken from the passed object, not reread from the database.
     */
    public static void delete(AccountTransaction transaction) {
        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                if (transaction.getLinkedTransactionId() != null) {
                    deleteRow(connection, transaction.getLinkedTransactionId());
                }
                deleteRow(connection, transaction.getId());
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete transaction", e);
        }
    }

    /**
     * Runs in auto-commit and removes only this row; a linked partner stays, and the ON DELETE SET
     * NULL key clears its LINKED_TRANSACTION_ID.
     */
    public static void deleteById(int transactionId) {
        try (Connection connection = Database.getConnection()) {
            deleteRow(connection, transactionId);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete transaction", e);
        }
    }

    /**
     * Removes every row, mirrors included; the self-referencing key sets links to NULL as partners
     * go.
     */
    public static void deleteAll() {
        try (Connection connection = Database.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute("DELETE FROM AccountTransaction");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all transactions", e);
        }
    }

    /**
     * Counts mirror rows as well, so one transfer with a mirror counts as two. COUNT(*) always
     * returns one row, so next() is not checked.
     */
    public static int count() {
        try (Connection connection = Database.getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM AccountTransaction")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count transactions", e);
        }
    }

    /**
     * Flags only the given row; a transfer's mirror is flagged only if its own ID is passed too.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     "UPDATE AccountTransaction SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark transaction as sample data", e);
        }
    }

    /**
     * Counts flagged rows only; IS_SAMPLE defaults to FALSE for rows inserted by this class.
     */
    public static int countSample() {
        try (Connection connection = Database.getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT COUNT(*) FROM AccountTransaction WHERE IS_SAMPLE = TRUE")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample transactions", e);
        }
    }

    /**
     * Deletes flagged rows only; an unflagged partner of a flagged transfer survives with its link
     * set to NULL by the foreign key.
     */
    public static void deleteAllSample() {
        try (Connection connection = Database.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute("DELETE FROM AccountTransaction WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample transactions", e);
        }
    }

    private static int insertRow(Connection connection, int accountId, TransactionType type,
                                 Integer categoryId, Integer transferAccountId, Integer payeeId,
                                 LocalDate date, double amount, boolean reconciled,
                                 Integer recurringId, boolean transferIn, String notes,
                                 Integer invoiceId, Integer billId) throws SQLException {
        final String sql = "INSERT INTO AccountTransaction "
                + "(ACCOUNT_ID, TYPE, CATEGORY_ID, TRANSFER_ACCOUNT_ID, PAYEE_ID, "
                + "TRANSACTION_DATE, AMOUNT, RECONCILED, RECURRING_ID, TRANSFER_IN, "
                + "NOTES, INVOICE_ID, BILL_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {
            stmt.setInt(1, accountId);
            stmt.setString(2, type.name());
            setNullableInt(stmt, 3, categoryId);
            setNullableInt(stmt, 4, transferAccountId);
            setNullableInt(stmt, 5, payeeId);
            stmt.setDate(6, Date.valueOf(date));
            stmt.setDouble(7, amount);
            stmt.setBoolean(8, reconciled);
            setNullableInt(stmt, 9, recurringId);
            stmt.setBoolean(10, transferIn);
            stmt.setString(11, notes);
            setNullableInt(stmt, 12, invoiceId);
            setNullableInt(stmt, 13, billId);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                // One INSERT produces exactly one generated key, which is read as the new row's
                // ID.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Rewrites the editable fields of one row; ACCOUNT_ID, RECURRING_ID, TRANSFER_IN, INVOICE_ID
     * and BILL_ID are left as they are.
     */
    private static void updateRow(Connection connection, int id, TransactionType type,
                                  Integer categoryId, Integer transferAccountId, Integer payeeId,
                                  LocalDate date, double amount, boolean reconciled,
                                  Integer linkedTransactionId, String notes) throws SQLException {
        final String sql = "UPDATE AccountTransaction SET TYPE = ?, CATEGORY_ID = ?, "
                + "TRANSFER_ACCOUNT_ID = ?, PAYEE_ID = ?, TRANSACTION_DATE = ?, "
                + "AMOUNT = ?, RECONCILED = ?, LINKED_TRANSACTION_ID = ?, NOTES = ? WHERE ID = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, type.name());
            setNullableInt(stmt, 2, categoryId);
            setNullableInt(stmt, 3, transferAccountId);
            setNullableInt(stmt, 4, payeeId);
            stmt.setDate(5, Date.valueOf(date));
            stmt.setDouble(6, amount);
            stmt.setBoolean(7, reconciled);
            setNullableInt(stmt, 8, linkedTransactionId);
            stmt.setString(9, notes);
            stmt.setInt(10, id);
            stmt.executeUpdate();
        }
    }

    /**
     * Keeps a mirror in step with its source for the three fields they share; type, reconciled
     * flag and links are not touched.
     */
    private static void updateMirrorAmountDatePayee(Connection connection, int mirrorId,
                                                    LocalDate date, double amount, Integer payeeId) throws SQLException {
        final String sql = "UPDATE AccountTransaction SET TRANSACTION_DATE = ?, "
                + "AMOUNT = ?, PAYEE_ID = ? WHERE ID = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setDate(1, Date.valueOf(date));
            stmt.setDouble(2, amount);
            setNullableInt(stmt, 3, payeeId);
            stmt.setInt(4, mirrorId);
            stmt.executeUpdate();
        }
    }

    /**
     * Sets one direction of a transfer link; create calls it twice for the two directions, while
     * update sets the mirror's side here and the source's side through updateRow.
     */
    private static void setLinkedTransactionId(Connection connection, int id, Integer linkedId)
            throws SQLException {
        final String sql = "UPDATE AccountTransaction SET LINKED_TRANSACTION_ID = ? WHERE ID = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            setNullableInt(stmt, 1, linkedId);
            stmt.setInt(2, id);
            stmt.executeUpdate();
        }
    }

    /**
     * Deletes by ID; no matching row is not an error.
     */
    private static void deleteRow(Connection connection, int id) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "DELETE FROM AccountTransaction WHERE ID = ?")) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        }
    }

    /**
     * Needed because passing a null Integer to setInt would unbox it and throw
     * NullPointerException; setNull with INTEGER stores SQL NULL instead.
     */
    private static void setNullableInt(PreparedStatement stmt, int index, Integer value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.INTEGER);
        } else {
            stmt.setInt(index, value);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull has to be checked right after each nullable read,
     * before the next column is read; otherwise 0 would be taken as an ID. Columns are read by
     * name, so their order in COLUMNS does not affect the result.
     */
    private static AccountTransaction mapRow(ResultSet rs) throws SQLException {
        int categoryId = rs.getInt("CATEGORY_ID");
        Integer category = rs.wasNull() ? null : categoryId;
        int transferAccountId = rs.getInt("TRANSFER_ACCOUNT_ID");
        Integer transferAccount = rs.wasNull() ? null : transferAccountId;
        int payeeId = rs.getInt("PAYEE_ID");
        Integer payee = rs.wasNull() ? null : payeeId;
        int recurringId = rs.getInt("RECURRING_ID");
        Integer recurring = rs.wasNull() ? null : recurringId;
        int linkedId = rs.getInt("LINKED_TRANSACTION_ID");
        Integer linked = rs.wasNull() ? null : linkedId;
        int invoiceId = rs.getInt("INVOICE_ID");
        Integer invoice = rs.wasNull() ? null : invoiceId;
        int billId = rs.getInt("BILL_ID");
        Integer bill = rs.wasNull() ? null : billId;
        return new AccountTransaction(
                rs.getInt("ID"),
                rs.getInt("ACCOUNT_ID"),
                TransactionType.valueOf(rs.getString("TYPE")),
                category,
                transferAccount,
                payee,
                rs.getDate("TRANSACTION_DATE").toLocalDate(),
                rs.getDouble("AMOUNT"),
                rs.getBoolean("RECONCILED"),
                recurring,
                rs.getBoolean("TRANSFER_IN"),
                linked,
                rs.getString("NOTES"),
                invoice,
                bill);
    }
}
