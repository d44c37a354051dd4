/*
 * Runs the main window: a sidebar whose handlers all go through selectSection, a content area
 * showing one section view at a time, and footer labels for the version, the open database and the
 * plan. Section views are loaded lazily from /Fxml/Views/<enum name>.fxml and cached per section
 * in an EnumMap, so their state survives switching between sections. The license footer is re-read
 * on every section switch. A listener on the model's current database path empties the cache and
 * updates the database footer when another file is opened.
 */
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

public class MainController implements Initializable {

    /**
     * Holds one node per section, kept until the open database changes.
     */
    private final Map<MainMenuOptions, Parent> viewCache = new EnumMap<>(MainMenuOptions.class);

    @FXML private StackPane contentArea;

    @FXML private Button overviewButton;
    @FXML private Button analysisButton;
    @FXML private Button budgetButton;
    @FXML private Button payeesButton;
    @FXML private Button recurringButton;
    @FXML private Button invoicingButton;
    @FXML private Button arAgingButton;
    @FXML private Button apAgingButton;
    @FXML private Button tasksButton;
    @FXML private Button settingsButton;
    @FXML private Button helpButton;

    @FXML private Label databaseFooterLabel;
    @FXML private Label licenseFooterLabel;
    @FXML private Label versionFooterLabel;

    private Button activeButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The version footer is set once here and never refreshed.
        versionFooterLabel.setText("v" + AppVersion.VERSION + " (build " + AppVersion.BUILD + ")");
        refreshDatabaseFooter();
        refreshLicenseFooter();
        // The footers are filled before the first section is shown. The database listener is
        // attached afterwards, so it plays no part in the initial load.
        selectSection(MainMenuOptions.Overview, overviewButton);
        // Dropping a view's cached instances on an open-database switch keeps
        // every section from leaking stale state across files.
        Model.getInstance().currentDatabasePathProperty().addListener((obs, oldPath, newPath) -> {
            // Clearing the cache leaves the node currently in the content area untouched. Each
            // section's next selectSection call loads a fresh view from FXML.
            viewCache.clear();
            refreshDatabaseFooter();
        });
    }

    @FXML
    private void showOverview(ActionEvent event) {
        selectSection(MainMenuOptions.Overview, overviewButton);
    }

    @FXML
    private void showAnalysis(ActionEvent event) {
        selectSection(MainMenuOptions.Analysis, analysisButton);
    }

    @FXML
    private void showBudget(ActionEvent event) {
        selectSection(MainMenuOptions.Budget, budgetButton);
    }

    @FXML
    private void showPayees(ActionEvent event) {
        selectSection(MainMenuOptions.Payees, payeesButton);
    }

    @FXML
    private void showRecurring(ActionEvent event) {
        selectSection(MainMenuOptions.Recurring, recurringButton);
    }

    @FXML
    private void showInvoicing(ActionEvent event) {
        selectSection(MainMenuOptions.Invoicing, invoicingButton);
    }

    @FXML
    private void showARAging(ActionEvent event) {
        selectSection(MainMenuOptions.ARAging, arAgingButton);
    }

    @FXML
    private void showAPAging(ActionEvent event) {
        selectSection(MainMenuOptions.APAging, apAgingButton);
    }

    @FXML
    private void showTasks(ActionEvent event) {
        selectSection(MainMenuOptions.Tasks, tasksButton);
    }

    @FXML
    private void showSettings(ActionEvent event) {
        selectSection(MainMenuOptions.Settings, settingsButton);
    }

    @FXML
    private void showHelp(ActionEvent event) {
        selectSection(MainMenuOptions.Help, helpButton);
    }

    private void selectSection(MainMenuOptions option, Button selected) {
        if (activeButton != null) {
            activeButton.getStyleClass().remove("button_active");
        }
        selected.getStyleClass().add("button_active");
        activeButton = selected;
        contentArea.getChildren().setAll(loadView(option));
        // Refreshing here means a license change made in the License view shows in the footer once
        // the user moves to another section.
        refreshLicenseFooter();
    }

    /** Shows the open database file, including its .mv.db extension. */
    private void refreshDatabaseFooter() {
        // Example: a base path of "books" shows as "Database: books.mv.db".
        databaseFooterLabel.setText("Database: " + Database.getCurrentBasePath() + ".mv.db");
    }

    /** Re-reads plan status so the footer reflects activations/deactivations even when switching sections. */
    private void refreshLicenseFooter() {
        LicenseManager license = LicenseManager.getInstance();
        if (license.isPremium()) {
            licenseFooterLabel.setText("Premium (" + license.getPlan() + ") - expires " + license.getExpiresAt());
        } else {
            licenseFooterLabel.setText("Free plan");
        }
    }

    private Parent loadView(MainMenuOptions option) {
        // As in the invoicing shell, a load that throws is not cached, so the section is loaded
        // again on its next selection.
        return viewCache.computeIfAbsent(option, this::loadViewFxml);
    }

    private Parent loadViewFxml(MainMenuOptions option) {
        try {
            return FXMLLoader.load(getClass().getResource("/Fxml/Views/" + option.name() + ".fxml"));
        } catch (IOException e) {
            // The IOException is wrapped so it can leave the computeIfAbsent function, and it
            // reaches the clicked handler as an unchecked failure.
            throw new IllegalStateException("Failed to load view for " + option, e);
        }
    }

}
