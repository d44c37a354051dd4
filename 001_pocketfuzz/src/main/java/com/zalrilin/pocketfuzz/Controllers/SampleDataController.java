/*
 * Backs a sample-data screen with two actions: generating sample records through SampleDataService
 * and reporting how many of each kind were made, and deleting them after a confirmation. Before
 * deleting, it asks seven DAOs how many sample rows they hold and totals the counts, so an empty
 * result can be reported without a dialog. initialize only sets up the transaction schema.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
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

public class SampleDataController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs when the view loads, before either handler calls AccountTransactionDAO.
        AccountTransactionDAO.initSchema();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Sample Data");
    }

    @FXML
    private void handleCreate() {
        // The result carries one count per entity kind, listed one per line in a fixed order, with
        // no trailing newline after Bills.
        SampleDataService.SampleDataResult result = SampleDataService.generate();
        StringBuilder message = new StringBuilder();
        message.append("Accounts: ").append(result.accountsCreated).append('\n');
        message.append("Categories: ").append(result.categoriesCreated).append('\n');
        message.append("Payees: ").append(result.payeesCreated).append('\n');
        message.append("Recurring: ").append(result.recurringCreated).append('\n');
        message.append("Transactions: ").append(result.transactionsCreated).append('\n');
        message.append("Invoices: ").append(result.invoicesCreated).append('\n');
        message.append("Bills: ").append(result.billsCreated);
        // Set when the free plan stopped generation short; the note follows after a blank line.
        if (result.limitedByPlan) {
            message.append("\n\nSome items were skipped because you're already at (or near) the Free plan limit. "
                    + "Upgrade to Premium in Settings > License for unlimited sample data.");
        }
        showAlert(Alert.AlertType.INFORMATION, "Sample data created", message.toString());
    }

    @FXML
    private void handleDelete() {
        // The total covers every sample kind, e.g. 3 accounts, 5 payees and 12 transactions give
        // 20 in the confirmation text.
        int count = AccountTransactionDAO.countSample()
                + InvoiceDAO.countSample()
                + BillDAO.countSample()
                + RecurringDAO.countSample()
                + PayeeDAO.countSample()
                + CategoryDAO.countSample()
                + AccountDAO.countSample();
        // With no sample rows there is nothing to confirm, so the dialog and service call are
        // skipped.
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
        // Only an explicit OK deletes; Cancel or closing the dialog leaves all data as it was.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            SampleDataService.deleteSample();
            showAlert(Alert.AlertType.INFORMATION, "Deleted", "All sample data has been removed.");
        }
    }

    /**
     * The title serves as both window title and header; showAndWait blocks until dismissed.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
