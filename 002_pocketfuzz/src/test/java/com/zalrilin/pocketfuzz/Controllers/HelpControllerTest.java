/*
 * Reads every pane of the help accordion, its title and its label text, and expects them to equal
 * HelpContent.TOPICS.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.Test;

class HelpControllerTest {

    @Test
    void listsEveryTopicWithItsText() {
        HelpController controller = FxSupport.<HelpController>load("/Fxml/Views/Help.fxml").controller();
        Map<String, String> shown = FxSupport.onFx(() -> {
            // Map equality ignores order, so a reordered accordion still passes, but a missing,
            // extra or changed topic fails.
            Map<String, String> panes = new LinkedHashMap<>();
            for (TitledPane pane : FxSupport.<Accordion>get(controller, "helpAccordion").getPanes()) {
                panes.put(pane.getText(), ((Label) pane.getContent()).getText());
            }
            return panes;
        });
        assertEquals(HelpContent.TOPICS, shown);
    }
}
