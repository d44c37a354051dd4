package com.zalrilin.pocketfuzz;

import javafx.application.Application;

/**
 * Thin entry point that does not extend Application.
 */
public class Launcher {
    /**
     * JavaFX builds the App instance and calls its start method on the FX application thread.
     */
    public static void main(String[] args) {
        Application.launch(App.class, args);
    }
}
