/*
 * Runs the JavaFX application lifecycle. On start it sets the dock icon, opens the main menu
 * through the model's view factory and starts the task notification scheduler. On stop it backs up
 * the database when that setting is on, then closes the connection.
 */
package com.zalrilin.pocketfuzz;

import com.zalrilin.pocketfuzz.Controllers.TaskNotificationScheduler;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.db.AppConfig;
import com.zalrilin.pocketfuzz.db.Database;

import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class App extends Application {
    @Override
    public void start(Stage stage) throws IOException {
        setDockIcon();
        Model.getInstance().getViewFactory().showMainMenu();
        TaskNotificationScheduler.getInstance().start();
    }

    @Override
    public void stop() {
        if (AppConfig.isBackupOnCloseEnabled()) {
            try {
                Database.backupNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs even when the backup throws, because that exception is caught and printed
        // above.
        Database.closeConnection();
    }

    private void setDockIcon() {
        // On platforms without taskbar icon support this returns quietly, so startup goes on
        // without the icon.
        if (!Taskbar.isTaskbarSupported()) return;
        Taskbar taskbar = Taskbar.getTaskbar();
        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return;
        try {
            BufferedImage icon = ImageIO.read(getClass().getResource("/Images/Icon-1024.png"));
            taskbar.setIconImage(icon);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
