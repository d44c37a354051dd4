/*
 * Exercises the Recurring view against a fresh database whose selected account is set in the Model
 * before the view loads. The first test adds a monthly expense entry and edits its amount. It then
 * generates its occurrences twice, to show the second run adds nothing, reconciles one occurrence
 * and deletes the entry, checking each dialog's text. The second test checks that editing keeps a
 * payee the chosen category doesn't list. The controls are filled on the FX thread, and the
 * handlers are called by reflection.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.get;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.Recurring;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringFrequency;
import com.zalrilin.pocketfuzz.Models.TransactionType;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class RecurringControllerTest {

    @Test
    void addEditGenerateOnceAndDelete() {
        FxSupport.freshDatabase("recurring");
        // The last day of a month, chosen so the generated dates show how month stepping clamps
        // short months.
        LocalDate start = LocalDate.of(2026, 1, 31);
        Account account = onFx(() -> {
            Account created = AccountDAO.create("Checking", AccountTypeDAO.findAll().get(0).getId(), 0.0, start, null);
            // The id of the category named Expense, which becomes the parent of the Rent category
            // created next.
            int expense = CategoryDAO.findAll().stream().filter(c -> c.getName().equals("Expense")).findFirst().orElseThrow().getId();
            CategoryDAO.create("Rent", expense, null);
            // Set before the view is loaded, so the controller finds the account when it
            // initialises.
            Model.getInstance().setSelectedAccount(created);
            return created;
        });
        RecurringController controller = FxSupport.<RecurringController>load("/Fxml/Views/Recurring.fxml").controller();

        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> {
            FxSupport.<ComboBox<TransactionType>>get(controller, "typeComboBox").setValue(TransactionType.EXPENSE);
            ComboBox<Category> categories = get(controller, "categoryComboBox");
            // Takes whichever category the combo box lists first, not a category looked up by
            // name.
            categories.setValue(categories.getItems().get(0));
            FxSupport.<TextField>get(controller, "amountField").setText("40");
            FxSupport.<ComboBox<RecurringFrequency>>get(controller, "frequencyComboBox").setValue(RecurringFrequency.MONTHLY);
            FxSupport.<DatePicker>get(controller, "startDatePicker").setValue(start);
            FxSupport.<TextField>get(controller, "numberOfTransactionsField").setText("3");
        });
        FxSupport.call(controller, "handleSave");
        FxSupport.call(controller, "handleEdit");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "amountField").setText("45"));
        // One entry with amount 45 remains after this save; the count of 0 after a single delete
        // later confirms the edit updated the entry instead of adding one.
        FxSupport.call(controller, "handleSave");
        Recurring saved = onFx(() -> RecurringDAO.findAll().get(0));
        assertEquals(45.0, saved.getAmount());
        assertEquals(RecurringFrequency.MONTHLY, saved.getFrequency());

        FxSupport.callLater(controller, "handleGenerate");
        // Three occurrences, matching the number entered into numberOfTransactionsField.
        assertEquals("Generate Transactions\nGenerated 3 new transaction(s).", FxSupport.answer(ButtonType.OK));
        // A second run finds every occurrence already present and generates none.
        FxSupport.callLater(controller, "handleGenerate");
        assertEquals("Generate Transactions\nNo new transactions to generate — all occurrences already exist.",
                FxSupport.answer(ButtonType.OK));
        List<AccountTransaction> posted = onFx(() -> AccountTransactionDAO.findByAccount(account.getId()));
        // Each date steps a month from the previous one: 31 Jan plus a month clamps to 28 Feb, and
        // 28 Feb plus a month gives 28 Mar, not 31 Mar.
        assertEquals(List.of(start, LocalDate.of(2026, 2, 28), LocalDate.of(2026, 3, 28)),
                posted.stream().map(AccountTransaction::getDate).toList());
        // Expense occurrences carry the edited amount of 45 with a negative sign.
        assertEquals(List.of(-45.0, -45.0, -45.0), posted.stream().map(AccountTransaction::getSignedAmount).toList());

        // Deleting keeps the reconciled occurrence and removes the others.
        FxSupport.run(() -> AccountTransactionDAO.setReconciled(posted.get(0).getId(), true));
        FxSupport.callLater(controller, "handleDelete");
        // Of the three occurrences, the reconciled first one is counted as kept and the other two
        // as removed.
        assertEquals("Delete Recurring Entry\nDelete this recurring entry?\n\n2 generated transaction(s) will also be removed."
                + "\n1 reconciled transaction(s) will be kept.", FxSupport.answer(ButtonType.OK));
        assertEquals(0, onFx(RecurringDAO::count));
        // Only the reconciled occurrence remains on the account.
        assertEquals(1, onFx(() -> AccountTransactionDAO.findByAccount(account.getId()).size()));
    }

    @Test
    void editKeepsAPayeeTheCategoryDoesNotList() {
        FxSupport.freshDatabase("recurring-payee");
        Payee landlord = onFx(() -> {
            Account created = AccountDAO.create("Checking", AccountTypeDAO.findAll().get(0).getId(), 0.0, LocalDate.now(), null);
            int expense = CategoryDAO.findAll().stream().filter(c -> c.getName().equals("Expense")).findFirst().orElseThrow().getId();
            Category rent = CategoryDAO.create("Rent", expense, null);
            Payee payee = PayeeDAO.create("Landlord");
            // The entry links the Landlord payee to the Rent category directly through the DAO,
            // outside what the form would offer for that category.
            RecurringDAO.create(created.getId(), TransactionType.EXPENSE, rent.getId(), null, payee.getId(), 40.0,
                    RecurringFrequency.MONTHLY, LocalDate.now(), null, 3, null);
            Model.getInstance().setSelectedAccount(created);
            return payee;
        });
        RecurringController controller = FxSupport.<RecurringController>load("/Fxml/Views/Recurring.fxml").controller();

        // A row has to be selected before handleEdit, because this test saves nothing through the
        // form first.
        FxSupport.run(() -> FxSupport.<TableView<?>>get(controller, "recurringTable").getSelectionModel().select(0));
        FxSupport.call(controller, "handleEdit");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "amountField").setText("45"));
        FxSupport.call(controller, "handleSave");
        Recurring saved = onFx(() -> RecurringDAO.findAll().get(0));
        assertEquals(45.0, saved.getAmount());
        // The payee id survives the save even though the category's list doesn't include that
        // payee.
        assertEquals(landlord.getId(), saved.getPayeeId());
    }
}
