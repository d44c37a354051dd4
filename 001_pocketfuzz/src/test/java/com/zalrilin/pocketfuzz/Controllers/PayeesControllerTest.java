/*
 * Checks that adding a payee through the form stores its type and contact details, with spaces
 * trimmed from the email.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class PayeesControllerTest {

    @Test
    void savesCustomerWithContactDetails() {
        FxSupport.freshDatabase("payees");
        PayeesController controller = FxSupport.<PayeesController>load("/Fxml/Views/Payees.fxml").controller();

        // handleAdd runs before the fields are filled, the same way a user presses Add and then
        // types.
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> {
            FxSupport.<TextField>get(controller, "nameField").setText("Acme Corp");
            FxSupport.<ComboBox<PayeeType>>get(controller, "typeComboBox").setValue(PayeeType.CUSTOMER);
            // The leading and trailing spaces here must be gone from the stored email, as the
            // assertion below expects.
            FxSupport.<TextField>get(controller, "emailField").setText(" billing@acme.test ");
            FxSupport.<TextField>get(controller, "phoneField").setText("555-0100");
            FxSupport.<TextArea>get(controller, "addressField").setText("1 Main St\nSpringfield");
        });
        FxSupport.call(controller, "handleSave");

        // The saved row is found by name, so the name must be unique in the fresh database created
        // above.
        Payee saved = FxSupport.onFx(() -> PayeeDAO.findByName("Acme Corp"));
        assertEquals(List.of(PayeeType.CUSTOMER, "billing@acme.test", "555-0100", "1 Main St\nSpringfield"),
                List.of(saved.getType(), saved.getEmailAddress(), saved.getPhone(), saved.getAddress()));
    }
}
