/*
 * Collects a bug report or general feedback and hands it to the system mail app as a mailto URI
 * addressed to the support address. Each send handler checks its required text first, then
 * openMailClient() runs sendMail() off the FX thread. When the mail app opens, the handler's
 * callback clears its form on the FX thread; if it fails, a warning gives the address so the user
 * can write directly.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.util.HelpContent;
import com.zalrilin.pocketfuzz.util.SupportEmail;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class FeedbackController {
    @FXML
    private TextField bugSummaryField;

    @FXML
    private TextArea bugDescriptionArea;

    @FXML
    private TextArea feedbackArea;

    @FXML
    private void handleHelp() {
        HelpContent.show("Feedback");
    }

    @FXML
    private void handleContactUs() {
        // With neither subject nor body the message opens empty, and there is no form to clear.
        openMailClient(null, null, () -> { });
    }

    @FXML
    private void handleSendBugReport() {
        String summary = bugSummaryField.getText();
        String description = bugDescriptionArea.getText();
        if (summary == null || summary.isBlank() || description == null || description.isBlank()) {
            showAlert(Alert.AlertType.WARNING, "Missing information",
                    "Enter both a summary and a description before sending.");
            return;
        }
        // Cleared only once the mail app has opened, so the report stays for the user to email.
        openMailClient("Bug Report: " + summary.trim(), description.trim(), () -> {
            bugSummaryField.clear();
            bugDescriptionArea.clear();
        });
    }

    @FXML
    private void handleSendFeedback() {
        String comments = feedbackArea.getText();
        if (comments == null || comments.isBlank()) {
            showAlert(Alert.AlertType.WARNING, "Missing information",
                    "Enter your feedback before sending.");
            return;
        }
        openMailClient("Pocketfuzz Feedback", comments.trim(), feedbackArea::clear);
    }

    private void openMailClient(String subject, String body, Runnable onOpened) {
        // AWT's Desktop takes the GTK lock that the FX thread holds while it runs a handler, so
        // the mail app is opened from another thread; onOpened or a failure runs back on the FX
        // thread.
        CompletableFuture.runAsync(() -> sendMail(subject, body, onOpened));
    }

    /**
     * Runs on a pool thread; any exception, including a platform without mail support, ends in the
     * warning and leaves the form as it is.
     */
    private void sendMail(String subject, String body, Runnable onOpened) {
        try {
            Desktop.getDesktop().mail(buildMailtoUri(subject, body));
            Platform.runLater(onOpened);
        }catch (Exception e) {
            Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "Couldn't open your mail app",
                    "Email us directly at " + SupportEmail.ADDRESS + "."));
        }
    }

    /**
     * The first parameter added gets '?' and a second gets '&': subject "Hi" with body "a b" gives
     * mailto:ADDRESS?subject=Hi&body=a%20b, where ADDRESS is the support address.
     */
    private URI buildMailtoUri(String subject, String body) {
        StringBuilder uri = new StringBuilder("mailto:").append(SupportEmail.ADDRESS);
        if (subject != null) {
            uri.append('?').append("subject=").append(encode(subject));
            if (body != null) {
                uri.append('&').append("body=").append(encode(body));
            }
        } else if (body != null) {
            uri.append('?').append("body=").append(encode(body));
        }
        return URI.create(uri.toString());
    }

    private String encode(String value) {
        // URLEncoder encodes for forms and turns spaces into '+', which a mailto URI would keep as
        // a literal plus; a real '+' is already %2B, so only spaces change.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Blocks until the user closes the dialog, so it is only called on the FX thread.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
