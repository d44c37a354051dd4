/*
 * Shows the current plan and usage counts against plan limits, and handles license activation,
 * deactivation and the purchase link. Each handler works through the LicenseManager singleton and
 * then calls refresh, which rebuilds the status line and the five usage labels from DAO counts. A
 * successful activation also starts an online check on a daemon thread; its result comes back on
 * the FX thread and can trigger another refresh. Opening the browser runs off the FX thread, and
 * any failure there is reported back through Platform.runLater.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class LicenseController implements Initializable {

    @FXML private Label statusLabel;
    @FXML private Label transactionsUsageLabel;
    @FXML private Label payeesUsageLabel;
    @FXML private Label accountsUsageLabel;
    @FXML private Label recurringUsageLabel;
    @FXML private Label categoriesUsageLabel;
    @FXML private TextField licenseKeyField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The transaction and app-setting schemas are set up before refresh reads row counts and
        // license state.
        AccountTransactionDAO.initSchema();
        AppSettingDAO.initSchema();
        refresh();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("License");
    }

    @FXML
    private void handleActivate() {
        String key = licenseKeyField.getText();
        // Null or whitespace-only input does nothing, not even an alert.
        if (key == null || key.isBlank()) {
            return;
        }

        // The key is checked locally. Of the results handled here, only SUCCESS starts the online
        // check; the others just explain why the key was refused.
        LicenseManager.ActivationResult result = LicenseManager.getInstance().activate(key);
        switch (result) {
            case SUCCESS -> {
                licenseKeyField.clear();
                showAlert(Alert.AlertType.INFORMATION, "License activated", "Premium features are now unlocked.");
                // The online check starts only after the user closes the success alert, because
                // showAlert waits.
                verifyOnlineInBackground();
            }
            case EXPIRED -> showAlert(Alert.AlertType.WARNING, "License expired", "This license key's subscription period has already ended.");
            case INVALID_SIGNATURE -> showAlert(Alert.AlertType.WARNING, "Invalid license key", "This key doesn't match a valid PocketFuzz signature.");
            case WRONG_PRODUCT -> showAlert(Alert.AlertType.WARNING, "Wrong license key", "This license key is for PocketFuzz, not PocketFuzz Desktop Business.");
            case MALFORMED -> showAlert(Alert.AlertType.WARNING, "Invalid license key", "This doesn't look like a PocketFuzz license key.");
        }
        // refresh runs for every outcome once the alert is dismissed, so the labels follow
        // whatever state the manager now holds.
        refresh();
    }

    @FXML
    private void handleDeactivate() {
        LicenseManager.getInstance().deactivate();
        showAlert(Alert.AlertType.INFORMATION, "License removed", "You're back on the Free plan.");
        refresh();
    }

    @FXML
    private void handleBuy() {
        // AWT's Desktop takes the GTK lock that the FX thread holds while it runs this handler, so
        // the browser is opened from another thread; a failure is shown back on the FX thread.
        CompletableFuture.runAsync(this::browseSalesPage);
    }

    private void browseSalesPage() {
        try {
            // This runs on a pool thread supplied by runAsync, not on the FX thread.
            Desktop.getDesktop().browse(URI.create("https://shop.example/purchase"));
        } catch (Exception e) {
            // JavaFX alerts must be created and shown on the FX thread, so the failure message is
            // handed over with runLater.
            Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "Couldn't open browser", "Visit https://shop.example/purchase to buy a subscription."));
        }
    }

    /**
     * Runs the online license check on a background thread after a key has
     * been accepted locally. Only a confirmed-inactive result is reported, by
     * showing a message and refreshing the view.
     */
    private void verifyOnlineInBackground() {
        Task<LicenseManager.OnlineCheckResult> task = new Task<>() {
            @Override
            protected LicenseManager.OnlineCheckResult call() {
                return LicenseManager.getInstance().checkOnline();
            }
        };
        // Task success handlers run on the FX thread, so the alert and labels can be updated here
        // directly. Any other check result is ignored, and because no failure handler is set, an
        // exception thrown by checkOnline shows nothing.
        task.setOnSucceeded(event -> {
            if (task.getValue() == LicenseManager.OnlineCheckResult.CONFIRMED_INACTIVE) {
                showAlert(Alert.AlertType.WARNING, "Subscription not active",
                        "This license key's subscription is no longer active on shop.example. You've been kept on the Free plan.");
                refresh();
            }
        });
        Thread thread = new Thread(task, "license-activation-online-check");
        // The thread is a daemon so that a pending check does not keep the JVM running when the
        // app exits.
        thread.setDaemon(true);
        thread.start();
    }

    private void refresh() {
        LicenseManager manager = LicenseManager.getInstance();
        if (manager.isPremium()) {
            // The label reads "Premium — <plan>, expires <expiry>", using the manager's current
            // values.
            statusLabel.setText("Premium — " + manager.getPlan() + ", expires " + manager.getExpiresAt());
        } else {
            statusLabel.setText("Free plan");
        }

        setUsage(transactionsUsageLabel, "Transactions", AccountTransactionDAO.count(), LicenseManager.LimitedEntity.TRANSACTIONS);
        setUsage(payeesUsageLabel, "Payees", PayeeDAO.count(), LicenseManager.LimitedEntity.PAYEES);
        setUsage(accountsUsageLabel, "Accounts", AccountDAO.count(), LicenseManager.LimitedEntity.ACCOUNTS);
        setUsage(recurringUsageLabel, "Recurring", RecurringDAO.count(), LicenseManager.LimitedEntity.RECURRING);
        // Top-level categories are not counted.
        setUsage(categoriesUsageLabel, "Categories", CategoryDAO.countExceptTopLevel(), LicenseManager.LimitedEntity.CATEGORIES);
    }

    private void setUsage(Label label, String name, int count, LicenseManager.LimitedEntity entity) {
        // The manager is read on each call, so the limits match the latest activation or
        // deactivation.
        LicenseManager manager = LicenseManager.getInstance();
        // Example: with 12 payees, a premium plan gives "Payees: 12 / unlimited". On the free plan
        // with a limit of 25, it gives "Payees: 12 / 25".
        String limitText = manager.isPremium() ? "unlimited" : String.valueOf(manager.getLimitFor(entity));
        label.setText(name + ": " + count + " / " + limitText);
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
