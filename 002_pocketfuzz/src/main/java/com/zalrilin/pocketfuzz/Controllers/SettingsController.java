/*
 * Hosts the settings sub-views in contentArea and switches between them by MainMenuOptions. Each
 * show handler names an option and the button to highlight, and every entry under the More menu
 * highlights moreButton. A view is loaded from /Fxml/Views/<option name>.fxml on first use and
 * then cached, so returning to a section shows the same node with its state kept. initialize opens
 * the Accounts section.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Views.MainMenuOptions;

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
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.StackPane;

public class SettingsController implements Initializable {

    /**
     * Holds one loaded Parent for each option. setAll detaches the old child, so a cached node can
     * be placed in contentArea again.
     */
    private final Map<MainMenuOptions, Parent> viewCache = new EnumMap<>(MainMenuOptions.class);

    @FXML
    private StackPane contentArea;
    @FXML
    private Button accountsButton;
    @FXML
    private Button categoriesButton;
    @FXML
    private Button accountTypeButton;
    @FXML
    private MenuButton moreButton;

    /**
     * Null only before the first selectSection call, which initialize makes.
     */
    private ButtonBase activeButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        selectSection(MainMenuOptions.Accounts, accountsButton);
    }

    @FXML
    private void showAccounts(ActionEvent event) {
        selectSection(MainMenuOptions.Accounts, accountsButton);
    }

    @FXML
    private void showCategories(ActionEvent event) {
        selectSection(MainMenuOptions.Categories, categoriesButton);
    }

    @FXML
    private void showAccountType(ActionEvent event) {
        selectSection(MainMenuOptions.AccountType, accountTypeButton);
    }

    @FXML
    private void showDisplay(ActionEvent event) {
        // All More-menu sections share moreButton, so moving between them keeps the same
        // highlight.
        selectSection(MainMenuOptions.Display, moreButton);
    }

    @FXML
    private void showDeleteData(ActionEvent event) {
        selectSection(MainMenuOptions.DeleteData, moreButton);
    }

    @FXML
    private void showImportExport(ActionEvent event) {
        selectSection(MainMenuOptions.ImportExport, moreButton);
    }

    @FXML
    private void showLicense(ActionEvent event) {
        selectSection(MainMenuOptions.License, moreButton);
    }

    @FXML
    private void showSampleData(ActionEvent event) {
        selectSection(MainMenuOptions.SampleData, moreButton);
    }

    @FXML
    private void showDatabase(ActionEvent event) {
        selectSection(MainMenuOptions.Database, moreButton);
    }

    @FXML
    private void showFeedback(ActionEvent event) {
        selectSection(MainMenuOptions.Feedback, moreButton);
    }

    private void selectSection(MainMenuOptions option, ButtonBase selected) {
        // Removing and then adding means reselecting the same button, for example Display and then
        // License, still leaves one "button_active" entry.
        if (activeButton != null) {
            activeButton.getStyleClass().remove("button_active");
        }
        selected.getStyleClass().add("button_active");
        activeButton = selected;
        contentArea.getChildren().setAll(loadView(option));
    }

    // Each view is loaded once and reused afterwards.
    private Parent loadView(MainMenuOptions option) {
        return viewCache.computeIfAbsent(option, this::loadViewFxml);
    }

    /**
     * The resource path comes from the enum constant's name; for example, SampleData maps to
     * /Fxml/Views/SampleData.fxml.
     */
    private Parent loadViewFxml(MainMenuOptions option) {
        try {
            return FXMLLoader.load(getClass().getResource("/Fxml/Views/" + option.name() + ".fxml"));
        } catch (IOException e) {
            // The IOException is wrapped because the computeIfAbsent function cannot throw checked
            // exceptions; when it throws, computeIfAbsent stores nothing, so a later call tries
            // the load again.
            throw new IllegalStateException("Failed to load view for " + option, e);
        }
    }
}
