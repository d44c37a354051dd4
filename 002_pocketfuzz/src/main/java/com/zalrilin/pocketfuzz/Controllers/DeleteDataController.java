/*
 * Deletes every record of one chosen data kind after the user confirms. handleDelete counts first
 * through countFor and stops with a notice when the count is zero, otherwise asks OK or Cancel
 * with the count shown, then calls deleteAllFor. Both switches map the same enum values to DAO
 * calls, and for categories both skip top-level ones. An IllegalStateException from a delete is
 * shown as a warning carrying its message.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

public class DeleteDataController implements Initializable {

    @FXML private ComboBox<DataType> dataTypeComboBox;
    @FXML private Button deleteButton;

    /**
     * toString gives the display label, which is also lowercased in messages, e.g. "Permanently
     * delete all 12 transactions? This cannot be undone."
     */
    private enum DataType {
        TRANSACTIONS("Transactions"),
        PAYEES("Payees"),
        RECURRING("Recurring"),
        TASKS("Tasks"),
        ACCOUNTS("Accounts"),
        CATEGORIES("Categories");

        private final String label;
        DataType(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Transaction and task schemas are set up before any count or delete runs on them.
        AccountTransactionDAO.initSchema();
        TaskDAO.initSchema();

        dataTypeComboBox.setItems(FXCollections.observableArrayList(DataType.values()));
        // Transactions is preselected, so a value is normally present.
        dataTypeComboBox.setValue(DataType.TRANSACTIONS);
    }

    @FXML private void handleHelp() { HelpContent.show("Delete Data"); }

    @FXML
    private void handleDelete() {
        DataType type = dataTypeComboBox.getValue();
        if (type == null) return;

        int count = countFor(type);
        if (count == 0) {
            showAlert(Alert.AlertType.INFORMATION, "Nothing to delete",
                    "There are no " + type.toString().toLowerCase() + " to delete.");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Permanently delete all " + count + " " + type.toString().toLowerCase() +
                        "? This cannot be undone.", ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete " + type);
        confirm.setHeaderText("Delete " + type);
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog without a button yields an empty result, which is treated like
        // Cancel.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        try {
            deleteAllFor(type);
            showAlert(Alert.AlertType.INFORMATION, "Deleted",
                    "All " + type.toString().toLowerCase() + " have been deleted.");
        } catch (IllegalStateException e) {
            showAlert(Alert.AlertType.WARNING, "Cannot delete " + type, e.getMessage());
        }
    }

    private int countFor(DataType type) {
        // A switch expression over the enum, so every value must have a case.
        return switch (type) {
            case TRANSACTIONS -> AccountTransactionDAO.count();
            case PAYEES       -> PayeeDAO.count();
            case RECURRING    -> RecurringDAO.count();
            case TASKS        -> TaskDAO.count();
            case ACCOUNTS     -> AccountDAO.count();
            // Top-level categories are left out of the count, so the number in the prompt excludes
            // them, and the delete below keeps them.
            case CATEGORIES   -> CategoryDAO.countExceptTopLevel();
        };
    }

    private void deleteAllFor(DataType type) {
        switch (type) {
            case TRANSACTIONS -> AccountTransactionDAO.deleteAll();
            case PAYEES       -> PayeeDAO.deleteAll();
            case RECURRING    -> RecurringDAO.deleteAll();
            case TASKS        -> TaskDAO.deleteAll();
            case ACCOUNTS     -> AccountDAO.deleteAll();
            case CATEGORIES   -> CategoryDAO.deleteAllExceptTopLevel();
        }
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
