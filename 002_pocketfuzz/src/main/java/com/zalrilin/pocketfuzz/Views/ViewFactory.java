package com.zalrilin.pocketfuzz.Views;

import com.zalrilin.pocketfuzz.util.ThemeManager;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Opens the application's windows.
 */
public class ViewFactory {

    /**
     * The window the main menu is shown in; null opens it in a new window.
     */
    private final Stage stage;

    public ViewFactory(Stage stage) {
        this.stage = stage;
    }

    /**
     * Loads the main window from Main.fxml, registers its scene with the theme system and shows it.
     */
    public void showMainMenu() {
        Parent root;
        try {
            root = FXMLLoader.load(getClass().getResource("/Fxml/Main.fxml"));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load the main window", e);
        }
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/Styles/App.css").toExternalForm());
        ThemeManager.register(scene);
        Stage window = stage == null ? new Stage() : stage;
        window.setTitle("PocketFuzz");
        window.setScene(scene);
        window.show();
    }
}
