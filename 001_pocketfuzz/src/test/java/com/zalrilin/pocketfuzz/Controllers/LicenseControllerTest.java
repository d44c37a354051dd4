/*
 * Checks that the buy action hands the sales page address to the browser.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseControllerTest {

    @Test
    void buyHandsTheSalesPageToTheBrowser() {
        LicenseController controller = FxSupport.<LicenseController>load("/Fxml/Views/License.fxml").controller();
        // Counting earlier hand-offs first means the wait returns only the URIs handed after
        // handleBuy.
        int known = FxSupport.handedUris().size();
        FxSupport.call(controller, "handleBuy");
        assertEquals(List.of("https://shop.example/purchase"), FxSupport.awaitHandedUris(known));
    }
}
