/*
 * Builds the help page by adding one collapsible pane per entry in HelpContent.TOPICS, titled with
 * the key and showing its text wrapped in a label; panes appear in the map's iteration order.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

public class HelpController implements Initializable {
    @FXML
    private Accordion helpAccordion;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        for (Map.Entry<String, String> topic : HelpContent.TOPICS.entrySet()) {
            Label body = new Label(topic.getValue());
            body.getStyleClass().add("help_body");
            body.setWrapText(true);
            helpAccordion.getPanes().add(new TitledPane(topic.getKey(), body));
        }
    }
}
