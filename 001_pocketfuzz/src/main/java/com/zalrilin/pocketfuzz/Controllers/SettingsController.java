/*
 * Hosts the settings sections inside contentArea, switching between them from three dedicated
 * buttons and one overflow MenuButton. Each show handler passes a MainMenuOptions value and the
 * control to highlight to selectSection, which moves the "button_active" style class and swaps in
 * that section's view. Views are read from FXML named after the enum constant and cached per
 * option, so a section keeps its node, controller and on-screen state across switches. initialize
 * opens the Accounts section first.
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
     * Holds at most one loaded view per option; entries are added lazily and never removed.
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
     * The control that currently carries the active style class; null only until the first
     * selectSection call.
     */
    private ButtonBase activeButton;

    /**
     * Called once by FXMLLoader after injection, so the Accounts section is loaded and highlighted
     * before the screen is first shown.
     */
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

    /**
     * Every overflow section highlights moreButton, so moving between two of them removes and
     * re-adds the class on the same control.
     */
    @FXML
    private void showDisplay(ActionEvent event) {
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

    @FXML
    private void showInvoicingCategories(ActionEvent event) {
        selectSection(MainMenuOptions.InvoicingCategories, moreButton);
    }

    @FXML
    private void showCompanyInfo(ActionEvent event) {
        selectSection(MainMenuOptions.CompanyInfo, moreButton);
    }

    private void selectSection(MainMenuOptions option, ButtonBase selected) {
        // Removing before adding keeps exactly one control styled, even when selected is the same
        // control as activeButton.
        if (activeButton != null) {
            activeButton.getStyleClass().remove("button_active");
        }
        selected.getStyleClass().add("button_active");
        activeButton = selected;

        // setAll detaches the previous section's node; it stays in viewCache and is reattached
        // when that section is chosen again.
        contentArea.getChildren().setAll(loadView(option));
    }

    // Views are loaded once per section and reused afterwards.
    private Parent loadView(MainMenuOptions option) {
        // If loading throws, computeIfAbsent stores nothing, so the next selection of that section
        // tries loading again.
        return viewCache.computeIfAbsent(option, this::loadViewFxml);
    }

    private Parent loadViewFxml(MainMenuOptions option) {
        try {
            // The path comes from the enum constant's name, e.g. MainMenuOptions.SampleData loads
            // /Fxml/Views/SampleData.fxml.
            return FXMLLoader.load(getClass().getResource("/Fxml/Views/" + option.name() + ".fxml"));
        } catch (IOException e) {
            // IOException is wrapped in an unchecked exception so it can pass through
            // computeIfAbsent, which takes a function that cannot throw checked exceptions.
            throw new IllegalStateException("Failed to load view for " + option, e);
        }
    }
}
