/*
 * Shows which H2 database file is in use and lets the user open an existing file, pick a new one,
 * go back to the default location, back up now, and turn backup on close on or off. Paths are
 * handed to Model.switchDatabase as base paths without the .mv.db suffix, and the suffix is added
 * back only for display. After each switch the path label is refreshed, then an alert confirms the
 * new file.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.db.AppConfig;
import com.zalrilin.pocketfuzz.db.Database;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.sql.SQLException;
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

    @FXML private Label currentPathLabel;
    @FXML private Button selectExistingButton;
    @FXML private Button createNewButton;
    @FXML private Button resetDefaultButton;
    @FXML private Button backupNowButton;
    @FXML private CheckBox backupOnCloseCheckBox;

    // File suffix of H2 database files; the database is switched by its base path without it.
    private static final String MV_DB_SUFFIX = ".mv.db";

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        refreshCurrentPathLabel();
        // The checkbox starts from the stored setting.
        backupOnCloseCheckBox.setSelected(AppConfig.isBackupOnCloseEnabled());
    }

    @FXML private void handleHelp() { HelpContent.show("Database"); }

    @FXML
    private void handleSelectExisting() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select Existing Database");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("H2 database files", "*" + MV_DB_SUFFIX));

        File file = chooser.showOpenDialog(windowOf(selectExistingButton));
        if (file == null) return;

        // The chosen file is reduced to its base path before switching.
        Model.getInstance().switchDatabase(stripMvDbSuffix(file.toPath()));
        refreshCurrentPathLabel();
        showSwitchedAlert();
    }

    @FXML
    private void handleCreateNew() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Create New Database");
        // The save dialog only picks a path; the path is handed to switchDatabase exactly as for
        // an existing file, and this class writes no file itself.
        chooser.setInitialFileName("pocketfuzz" + MV_DB_SUFFIX);
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("H2 database files", "*" + MV_DB_SUFFIX));

        File file = chooser.showSaveDialog(windowOf(createNewButton));
        if (file == null) return;

        Model.getInstance().switchDatabase(stripMvDbSuffix(file.toPath()));
        refreshCurrentPathLabel();
        showSwitchedAlert();
    }

    @FXML
    private void handleResetDefault() {
        Model.getInstance().switchDatabase(Database.getDefaultBasePath());
        refreshCurrentPathLabel();
        showSwitchedAlert();
    }

    @FXML
    private void handleBackupNow() {
        try {
            // The returned path of the written backup is shown; an SQLException is reported as an
            // error with its message instead.
            Path backupFile = Database.backupNow();
            showAlert(Alert.AlertType.INFORMATION, "Backup complete",
                    "Database backed up to:\n" + backupFile);
        } catch (SQLException e) {
            showAlert(Alert.AlertType.ERROR, "Backup failed",
                    "Could not create the backup: " + e.getMessage());
        }
    }

    @FXML
    private void handleBackupOnCloseToggled() {
        // The setting is stored on every toggle.
        AppConfig.setBackupOnCloseEnabled(backupOnCloseCheckBox.isSelected());
    }

    private void refreshCurrentPathLabel() {
        currentPathLabel.setText(Database.getCurrentBasePath() + MV_DB_SUFFIX);
    }

    private void showSwitchedAlert() {
        showAlert(Alert.AlertType.INFORMATION, "Database switched",
                "Now using: " + Database.getCurrentBasePath() + MV_DB_SUFFIX);
    }

    /**
     * Drops the suffix from the file name and keeps the directory, e.g. /data/budget.mv.db becomes
     * /data/budget; names without it pass unchanged, so budget.db stays budget.db.
     */
    private Path stripMvDbSuffix(Path path) {
        String name = path.getFileName().toString();
        if (name.endsWith(MV_DB_SUFFIX)) {
            name = name.substring(0, name.length() - MV_DB_SUFFIX.length());
        }
        return path.resolveSibling(name);
    }

    private static Window windowOf(Button button) {
        // Returns null when the button is not in a scene, and the dialog is then opened without an
        // owner window.
        return button.getScene() == null ? null : button.getScene().getWindow();
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
