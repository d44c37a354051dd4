/*
 * Stores account transactions in a database table and reads them back as observable lists of
 * AccountTransaction objects, backed by a static helper class that cannot be instantiated. A
 * transfer is kept as two rows: the outflow row on the source account and a mirrored inflow row on
 * the target account (TRANSFER_IN = TRUE), each pointing at the other through
 * LINKED_TRANSACTION_ID. The create, update and delete methods change both rows inside one
 * transaction on a single connection, so the pair is written together or rolled back together.
 * initSchema must run before the other methods, and it first creates the tables its foreign keys
 * point to.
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

public final class AccountTransactionDAO {

    /**
     * Shared column list for every SELECT here; mapRow reads these columns by name, so a column
     * added here must also be read there. IS_SAMPLE is left out and never reaches the model.
     */
    private static final String COLUMNS =
            "ID, ACCOUNT_ID, TYPE, CATEGORY_ID, TRANSFER_ACCOUNT_ID, PAYEE_ID, TRANSACTION_DATE, AMOUNT, " +
            "RECONCILED, RECURRING_ID, TRANSFER_IN, LINKED_TRANSACTION_ID, NOTES";

    private AccountTransactionDAO() {
    }

    /**
     * The table is created with CREATE TABLE IF NOT EXISTS and each column is added with ADD
     * COLUMN IF NOT EXISTS, so calling this on every start is harmless, and older tables gain the
     * newer columns.
     */
    public static void initSchema() {
        // Ensure dependencies exist.
        AccountDAO.initSchema();
        CategoryDAO.initSchema();
        RecurringDAO.initSchema();

        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {

            // The self-reference on LINKED_TRANSACTION_ID uses ON DELETE SET NULL, so deleting one
            // leg of a transfer clears the surviving partner's link instead of failing.
            statement.execute("CREATE TABLE IF NOT EXISTS AccountTransaction (" +
                    "ID INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ACCOUNT_ID INT NOT NULL, " +
                    "TYPE VARCHAR(10) NOT NULL, " +
                    "CATEGORY_ID INT, " +
                    "TRANSFER_ACCOUNT_ID INT, " +
                    "PAYEE_ID INT, " +
                    "TRANSACTION_DATE DATE NOT NULL, " +
                    "AMOUNT DECIMAL(15,2) NOT NULL, " +
                    "RECONCILED BOOLEAN NOT NULL DEFAULT FALSE, " +
                    "RECURRING_ID INT, " +
                    "TRANSFER_IN BOOLEAN NOT NULL DEFAULT FALSE, " +
                    "LINKED_TRANSACTION_ID INT, " +
                    "NOTES CLOB, " +
                    "FOREIGN KEY (ACCOUNT_ID) REFERENCES Account(ID), " +
                    "FOREIGN KEY (CATEGORY_ID) REFERENCES Category(ID), " +
                    "FOREIGN KEY (TRANSFER_ACCOUNT_ID) REFERENCES Account(ID), " +
                    "FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID), " +
                    "FOREIGN KEY (RECURRING_ID) REFERENCES Recurring(ID) ON DELETE SET NULL, " +
                    "FOREIGN KEY (LINKED_TRANSACTION_ID) REFERENCES AccountTransaction(ID) ON DELETE SET NULL)");

            // Add columns that may be missing from tables created with an older schema.
            statement.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS RECURRING_ID INT");
            statement.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS TRANSFER_IN BOOLEAN NOT NULL DEFAULT FALSE");
            statement.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS LINKED_TRANSACTION_ID INT");
            statement.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS NOTES CLOB");
            // IS_SAMPLE is not in the CREATE TABLE above, so this ALTER is the only place the
            // column comes into being, on new and old tables alike.
            statement.execute("ALTER TABLE AccountTransaction ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");

        } catch (SQLException e) {
            // Each SQLException in this class is wrapped in an unchecked IllegalStateException, so
            // callers need no checked exception handling.
            throw new IllegalStateException("Failed to initialize AccountTransaction schema", e);
        }
    }

    /**
     * Returns both outflow rows and mirrored inflow rows whose ACCOUNT_ID matches, so a transfer
     * into this account appears here through its mirror. Returns an empty list when nothing
     * matches.
     */
    public static ObservableList<AccountTransaction> findByAccount(int accountId) {
        ObservableList<AccountTransaction> results = FXCollections.observableArrayList();
        // Sorting by ID after the date gives rows on the same day a stable order, by insertion
        // when IDs come from AUTO_INCREMENT.
        String sql = "SELECT " + COLUMNS + " FROM AccountTransaction " +
                "WHERE ACCOUNT_ID = ? ORDER BY TRANSACTION_DATE, ID";

        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, accountId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(mapRow(resultSet));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions", e);
        }

        return results;
    }

    /**
     * Load every transaction across all accounts.
     * Excludes the mirrored inflow leg of transfers (TRANSFER_IN = TRUE), since that row is
     * redundant with the outflow leg already included here.
     */
    public static ObservableList<AccountTransaction> findAll() {
        ObservableList<AccountTransaction> results = FXCollections.observableArrayList();
        // With the mirror legs filtered out, each transfer appears once, on its source account.
        String sql = "SELECT " + COLUMNS + " FROM AccountTransaction " +
                "WHERE TRANSFER_IN = FALSE ORDER BY TRANSACTION_DATE, ID";

        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                results.add(mapRow(resultSet));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions", e);
        }

        return results;
    }

    /**
     * The query has no ORDER BY, so the row order is whatever the database returns. A transfer
     * created with a recurring id gives that id to both legs, so both rows come back.
     */
    public static ObservableList<AccountTransaction> findByRecurringId(int recurringId) {
        ObservableList<AccountTransaction> results = FXCollections.observableArrayList();
        String sql = "SELECT " + COLUMNS + " FROM AccountTransaction WHERE RECURRING_ID = ?";

        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurringId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(mapRow(resultSet));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load transactions for recurring entry", e);
        }

        return results;
    }

    /**
     * Convenience overload that passes a null recurring id.
     */
    public static AccountTransaction create(int accountId, TransactionType type, Integer categoryId,
                                            Integer transferAccountId, Integer payeeId,
                                            LocalDate date, double amount, boolean reconciled,
                                            String notes) {
        return create(accountId, type, categoryId, transferAccountId, payeeId, date, amount,
                reconciled, null, notes);
    }

    /**
     * Insert a new transaction. For TRANSFER, a mirrored inflow row is also inserted on the
     * destination account and the two rows are linked to each other.
     */
    public static AccountTransaction create(int accountId, TransactionType type, Integer categoryId,
                                            Integer transferAccountId, Integer payeeId,
                                            LocalDate date, double amount, boolean reconciled,
                                            Integer recurringId, String notes) {
        // Auto-commit is switched off so the primary insert, the mirror insert and the two link
        // updates commit together.
        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // The primary row is always the outflow leg: TRANSFER_IN is false.
                int primaryId = insertRow(connection, accountId, type, categoryId, transferAccountId,
                        payeeId, date, amount, reconciled, recurringId, false, notes);

                Integer linkedId = null;
                if (type == TransactionType.TRANSFER && transferAccountId != null) {
                    // The mirror swaps the two accounts, keeps the same positive amount, date and
                    // payee, and gets no category or notes. It is also never reconciled.
                    // TRANSFER_IN = TRUE records the direction.
                    linkedId = insertRow(connection, transferAccountId, type, null, accountId,
                            payeeId, date, amount, false, recurringId, true, null);
                    // insertRow never writes LINKED_TRANSACTION_ID and neither id is known until
                    // both rows exist, so the links are filled in afterwards, one in each
                    // direction. Example: primary 41 and mirror 42 end with 41 linked to 42 and 42
                    // linked to 41.
                    setLinkedTransactionId(connection, primaryId, linkedId);
                    setLinkedTransactionId(connection, linkedId, primaryId);
                }

                // The returned object is built from the arguments and does not read the rows back,
                // so TRANSFER_IN is false and linkedId is null for anything other than a transfer
                // with a target.
                connection.commit();
                return new AccountTransaction(primaryId, accountId, type, categoryId,
                        transferAccountId, payeeId, date, amount, reconciled, recurringId, false,
                        linkedId, notes);
            } catch (SQLException e) {
                // Any SQL failure undoes every step so far, so no half-linked transfer is left;
                // the rethrow reaches the outer catch and becomes an IllegalStateException.
                connection.rollback();
                throw e;
            } finally {
                // Runs on success and on failure, so the connection is back in auto-commit mode
                // before it is closed.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create transaction", e);
        }
    }

    /**
     * Update a transaction and keep its transfer mirror row in step. When the type changes
     * to or from TRANSFER, or the transfer target account changes, the old mirror row is
     * deleted and a new one is inserted as needed. When the target stays the same, the
     * existing mirror's date, amount and payee are resynced.
     */
    public static AccountTransaction update(AccountTransaction transaction, TransactionType newType,
                                            Integer newCategoryId, Integer newTransferAccountId,
                                            Integer newPayeeId, LocalDate newDate, double newAmount,
                                            boolean newReconciled, String newNotes) {
        // The old state is read from the passed object, not from the database, so it must match
        // the stored row.
        boolean wasTransfer = transaction.getType() == TransactionType.TRANSFER;
        boolean isTransfer = newType == TransactionType.TRANSFER;
        // Outside a transfer-to-transfer edit this is always true. Example: TRANSFER to account 5
        // edited to TRANSFER to account 5 gives false, so the mirror is resynced; editing the
        // target to 7 gives true, so the mirror on 5 is deleted and a new one is inserted on 7.
        boolean pairingChanged = !wasTransfer || !isTransfer
                || !Objects.equals(transaction.getTransferAccountId(), newTransferAccountId);

        // linkedId tracks the mirror id to write back to the primary row; it becomes null when the
        // mirror is deleted and takes the new id when one is inserted.
        Integer linkedId = transaction.getLinkedTransactionId();

        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // Deleting the mirror clears the primary row's LINKED_TRANSACTION_ID through ON
                // DELETE SET NULL, and updateRow below then writes the final value anyway.
                if (wasTransfer && pairingChanged && linkedId != null) {
                    // Old inflow mirror lived on a different account (or is no longer needed).
                    deleteRow(connection, linkedId);
                    linkedId = null;
                }

                // As in create, a transfer with no target account gets no mirror.
                if (isTransfer && pairingChanged && newTransferAccountId != null) {
                    // Brand-new mirror row on the (possibly new) transfer account.
                    linkedId = insertRow(connection, newTransferAccountId, TransactionType.TRANSFER,
                            null, transaction.getAccountId(), newPayeeId, newDate, newAmount, false,
                            transaction.getRecurringId(), true, null);
                    // Only the mirror-to-primary link is set here; the primary's link to this
                    // mirror is written by updateRow below, which receives the new linkedId.
                    setLinkedTransactionId(connection, linkedId, transaction.getId());
                } else if (isTransfer && !pairingChanged && linkedId != null) {
                    // Same target account: keep the existing mirror row, resync its values.
                    updateMirrorAmountDatePayee(connection, linkedId, newDate, newAmount, newPayeeId);
                }

                // Runs after the mirror work so it can store the final linkedId. ACCOUNT_ID,
                // RECURRING_ID and TRANSFER_IN of the edited row are not changed.
                updateRow(connection, transaction.getId(), newType, newCategoryId,
                        newTransferAccountId, newPayeeId, newDate, newAmount, newReconciled, linkedId, newNotes);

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

        // The in-memory object is changed only after a successful commit; on failure the exception
        // leaves it as it was.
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
     * Changes only the given row; a transfer's mirror keeps its own flag. An unknown id updates
     * zero rows without error.
     */
    public static void setReconciled(int transactionId, boolean reconciled) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE AccountTransaction SET RECONCILED = ? WHERE ID = ?")) {
            statement.setBoolean(1, reconciled);
            statement.setInt(2, transactionId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update reconciled flag", e);
        }
    }

    /** Delete a transaction together with its linked mirror row, if any. */
    public static void delete(AccountTransaction transaction) {
        try (Connection connection = Database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // Uses the link held by the object, not the stored one. Both deletes run in one
                // transaction, so the pair is removed together or not at all.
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
     * Delete a single row by id only. A linked partner row is not deleted; its link is
     * cleared by the database (ON DELETE SET NULL on LINKED_TRANSACTION_ID).
     */
    public static void deleteById(int transactionId) {
        try (Connection connection = Database.getConnection()) {
            // Runs in auto-commit mode, so the single delete is committed at once.
            deleteRow(connection, transactionId);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete transaction", e);
        }
    }

    /** Delete every row in the AccountTransaction table. */
    public static void deleteAll() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            // Removes mirror and outflow rows alike in a single statement.
            statement.execute("DELETE FROM AccountTransaction");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all transactions", e);
        }
    }

    /**
     * Counts every row, so each transfer with a target adds two: the outflow and its mirror.
     */
    public static int count() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM AccountTransaction")) {
            // COUNT(*) always returns exactly one row, so next() is not checked.
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count transactions", e);
        }
    }

    /**
     * Flags only the row with this id; a transfer's mirror is flagged only if its own id is passed
     * too.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE AccountTransaction SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark transaction as sample data", e);
        }
    }

    public static int countSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT COUNT(*) FROM AccountTransaction WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample transactions", e);
        }
    }

    public static void deleteAllSample() {
        try (Connection connection = Database.getConnection();
             Statement statement = connection.createStatement()) {
            // A flagged row whose unflagged partner survives leaves that partner with a null link,
            // through ON DELETE SET NULL.
            statement.execute("DELETE FROM AccountTransaction WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample transactions", e);
        }
    }

    /**
     * Inserts one row and returns its generated ID. date and type must be non-null, since
     * Date.valueOf and name() are called on them. The amount goes to a DECIMAL(15,2) column, so
     * the database keeps two decimal places.
     */
    private static int insertRow(Connection connection, int accountId, TransactionType type,
                                  Integer categoryId, Integer transferAccountId, Integer payeeId,
                                  LocalDate date, double amount, boolean reconciled,
                                  Integer recurringId, boolean transferIn, String notes) throws SQLException {
        String sql = "INSERT INTO AccountTransaction (ACCOUNT_ID, TYPE, CATEGORY_ID, " +
                "TRANSFER_ACCOUNT_ID, PAYEE_ID, TRANSACTION_DATE, AMOUNT, RECONCILED, RECURRING_ID, " +
                "TRANSFER_IN, NOTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setInt(1, accountId);
            // The enum's name is stored as text, and mapRow turns it back with
            // TransactionType.valueOf, so renaming a constant breaks reading old rows.
            statement.setString(2, type.name());
            setNullableInt(statement, 3, categoryId);
            setNullableInt(statement, 4, transferAccountId);
            setNullableInt(statement, 5, payeeId);
            statement.setDate(6, Date.valueOf(date));
            statement.setDouble(7, amount);
            statement.setBoolean(8, reconciled);
            setNullableInt(statement, 9, recurringId);
            statement.setBoolean(10, transferIn);
            statement.setString(11, notes);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // One row was inserted, so exactly one generated key is expected and next() is not
                // checked.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Rewrites every editable column of one row, including LINKED_TRANSACTION_ID, so a null
     * linkedTransactionId clears the link.
     */
    private static void updateRow(Connection connection, int id, TransactionType type,
                                   Integer categoryId, Integer transferAccountId, Integer payeeId,
                                   LocalDate date, double amount, boolean reconciled,
                                   Integer linkedTransactionId, String notes) throws SQLException {
        String sql = "UPDATE AccountTransaction SET TYPE = ?, CATEGORY_ID = ?, TRANSFER_ACCOUNT_ID = ?, " +
                "PAYEE_ID = ?, TRANSACTION_DATE = ?, AMOUNT = ?, RECONCILED = ?, " +
                "LINKED_TRANSACTION_ID = ?, NOTES = ? WHERE ID = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, type.name());
            setNullableInt(statement, 2, categoryId);
            setNullableInt(statement, 3, transferAccountId);
            setNullableInt(statement, 4, payeeId);
            statement.setDate(5, Date.valueOf(date));
            statement.setDouble(6, amount);
            statement.setBoolean(7, reconciled);
            setNullableInt(statement, 8, linkedTransactionId);
            statement.setString(9, notes);
            statement.setInt(10, id);
            statement.executeUpdate();
        }
    }

    /**
     * Only date, amount and payee are copied to the mirror; its account, reconciled flag, notes
     * and category stay as they were.
     */
    private static void updateMirrorAmountDatePayee(Connection connection, int mirrorId,
                                                     LocalDate date, double amount,
                                                     Integer payeeId) throws SQLException {
        String sql = "UPDATE AccountTransaction SET TRANSACTION_DATE = ?, AMOUNT = ?, " +
                "PAYEE_ID = ? WHERE ID = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setDate(1, Date.valueOf(date));
            statement.setDouble(2, amount);
            setNullableInt(statement, 3, payeeId);
            statement.setInt(4, mirrorId);
            statement.executeUpdate();
        }
    }

    /**
     * Shared by create and update to write one direction of a transfer link; a null linkedId
     * writes SQL NULL.
     */
    private static void setLinkedTransactionId(Connection connection, int id, Integer linkedId) throws SQLException {
        String sql = "UPDATE AccountTransaction SET LINKED_TRANSACTION_ID = ? WHERE ID = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setNullableInt(statement, 1, linkedId);
            statement.setInt(2, id);
            statement.executeUpdate();
        }
    }

    private static void deleteRow(Connection connection, int id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM AccountTransaction WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        }
    }

    /**
     * setInt takes a primitive int, so passing a null Integer would fail on unboxing; null is sent
     * as an SQL INTEGER NULL instead.
     */
    private static void setNullableInt(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked right after each getInt to tell a
     * real 0 from a missing value. The TYPE text must match a TransactionType constant, or valueOf
     * throws IllegalArgumentException.
     */
    private static AccountTransaction mapRow(ResultSet resultSet) throws SQLException {
        int categoryId = resultSet.getInt("CATEGORY_ID");
        Integer category = resultSet.wasNull() ? null : categoryId;
        int transferAccountId = resultSet.getInt("TRANSFER_ACCOUNT_ID");
        Integer transferAccount = resultSet.wasNull() ? null : transferAccountId;
        int payeeId = resultSet.getInt("PAYEE_ID");
        Integer payee = resultSet.wasNull() ? null : payeeId;
        int recurringId = resultSet.getInt("RECURRING_ID");
        Integer recurring = resultSet.wasNull() ? null : recurringId;
        int linkedId = resultSet.getInt("LINKED_TRANSACTION_ID");
        Integer linked = resultSet.wasNull() ? null : linkedId;
        // TRANSACTION_DATE is NOT NULL in the schema, so toLocalDate is called without a null
        // check.
        return new AccountTransaction(resultSet.getInt("ID"), resultSet.getInt("ACCOUNT_ID"),
                TransactionType.valueOf(resultSet.getString("TYPE")), category, transferAccount, payee,
                resultSet.getDate("TRANSACTION_DATE").toLocalDate(), resultSet.getDouble("AMOUNT"),
                resultSet.getBoolean("RECONCILED"), recurring, resultSet.getBoolean("TRANSFER_IN"),
                linked, resultSet.getString("NOTES"));
    }
}
