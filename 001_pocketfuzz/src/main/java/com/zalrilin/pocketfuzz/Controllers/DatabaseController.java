/*
 * Backs a JavaFX settings panel that chooses which H2 database file the app uses, makes backups
 * and wipes all records. On load it sets up the schema for two DAOs, then shows the current path
 * and the stored backup-on-close flag. Selecting an existing file, creating a new one and
 * resetting to the default all hand a base path without the ".mv.db" ending to
 * Model.switchDatabase. After switching, each of these refreshes the label and shows an alert,
 * both read back from Database.getCurrentBasePath(). Delete-all first counts records, asks for
 * confirmation, then calls every DAO's delete in a fixed order.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringBillDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.RecurringInvoiceDAO;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.db.AppConfig;
import com.zalrilin.pocketfuzz.db.Database;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class DatabaseController implements Initializable {

    /**
     * H2's on-disk file ending: appended to the base path for display, and removed from
     * user-picked files before switching.
     */
    private static final String MV_DB_SUFFIX = ".mv.db";

    @FXML
    private Label currentPathLabel;
    @FXML
    private Button selectExistingButton;
    @FXML
    private Button createNewButton;
    @FXML
    private Button resetDefaultButton;
    @FXML
    private Button backupNowButton;
    @FXML
    private CheckBox backupOnCloseCheckBox;
    @FXML
    private Button deleteAllRecordsButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Ensure schema exists for the current (default) database.
        AccountTransactionDAO.initSchema();
        TaskDAO.initSchema();

        // The label shows the base path plus the ending, e.g. base "data/pocketfuzz" displays as
        // "data/pocketfuzz.mv.db".
        refreshCurrentPathLabel();
        backupOnCloseCheckBox.setSelected(AppConfig.isBackupOnCloseEnabled());
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Database");
    }

    @FXML
    private void handleSelectExisting() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select Existing Database");
        // The filter limits the chooser to files ending in ".mv.db", so a picked file normally
        // carries the ending that stripMvDbSuffix removes.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("H2 database files", "*" + MV_DB_SUFFIX));
        File selected = chooser.showOpenDialog(windowOf(selectExistingButton));
        if (selected == null) {
            return; // cancelled
        }
        // A pick such as "db/books.mv.db" becomes the base path "db/books" before the switch.
        Model.getInstance().switchDatabase(stripMvDbSuffix(selected.toPath()));
        refreshCurrentPathLabel();
        showSwitchedAlert();
    }

    @FXML
    private void handleCreateNew() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Create New Database");
        // Defaulting the name with the ending means stripping yields the base "pocketfuzz"; a name
        // typed without the ending passes through unchanged.
        chooser.setInitialFileName("pocketfuzz" + MV_DB_SUFFIX);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("H2 database files", "*" + MV_DB_SUFFIX));
        File selected = chooser.showSaveDialog(windowOf(createNewButton));
        if (selected == null) {
            return; // cancelled
        }
        Model.getInstance().switchDatabase(stripMvDbSuffix(selected.toPath()));
        refreshCurrentPathLabel();
        showSwitchedAlert();
    }

    @FXML
    private void handleResetDefault() {
        // No dialog here: the default base path comes straight from Database.
        Model.getInstance().switchDatabase(Database.getDefaultBasePath());
        refreshCurrentPathLabel();
        showSwitchedAlert();
    }

    @FXML
    private void handleBackupNow() {
        try {
            // backupNow returns where the copy was written, which the alert shows; an SQLException
            // becomes an error alert instead of propagating.
            Path backup = Database.backupNow();
            showAlert(Alert.AlertType.INFORMATION, "Backup complete",
                    "Database backed up to:\n" + backup);
        } catch (SQLException e) {
            showAlert(Alert.AlertType.ERROR, "Backup failed",
                    "Could not create the backup: " + e.getMessage());
        }
    }

    @FXML
    private void handleBackupOnCloseToggled() {
        // Each toggle writes the checkbox state straight to AppConfig; nothing else is saved.
        AppConfig.setBackupOnCloseEnabled(backupOnCloseCheckBox.isSelected());
    }

    @FXML
    private void handleDeleteAllRecords() {
        int total = totalRecordCount();
        // With nothing to delete the user gets an info alert and never sees the confirmation.
        if (total == 0) {
            showAlert(Alert.AlertType.INFORMATION, "Nothing to delete",
                    "The database is already empty.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "This will permanently delete all " + total + " record(s) in the current "
                + "database - every account, category, payee, recurring entry, transaction, "
                + "invoice, bill, and task. This cannot be undone.\n\nAre you sure?",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete ALL Records");
        confirm.setHeaderText("Delete ALL Records");
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog gives an empty Optional and Cancel gives CANCEL; both abort without
        // deleting.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        try {
            deleteEverything();
            showAlert(Alert.AlertType.INFORMATION, "Deleted",
                    "All records have been permanently deleted.");
        } catch (IllegalStateException e) {
            showAlert(Alert.AlertType.ERROR, "Delete failed", e.getMessage());
        }
    }

    private int totalRecordCount() {
        // Categories are counted with countExceptTopLevel, matching deleteEverything, which keeps
        // top-level categories, so a database holding only those reports 0.
        return AccountTransactionDAO.count()
                + InvoiceDAO.count()
                + BillDAO.count()
                + RecurringDAO.count()
                + RecurringInvoiceDAO.count()
                + RecurringBillDAO.count()
                + AccountDAO.count()
                + PayeeDAO.count()
                + CategoryDAO.countExceptTopLevel()
                + TaskDAO.count();
    }

    /**
     * Deletes every record; top-level categories are kept.
     */
    private void deleteEverything() {
        // Calls run in sequence with no rollback here: if one throws, the tables before it are
        // already emptied and the ones after it are untouched.
        AccountTransactionDAO.deleteAll();
        InvoiceDAO.deleteAll();
        BillDAO.deleteAll();
        RecurringDAO.deleteAll();
        RecurringInvoiceDAO.deleteAll();
        RecurringBillDAO.deleteAll();
        PayeeDAO.deleteAll();
        CategoryDAO.deleteAllExceptTopLevel();
        AccountDAO.deleteAll();
        TaskDAO.deleteAll();
    }

    private void refreshCurrentPathLabel() {
        currentPathLabel.setText(Database.getCurrentBasePath() + MV_DB_SUFFIX);
    }

    private void showSwitchedAlert() {
        showAlert(Alert.AlertType.INFORMATION, "Database switched",
                "Now using: " + Database.getCurrentBasePath() + MV_DB_SUFFIX);
    }

    /**
     * H2 appends ".mv.db" to the base path itself, so a user-picked file ending
     * in ".mv.db" must be trimmed back to its base path before switching.
     */
    private Path stripMvDbSuffix(Path selected) {
        String name = selected.getFileName().toString();
        // "books.mv.db" becomes "books", while "books.db" is kept as is.
        String base = name.endsWith(MV_DB_SUFFIX)
                ? name.substring(0, name.length() - MV_DB_SUFFIX.length())
                : name;
        // resolveSibling keeps the chosen file's directory and swaps only the file name.
        return selected.resolveSibling(base);
    }

    private static Window windowOf(Button button) {
        // Before the button is in a scene the window is null, and the chooser then opens without
        // an owner.
        return button.getScene() == null ? null : button.getScene().getWindow();
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message);
        alert.setTitle(title);
        // The title is reused as the header, so both show the same text; showAndWait blocks until
        // the alert is closed.
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
