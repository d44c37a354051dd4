/*
 * Drives the real Payees view through its private handlers, calling them by reflection, and checks
 * the stored rows through PayeeDAO. One test runs add, edit and delete in sequence. The other
 * checks that a blank name and an eleventh payee on the Free plan are refused. Handlers that open
 * a modal dialog are started with callLater, and FxSupport.answer then reads the dialog's header
 * and content and presses OK.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class PayeesControllerTest {

    @Test
    void addsEditsAndDeletesAPayee() {
        FxSupport.freshDatabase("payees-job");
        PayeesController controller = FxSupport.<PayeesController>load("/Fxml/Views/Payees.fxml").controller();
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> {
            // The surrounding spaces show that saving trims both the name and the notes.
            FxSupport.<TextField>get(controller, "nameField").setText(" Grocer ");
            FxSupport.<TextArea>get(controller, "notesField").setText(" weekly ");
        });
        FxSupport.call(controller, "handleSave");
        Payee saved = PayeeDAO.findAll().get(0);
        assertEquals("Grocer", saved.getName());
        assertEquals("weekly", saved.getNotes());

        // handleEdit is called without a new selection, so it works on whatever row the view still
        // has selected after the save.
        FxSupport.call(controller, "handleEdit");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "nameField").setText("Market"));
        FxSupport.call(controller, "handleSave");
        assertEquals("Market", PayeeDAO.findAll().get(0).getName());

        FxSupport.run(() -> FxSupport.<ListView<Payee>>get(controller, "payeeListView").getSelectionModel().select(0));
        FxSupport.call(controller, "handleDelete");
        assertEquals(0, PayeeDAO.count());
    }

    @Test
    void emptyNameAndEleventhPayeeOnFreePlanAreRefused() {
        FxSupport.freshDatabase("payees-rules");
        PayeesController controller = FxSupport.<PayeesController>load("/Fxml/Views/Payees.fxml").controller();
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "nameField").setText("   "));
        // callLater rather than call: the handler blocks in the dialog's showAndWait, so waiting
        // for it would stall until onFx's 30-second timeout.
        FxSupport.callLater(controller, "handleSave");
        assertEquals("Cannot save payee\nPlease enter a name.", FxSupport.answer(ButtonType.OK));
        assertEquals(0, PayeeDAO.count());

        // Ten rows are added straight through the DAO to reach the limit. No second handleAdd is
        // called, so the test relies on the refused save leaving the add form open.
        for (int i = 0; i < 10; i++) PayeeDAO.create("Payee " + i);
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "nameField").setText("Eleventh"));
        FxSupport.callLater(controller, "handleSave");
        String message = FxSupport.answer(ButtonType.OK);
        // Only the start is compared, because the message continues after the limit sentence.
        assertTrue(message.startsWith("Free plan limit reached\nYou've reached the Free plan limit of 10 payees."), message);
        assertEquals(10, PayeeDAO.count());
    }
}
