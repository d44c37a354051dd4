/*
 * Persists Recurring templates in the Recurring table and turns them into concrete transactions.
 * Each method opens and closes its own connection and wraps SQLException in IllegalStateException.
 * Enums are stored by name() and read back with valueOf. Nullable integer and date columns pass
 * through setNullableInt and setNullableDate on the way in and through the wasNull checks in
 * mapRow on the way out. generateTransactions takes the dates a Recurring computes, skips those
 * already present among the transactions linked to its ID, and creates the rest through
 * AccountTransactionDAO until LicenseManager reports the transaction limit.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.Database;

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

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class RecurringDAO {

    private RecurringDAO() {}

    /**
     * The Account and Category tables are created first because the foreign keys below reference
     * them. The Payee table is not created here, so PayeeDAO.initSchema must already have run
     * before a fresh Recurring table is created.
     */
    public static void initSchema() {
        AccountDAO.initSchema();
        CategoryDAO.initSchema();
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement()) {
            // AMOUNT keeps two decimal places while the Java side uses double. FREQUENCY holds
            // enum names, so VARCHAR(10) must fit the longest RecurringFrequency name, QUARTERLY
            // at nine letters. The foreign keys also block deleting any account, category or payee
            // that an entry still references.
            statement.execute("CREATE TABLE IF NOT EXISTS Recurring ("
                    + "ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "ACCOUNT_ID INT NOT NULL, "
                    + "TYPE VARCHAR(10) NOT NULL, "
                    + "CATEGORY_ID INT, "
                    + "TRANSFER_ACCOUNT_ID INT, "
                    + "PAYEE_ID INT, "
                    + "AMOUNT DECIMAL(15,2) NOT NULL, "
                    + "FREQUENCY VARCHAR(10) NOT NULL, "
                    + "START_DATE DATE NOT NULL, "
                    + "END_DATE DATE, "
                    + "NUM_TRANSACTIONS INT, "
                    + "NOTES CLOB, "
                    + "FOREIGN KEY (ACCOUNT_ID) REFERENCES Account(ID), "
                    + "FOREIGN KEY (CATEGORY_ID) REFERENCES Category(ID), "
                    + "FOREIGN KEY (TRANSFER_ACCOUNT_ID) REFERENCES Account(ID), "
                    + "FOREIGN KEY (PAYEE_ID) REFERENCES Payee(ID)"
                    + ")");
            // On a table that exists without NOTES or IS_SAMPLE, these ALTERs add the columns;
            // otherwise they change nothing, and IS_SAMPLE starts FALSE.
            statement.execute("ALTER TABLE Recurring ADD COLUMN IF NOT EXISTS NOTES CLOB");
            statement.execute("ALTER TABLE Recurring ADD COLUMN IF NOT EXISTS IS_SAMPLE BOOLEAN DEFAULT FALSE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize Recurring schema", e);
        }
    }

    public static ObservableList<Recurring> findAll() {
        ObservableList<Recurring> results = FXCollections.observableArrayList();
        // Sorted by START_DATE with ID as tie-breaker, so entries starting on the same day keep a
        // stable order.
        String sql = "SELECT ID, ACCOUNT_ID, TYPE, CATEGORY_ID, TRANSFER_ACCOUNT_ID, PAYEE_ID, "
                + "AMOUNT, FREQUENCY, START_DATE, END_DATE, NUM_TRANSACTIONS, NOTES FROM Recurring ORDER BY START_DATE, ID";
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                results.add(mapRow(resultSet));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load recurring entries", e);
        }
        return results;
    }

    /**
     * Parameters follow the column order. type, frequency and startDate must be non-null because
     * name() and Date.valueOf are called on them; the Integer parameters and endDate may be null
     * and are written as SQL NULL. The returned object carries the generated ID and the given
     * values, not a re-read row.
     */
    public static Recurring create(int accountId, TransactionType type, Integer categoryId,
                                   Integer transferAccountId, Integer payeeId, double amount,
                                   RecurringFrequency frequency, LocalDate startDate, LocalDate endDate,
                                   Integer numberOfTransactions, String notes) {
        String sql = "INSERT INTO Recurring (ACCOUNT_ID, TYPE, CATEGORY_ID, TRANSFER_ACCOUNT_ID, PAYEE_ID, "
                + "AMOUNT, FREQUENCY, START_DATE, END_DATE, NUM_TRANSACTIONS, NOTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setInt(1, accountId);
            // The column stores name() rather than toString(), so display labels can change
            // freely, but renaming a constant makes mapRow's valueOf fail on existing rows.
            statement.setString(2, type.name());
            setNullableInt(statement, 3, categoryId);
            setNullableInt(statement, 4, transferAccountId);
            setNullableInt(statement, 5, payeeId);
            statement.setDouble(6, amount);
            statement.setString(7, frequency.name());
            statement.setDate(8, Date.valueOf(startDate));
            setNullableDate(statement, 9, endDate);
            setNullableInt(statement, 10, numberOfTransactions);
            statement.setString(11, notes);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return new Recurring(keys.getInt(1), accountId, type, categoryId, transferAccountId, payeeId,
                        amount, frequency, startDate, endDate, numberOfTransactions, notes);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create recurring entry", e);
        }
    }

    /**
     * Overwrites every column of the row with this ID from the object's current values. IS_SAMPLE
     * is left untouched, and a missing row means nothing changes.
     */
    public static void update(Recurring recurring) {
        String sql = "UPDATE Recurring SET ACCOUNT_ID = ?, TYPE = ?, CATEGORY_ID = ?, "
                + "TRANSFER_ACCOUNT_ID = ?, PAYEE_ID = ?, AMOUNT = ?, FREQUENCY = ?, "
                + "START_DATE = ?, END_DATE = ?, NUM_TRANSACTIONS = ?, NOTES = ? WHERE ID = ?";
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurring.getAccountId());
            statement.setString(2, recurring.getType().name());
            setNullableInt(statement, 3, recurring.getCategoryId());
            setNullableInt(statement, 4, recurring.getTransferAccountId());
            setNullableInt(statement, 5, recurring.getPayeeId());
            statement.setDouble(6, recurring.getAmount());
            statement.setString(7, recurring.getFrequency().name());
            statement.setDate(8, Date.valueOf(recurring.getStartDate()));
            setNullableDate(statement, 9, recurring.getEndDate());
            setNullableInt(statement, 10, recurring.getNumberOfTransactions());
            statement.setString(11, recurring.getNotes());
            // The ID is bound last because its placeholder sits in the WHERE clause, after the
            // eleven SET columns.
            statement.setInt(12, recurring.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update recurring entry", e);
        }
    }

    public static void delete(Recurring recurring) {
        String sql = "DELETE FROM Recurring WHERE ID = ?";
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, recurring.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete recurring entry", e);
        }
    }

    public static void deleteAll() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM Recurring");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete all recurring entries", e);
        }
    }

    public static int count() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Recurring")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count recurring entries", e);
        }
    }

    /**
     * Flags one entry by ID for countSample and deleteAllSample; an unknown ID updates nothing.
     */
    public static void markSample(int id) {
        try (Connection connection = Database.getConnection();
                PreparedStatement statement = connection.prepareStatement("UPDATE Recurring SET IS_SAMPLE = TRUE WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark recurring entry as sample data", e);
        }
    }

    public static int countSample() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM Recurring WHERE IS_SAMPLE = TRUE")) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sample recurring entries", e);
        }
    }

    public static void deleteAllSample() {
        try (Connection connection = Database.getConnection();
                Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM Recurring WHERE IS_SAMPLE = TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sample recurring entries", e);
        }
    }

    /**
     * Returns how many transactions this call created, not the total. Existing transactions are
     * matched by date only, so running it again on an unchanged entry creates only dates that are
     * still missing, and edits to amount or category leave already generated dates alone. Example:
     * five occurrence dates, two of which already have transactions, create three unless the limit
     * is hit first.
     */
    public static int generateTransactions(Recurring recurring) {
        List<LocalDate> occurrences = recurring.computeOccurrenceDates();
        // A set of dates makes each occurrence check a single lookup; LocalDate equality compares
        // the calendar day.
        Set<LocalDate> alreadyGenerated = new HashSet<>();
        for (AccountTransaction transaction : AccountTransactionDAO.findByRecurringId(recurring.getId())) {
            alreadyGenerated.add(transaction.getDate());
        }
        int created = 0;
        for (LocalDate date : occurrences) {
            if (alreadyGenerated.contains(date)) {
                continue;
            }
            // The limit is checked before every insert with a fresh count, so transactions created
            // earlier in this loop count toward it. Once the limit is reached the loop stops, and
            // the remaining dates stay ungenerated until a later call.
            if (LicenseManager.getInstance().hasReachedLimit(LicenseManager.LimitedEntity.TRANSACTIONS, AccountTransactionDAO.count())) {
                break;
            }
            AccountTransactionDAO.create(
                    recurring.getAccountId(),
                    recurring.getType(),
                    recurring.getCategoryId(),
                    recurring.getTransferAccountId(),
                    recurring.getPayeeId(),
                    date,
                    recurring.getAmount(),
                    false,
                    recurring.getId(),
                    null
            );
            created++;
        }
        return created;
    }

    /**
     * A null Integer is written as SQL NULL of type INTEGER; passing it to setInt would throw when
     * it is unboxed.
     */
    private static void setNullableInt(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    /**
     * A null date is written as SQL NULL of type DATE, because Date.valueOf would throw on null.
     */
    private static void setNullableDate(PreparedStatement statement, int index, LocalDate value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.DATE);
        } else {
            statement.setDate(index, Date.valueOf(value));
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so each nullable integer read is followed at once by wasNull,
     * which reports only on the most recent read; putting another read between them would test the
     * wrong column. getDate returns null directly for END_DATE. START_DATE is NOT NULL, so
     * toLocalDate is called on it without a check.
     */
    private static Recurring mapRow(ResultSet resultSet) throws SQLException {
        int categoryId = resultSet.getInt("CATEGORY_ID");
        Integer category = resultSet.wasNull() ? null : categoryId;
        int transferAccountId = resultSet.getInt("TRANSFER_ACCOUNT_ID");
        Integer transferAccount = resultSet.wasNull() ? null : transferAccountId;
        int payeeId = resultSet.getInt("PAYEE_ID");
        Integer payee = resultSet.wasNull() ? null : payeeId;
        Date endDate = resultSet.getDate("END_DATE");
        int numTransactions = resultSet.getInt("NUM_TRANSACTIONS");
        Integer numberOfTransactions = resultSet.wasNull() ? null : numTransactions;
        return new Recurring(
                resultSet.getInt("ID"),
                resultSet.getInt("ACCOUNT_ID"),
                TransactionType.valueOf(resultSet.getString("TYPE")),
                category,
                transferAccount,
                payee,
                resultSet.getDouble("AMOUNT"),
                RecurringFrequency.valueOf(resultSet.getString("FREQUENCY")),
                resultSet.getDate("START_DATE").toLocalDate(),
                endDate == null ? null : endDate.toLocalDate(),
                numberOfTransactions,
                resultSet.getString("NOTES")
        );
    }
}
