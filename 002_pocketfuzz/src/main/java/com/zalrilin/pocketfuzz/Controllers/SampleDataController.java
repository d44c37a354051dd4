/*
 * Offers two actions on sample data. Create calls SampleDataService.generate and reports the
 * counts from its result for each kind of record. Delete adds up the sample counts from five DAOs,
 * asks the user to confirm, and then calls SampleDataService.deleteSample. initialize only sets up
 * the transaction schema.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.SampleDataService;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Backs the Sample Data settings view. Generates sample accounts,
 * categories, payees, recurring entries, and transactions through
 * {@link SampleDataService#generate()}, and deletes them again on request.
 */
public class SampleDataController implements Initializable {

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Ensure the transaction schema exists even if Settings is opened
        // before any other view that would have created it.
        AccountTransactionDAO.initSchema();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Sample Data");
    }

    @FXML
    private void handleCreate() {
        // No confirmation before creating; only deleting is confirmed.
        SampleDataService.SampleDataResult result = SampleDataService.generate();
        // The last count line has no trailing newline, so the optional plan note follows after
        // exactly one blank line, for example "Transactions: 12" then an empty line then the note.
        StringBuilder message = new StringBuilder();
        message.append("Accounts: ").append(result.accountsCreated).append('\n');
        message.append("Categories: ").append(result.categoriesCreated).append('\n');
        message.append("Payees: ").append(result.payeesCreated).append('\n');
        message.append("Recurring: ").append(result.recurringCreated).append('\n');
        message.append("Transactions: ").append(result.transactionsCreated);
        // The counts are reported either way, and limitedByPlan only appends the explanation.
        if (result.limitedByPlan) {
            message.append("\n\nSome items were skipped because you're already at (or near) the Free plan limit. "
                    + "Upgrade to Premium in Settings > License for unlimited sample data.");
        }
        showAlert(Alert.AlertType.INFORMATION, "Sample data created", message.toString());
    }

    @FXML
    private void handleDelete() {
        // The prompt shows the total across all five kinds; for example, 10 transactions, 2
        // recurring, 3 payees, 4 categories and 1 account give 20.
        int count = AccountTransactionDAO.countSample() + RecurringDAO.countSample()
                + PayeeDAO.countSample() + CategoryDAO.countSample() + AccountDAO.countSample();
        // With nothing to delete, no confirmation is shown and deleteSample is not called.
        if (count == 0) {
            showAlert(Alert.AlertType.INFORMATION, "Nothing to delete", "There is no sample data to delete.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete all " + count + " sample record(s)? Your real data is never affected.",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete Sample Data");
        confirm.setHeaderText("Delete Sample Data");
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog without a button gives an empty Optional, which counts the same as
        // Cancel; only OK goes on.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        // The success message appears whenever deleteSample returns without throwing.
        SampleDataService.deleteSample();
        showAlert(Alert.AlertType.INFORMATION, "Deleted", "All sample data has been removed.");
    }

    /**
     * showAndWait makes each message modal, so the handler finishes only after the user closes it.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
