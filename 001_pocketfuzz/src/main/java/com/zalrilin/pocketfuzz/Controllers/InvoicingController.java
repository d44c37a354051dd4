/*
 * Switches the invoicing area between four sub-views. Each sub-nav handler calls selectSection,
 * which moves the "button_active" style class to the pressed button and replaces the content
 * area's child with that section's view. A view is loaded from /Fxml/Views/<enum name>.fxml the
 * first time it is used and kept in an EnumMap. Returning to a section therefore shows the same
 * node, with whatever state it had.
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
import javafx.scene.layout.StackPane;

/**
 * Invoicing shell: an in-section sub-nav that switches between the Invoices,
 * Bills, Recurring Invoices and Recurring Bills views. The views are cached so
 * switching sections keeps each view's state.
 */
public class InvoicingController implements Initializable {

    /**
     * Holds one loaded node per section; this class never clears it.
     */
    private final Map<MainMenuOptions, Parent> viewCache = new EnumMap<>(MainMenuOptions.class);

    @FXML private StackPane contentArea;
    @FXML private Button invoicesButton;
    @FXML private Button billsButton;
    @FXML private Button recurringInvoicesButton;
    @FXML private Button recurringBillsButton;

    /**
     * Tracks which button carries the active style so that only one is highlighted. It is null
     * until the first selection.
     */
    private Button activeButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        selectSection(MainMenuOptions.Invoices, invoicesButton);
    }

    @FXML
    private void showInvoices(ActionEvent event) {
        selectSection(MainMenuOptions.Invoices, invoicesButton);
    }

    @FXML
    private void showBills(ActionEvent event) {
        selectSection(MainMenuOptions.Bills, billsButton);
    }

    @FXML
    private void showRecurringInvoices(ActionEvent event) {
        selectSection(MainMenuOptions.RecurringInvoices, recurringInvoicesButton);
    }

    @FXML
    private void showRecurringBills(ActionEvent event) {
        selectSection(MainMenuOptions.RecurringBills, recurringBillsButton);
    }

    private void selectSection(MainMenuOptions option, Button selected) {
        if (activeButton != null) {
            activeButton.getStyleClass().remove("button_active");
        }
        selected.getStyleClass().add("button_active");
        activeButton = selected;
        // setAll detaches the previous view without discarding it, because the cache still holds
        // it.
        contentArea.getChildren().setAll(loadView(option));
    }

    private Parent loadView(MainMenuOptions option) {
        // computeIfAbsent stores nothing when the loader throws, so a section that failed to load
        // is tried again the next time it is selected.
        return viewCache.computeIfAbsent(option, this::loadViewFxml);
    }

    private Parent loadViewFxml(MainMenuOptions option) {
        try {
            return FXMLLoader.load(getClass().getResource("/Fxml/Views/" + option.name() + ".fxml"));
        } catch (IOException e) {
            // The checked IOException is wrapped so it can leave the function passed to
            // computeIfAbsent.
            throw new IllegalStateException("Failed to load view for " + option, e);
        }
    }
}
