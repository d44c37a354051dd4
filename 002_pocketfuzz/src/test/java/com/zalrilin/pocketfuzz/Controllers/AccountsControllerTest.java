/*
 * Exercises the accounts screen against a fresh database: the first test adds, renames and deletes
 * an account through the controller's handlers, and the second checks that a blank name and a
 * third account on the Free plan are both refused without writing a row.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountType;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;

import java.time.LocalDate;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class AccountsControllerTest {

    @Test
    void addsEditsAndDeletesAnAccount() {
        FxSupport.freshDatabase("accounts-job");
        AccountsController controller = FxSupport.<AccountsController>load("/Fxml/Views/Accounts.fxml").controller();
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> {
            get(controller, "nameField", TextField.class).setText(" Checking ");
            ComboBox<AccountType> types = FxSupport.get(controller, "accountTypeComboBox");
            // The second type is chosen; the check below compares the saved type id with the id at
            // the same index from AccountTypeDAO.
            types.setValue(types.getItems().get(1));
            get(controller, "openingBalanceField", TextField.class).setText("-12.5");
        });
        FxSupport.call(controller, "handleSave");
        // The database starts with no accounts, so the only row is at index 0; its name comes back
        // trimmed and the negative opening balance is kept.
        Account saved = AccountDAO.findAll().get(0);
        assertEquals("Checking", saved.getName());
        assertEquals(-12.5, saved.getOpeningBalance());
        // No opening date was entered, so the saved date is today's.
        assertEquals(LocalDate.now(), saved.getOpeningDate());
        assertEquals(AccountTypeDAO.findAll().get(1).getId(), saved.getAccountTypeId());

        FxSupport.call(controller, "handleEdit");
        FxSupport.run(() -> get(controller, "nameField", TextField.class).setText("Main"));
        FxSupport.call(controller, "handleSave");
        assertEquals("Main", AccountDAO.findAll().get(0).getName());

        // The list selection is set before deleting so handleDelete acts on the one remaining
        // account.
        FxSupport.run(() -> get(controller, "accountListView", ListView.class).getSelectionModel().select(0));
        FxSupport.call(controller, "handleDelete");
        assertEquals(0, AccountDAO.count());
    }

    @Test
    void emptyNameAndThirdAccountOnFreePlanAreRefused() {
        FxSupport.freshDatabase("accounts-rules");
        AccountsController controller = FxSupport.<AccountsController>load("/Fxml/Views/Accounts.fxml").controller();
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> {
            ComboBox<AccountType> types = FxSupport.get(controller, "accountTypeComboBox");
            types.setValue(types.getItems().get(0));
            get(controller, "openingBalanceField", TextField.class).setText("1");
        });
        // Type and balance are filled but the name is left empty, so the save is refused and
        // nothing is written.
        FxSupport.callLater(controller, "handleSave");
        assertEquals("Cannot save account\nPlease fill in: Name", FxSupport.answer(ButtonType.OK));
        assertEquals(0, AccountDAO.count());

        int typeId = AccountTypeDAO.findAll().get(0).getId();
        // Two accounts are created directly through AccountDAO, bringing the count to the limit of
        // 2 named in the message below.
        AccountDAO.create("A", typeId, 0, LocalDate.now(), null);
        AccountDAO.create("B", typeId, 0, LocalDate.now(), null);
        FxSupport.run(() -> get(controller, "nameField", TextField.class).setText("C"));
        FxSupport.callLater(controller, "handleSave");
        String message = FxSupport.answer(ButtonType.OK);
        // startsWith is used because the message goes on past this sentence; the count staying at
        // 2 shows the third account was not saved.
        assertTrue(message.startsWith("Free plan limit reached\nYou've reached the Free plan limit of 2 accounts."), message);
        assertEquals(2, AccountDAO.count());
    }

    private static <T> T get(Object controller, String name, Class<T> type) {
        return type.cast(FxSupport.get(controller, name));
    }
}
