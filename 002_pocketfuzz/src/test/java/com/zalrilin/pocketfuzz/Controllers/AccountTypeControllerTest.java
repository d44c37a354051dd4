/*
 * Drives the account type screen against a fresh database: an empty name is refused with a dialog,
 * a padded name is saved trimmed with blank notes stored as null, the notes are then edited, and
 * deleting brings the count back to the seeded number.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.AccountType;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class AccountTypeControllerTest {

    @Test
    void addsEditsAndDeletesAnAccountTypeAndRefusesAnEmptyName() {
        FxSupport.freshDatabase("account-types");
        AccountTypeController controller = FxSupport.<AccountTypeController>load("/Fxml/Views/AccountType.fxml").controller();
        // The fresh database already holds seeded types, so counts are compared with this number
        // rather than with zero.
        int seeded = AccountTypeDAO.findAll().size();
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> FxSupport.<TextArea>get(controller, "notesField").setText("  "));
        // callLater leaves handleSave running behind its error dialog so answer can press OK and
        // return the dialog text.
        FxSupport.callLater(controller, "handleSave");
        assertEquals("Cannot save account type\nPlease enter a name.", FxSupport.answer(ButtonType.OK));
        assertEquals(seeded, AccountTypeDAO.findAll().size());

        FxSupport.run(() -> FxSupport.<TextField>get(controller, "nameField").setText(" Brokerage "));
        FxSupport.call(controller, "handleSave");
        AccountType saved = find("Brokerage");
        // The notes field still holds the two spaces typed above, and they are saved as null.
        assertNull(saved.getNotes());

        FxSupport.call(controller, "handleEdit");
        FxSupport.run(() -> FxSupport.<TextArea>get(controller, "notesField").setText("stocks"));
        FxSupport.call(controller, "handleSave");
        assertEquals("stocks", find("Brokerage").getNotes());

        FxSupport.call(controller, "handleDelete");
        assertEquals(seeded, AccountTypeDAO.findAll().size());
        assertFalse(AccountTypeDAO.findAll().stream().anyMatch(type -> type.getName().equals("Brokerage")));
    }

    private static AccountType find(String name) {
        return AccountTypeDAO.findAll().stream().filter(type -> type.getName().equals(name)).findFirst().orElseThrow();
    }
}
