/*
 * Checks the license view with keys that cannot be valid. Badly shaped keys get one message, and
 * well-shaped keys with a signature that doesn't verify get another. After each attempt the status
 * stays on the free plan, and at the end no key is stored and premium is off. The usage labels
 * show counts against the free limits: 1 payee of 10 and 0 accounts of 2. A second test checks
 * that Buy hands the sales page to the browser.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.get;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.db.AppConfig;

import java.util.Base64;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class LicenseControllerTest {

    @Test
    void everyMadeUpKeyIsRefusedWithItsMessageAndThePlanStaysFree() {
        FxSupport.freshDatabase("license");
        onFx(() -> PayeeDAO.create("Grocer"));
        LicenseController controller = FxSupport.<LicenseController>load("/Fxml/Views/License.fxml").controller();
        assertEquals("Payees: 1 / 10", text(controller, "payeesUsageLabel"));

        // Both parts are validly encoded, so these keys get past parsing and are refused only at
        // the signature check.
        String payload = b64("someone@example.com|YEARLY|x|99999");
        String signature = b64("not a signature of the vendor");
        String malformed = "This doesn't look like a PocketFuzz license key.";
        String badSignature = "This key doesn't match a valid PocketFuzz signature.";
        // Each pair is a key and the message it must bring; the last two keys differ only in their
        // prefix, and both reach the signature check.
        for (String[] keyAndMessage : List.of(
                new String[]{"not-a-key", malformed},
                new String[]{"pf1:***:***", malformed},
                new String[]{"pf1:" + payload + ":" + signature, badSignature},
                new String[]{"pf2:" + payload + ":" + signature, badSignature})) {
            FxSupport.run(() -> FxSupport.<TextField>get(controller, "licenseKeyField").setText(keyAndMessage[0]));
            FxSupport.callLater(controller, "handleActivate");
            assertEquals("Invalid license key\n" + keyAndMessage[1], FxSupport.answer(ButtonType.OK));
            // The status is read after every attempt, so no refused key may leave a premium status
            // behind.
            assertEquals("Free plan", text(controller, "statusLabel"));
        }
        assertFalse(LicenseManager.getInstance().isPremium());
        assertNull(AppConfig.getLicenseKey());
        // Zero accounts against a limit of 2 shows the free limits still apply after all four
        // attempts.
        assertEquals("Accounts: 0 / 2", text(controller, "accountsUsageLabel"));
    }

    @Test
    void buyHandsTheSalesPageToTheBrowser() {
        LicenseController controller = FxSupport.<LicenseController>load("/Fxml/Views/License.fxml").controller();
        // Only URIs handed over after this count are checked.
        int known = FxSupport.handedUris().size();
        FxSupport.call(controller, "handleBuy");
        assertEquals(List.of("https://vendor.example/purchase"), FxSupport.awaitHandedUris(known));
    }

    private static String b64(String text) {
        // URL-safe alphabet with no padding, encoding the bytes the text gives in the platform's
        // default charset.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes());
    }

    private static String text(Object controller, String label) {
        return onFx(() -> FxSupport.<Label>get(controller, label).getText());
    }
}
