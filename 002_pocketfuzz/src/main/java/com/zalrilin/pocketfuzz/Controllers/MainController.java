package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Views.MainMenuOptions;
import com.zalrilin.pocketfuzz.db.Database;
import com.zalrilin.pocketfuzz.util.AppVersion;

import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Shell for the side menu. Each button shows its section's view in contentArea, and the footer
 * shows the version, the database path and the license state.
 */
public class MainController implements Initializable {

    /**
     * Holds at most one loaded root per menu option, so a section's view and its controller state
     * are reused on later visits until the database changes.
     */
    private final Map<MainMenuOptions, Parent> viewCache = new EnumMap<>(MainMenuOptions.class);

    @FXML
    private StackPane contentArea;

    @FXML
    private Button overviewButton;

    @FXML
    private Button analysisButton;

    @FXML
    private Button budgetButton;

    @FXML
    private Button payeesButton;

    @FXML
    private Button recurringButton;

    @FXML
    private Button tasksButton;

    @FXML
    private Button settingsButton;

    @FXML
    private Button helpButton;

    @FXML
    private Label databaseFooterLabel;

    @FXML
    private Label licenseFooterLabel;

    // Version/build number label in the footer bar.
    @FXML
    private Label versionFooterLabel;

    private Button activeButton;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Fill in the footer label with the version/build.
        versionFooterLabel.setText("v" + AppVersion.VERSION + " (build " + AppVersion.BUILD + ")");
        refreshDatabaseFooter();
        refreshLicenseFooter();
        // Runs after the footers are filled. activeButton is still null on this first call.
        selectSection(MainMenuOptions.Overview, overviewButton);

        // Whenever a different database is opened, drop any cached views so they get rebuilt
        // against the new database, and refresh the footer path label.
        Model.getInstance().currentDatabasePathProperty().addListener((obs, oldPath, newPath) -> {
            // Only the cache is cleared. The node already in contentArea stays visible until the
            // next menu selection loads a fresh one.
            viewCache.clear();
            refreshDatabaseFooter();
        });
    }

    @FXML
    private void showOverview(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Overview, overviewButton);
    }

    @FXML
    private void showAnalysis(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Analysis, analysisButton);
    }

    @FXML
    private void showBudget(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Budget, budgetButton);
    }

    @FXML
    private void showPayees(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Payees, payeesButton);
    }

    @FXML
    private void showRecurring(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Recurring, recurringButton);
    }

    @FXML
    private void showTasks(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Tasks, tasksButton);
    }

    @FXML
    private void showSettings(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Settings, settingsButton);
    }

    @FXML
    private void showHelp(ActionEvent actionEvent) {
        selectSection(MainMenuOptions.Help, helpButton);
    }

    private void selectSection(MainMenuOptions option, Button selected) {
        // Removing the class first keeps button_active on one button only, even when the same
        // button is clicked again.
        if (activeButton != null) {
            activeButton.getStyleClass().remove("button_active");
        }

        selected.getStyleClass().add("button_active");
        activeButton = selected;

        contentArea.getChildren().setAll(loadView(option));
        // Re-check the license status each time the user navigates, so the footer label stays current.
        refreshLicenseFooter();
    }

    /**
     * Shows the path of the database file ({@code .mv.db}) that this session is currently using.
     */
    private void refreshDatabaseFooter() {
        databaseFooterLabel.setText("Database: " + Database.getCurrentBasePath() + ".mv.db");
    }

    /**
     * Updates the license status footer label.
     */
    private void refreshLicenseFooter() {
        LicenseManager license = LicenseManager.getInstance();
        if (license.isPremium()) {
            licenseFooterLabel.setText("Premium (" + license.getPlan() + ") - expires " + license.getExpiresAt());
        } else {
            licenseFooterLabel.setText("Free plan");
        }
    }

    /**
     * Loads (and caches) the root node of the named view's FXML, whose filename mirrors the enum
     * constant name, so the menu buttons switch the visible section without re-creating the
     * other screens.
     */
    private Parent loadView(MainMenuOptions option) {
        // If loading throws, computeIfAbsent stores no entry, so the next visit to that section
        // tries again.
        return viewCache.computeIfAbsent(option, this::loadViewFxml);
    }

    private Parent loadViewFxml(MainMenuOptions option) {
        try {
            // The file name is the enum constant's name, e.g. Overview loads
            // /Fxml/Views/Overview.fxml. Renaming a constant means renaming its file.
            return FXMLLoader.load(getClass().getResource("/Fxml/Views/" + option.name() + ".fxml"));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load view for " + option, e);
        }
    }
}
