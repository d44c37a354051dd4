/*
 * Checks the feedback view's three mail actions. A bug report needs both a summary and a
 * description, and feedback needs text that is not blank; otherwise a warning shows and nothing is
 * handed on. Filled fields are sent as a mailto URI with a percent-encoded subject and body. The
 * number of URIs already handed over is taken first, so each check reads only what this test
 * handed on.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class FeedbackControllerTest {

    @Test
    void emptyFieldsWarnAndSendNothingWhileFilledOnesReachTheMailClient() {
        FeedbackController controller = FxSupport.<FeedbackController>load("/Fxml/Views/Feedback.fxml").controller();
        TextField summary = FxSupport.get(controller, "bugSummaryField");
        TextArea description = FxSupport.get(controller, "bugDescriptionArea");
        TextArea feedback = FxSupport.get(controller, "feedbackArea");
        int known = FxSupport.handedUris().size();

        FxSupport.run(() -> summary.setText("Crash"));
        FxSupport.callLater(controller, "handleSendBugReport");
        assertEquals("Missing information\nEnter both a summary and a description before sending.",
                FxSupport.answer(ButtonType.OK));
        // Three spaces count as empty, just like no text.
        FxSupport.run(() -> feedback.setText("   "));
        FxSupport.callLater(controller, "handleSendFeedback");
        assertEquals("Missing information\nEnter your feedback before sending.", FxSupport.answer(ButtonType.OK));

        // Every character here needs escaping in a URI: % becomes %25, + becomes %2B, a quote
        // becomes %22, & becomes %26, the newline %0A and each space %20 rather than +.
        FxSupport.run(() -> description.setText("Saving a 100% + \"odd\" amount & closing\nfails"));
        FxSupport.call(controller, "handleSendBugReport");
        assertEquals(List.of("mailto:support@vendor.example?subject=Bug%20Report%3A%20Crash"
                        + "&body=Saving%20a%20100%25%20%2B%20%22odd%22%20amount%20%26%20closing%0Afails"),
                FxSupport.awaitHandedUris(known));
        // After a successful send both bug fields are cleared.
        assertEquals("", FxSupport.onFx(() -> summary.getText() + description.getText()));

        FxSupport.run(() -> feedback.setText("Nice"));
        FxSupport.call(controller, "handleSendFeedback");
        assertEquals(List.of("mailto:support@vendor.example?subject=Pocketfuzz%20Feedback&body=Nice"),
                FxSupport.awaitHandedUris(known + 1));
        // Contact Us hands over the bare address with no subject or body.
        FxSupport.call(controller, "handleContactUs");
        assertEquals(List.of("mailto:support@vendor.example"), FxSupport.awaitHandedUris(known + 2));
    }
}
