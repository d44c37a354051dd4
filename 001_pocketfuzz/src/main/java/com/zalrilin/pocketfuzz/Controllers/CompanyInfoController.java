/*
 * Loads the company's stored details into five form fields and writes them back through
 * BusinessSettings when Save is pressed. refresh() runs at initialisation and each time the page
 * root gains a parent, overwriting the fields, so edits that were not saved are replaced by the
 * stored values on return to the page.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.BusinessSettings;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Form for the business's own details: name, address, e-mail, phone
 * and payment terms. Opening the page only reads the stored values;
 * saving is explicit, via the Save button.
 */
public class CompanyInfoController implements Initializable {

    @FXML private VBox root;
    @FXML private TextField nameField;
    @FXML private TextArea addressField;
    @FXML private TextField emailField;
    @FXML private TextField phoneField;
    @FXML private TextField paymentTermsField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Needed once up front because the parent listener reacts only to later changes.
        refresh();
        // Reload the stored values whenever the page is attached to a
        // parent again.
        root.parentProperty().addListener((observable, oldParent, newParent) -> {
            if (newParent != null) {
                refresh();
            }
        });
    }

    private void refresh() {
        nameField.setText(BusinessSettings.getName());
        addressField.setText(BusinessSettings.getAddress());
        emailField.setText(BusinessSettings.getEmail());
        phoneField.setText(BusinessSettings.getPhone());
        paymentTermsField.setText(BusinessSettings.getPaymentTerms());
    }

    @FXML
    private void handleSave() {
        BusinessSettings.setName(nameField.getText());
        BusinessSettings.setAddress(addressField.getText());
        BusinessSettings.setEmail(emailField.getText());
        BusinessSettings.setPhone(phoneField.getText());
        BusinessSettings.setPaymentTerms(paymentTermsField.getText());
        showAlert(Alert.AlertType.INFORMATION, "Saved", "Company info saved.");
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Company Info");
    }

    /**
     * The title is used both as window title and header; showAndWait blocks until the dialog is
     * dismissed.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
