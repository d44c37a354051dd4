/*
 * Checks the database settings view together with the main window. Resetting to the default path
 * must switch the database and update both the view's path label and the main menu footer. A
 * backup made at once must land in a backups folder beside the database file. The backup-on-close
 * check box must write through to AppConfig each time it is toggled.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.db.AppConfig;
import com.zalrilin.pocketfuzz.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class DatabaseControllerTest {

    @Test
    void switchingTheDatabaseMovesTheFooterAndBackupsLandBesideIt() throws Exception {
        FxSupport.freshDatabase("database");
        FxSupport.run(() -> Model.getInstance().getViewFactory().showMainMenu());
        // The footer is looked up by id across open windows and picked by its current text, so it
        // must be found before the switch changes that text.
        Label footer = onFx(() -> (Label) Window.getWindows().stream()
                .map(window -> window.getScene().getRoot()).map(root -> root.lookup("#databaseFooterLabel"))
                .filter(label -> label != null && ((Label) label).getText().contains("db-database-")).findFirst().orElseThrow());
        DatabaseController controller = FxSupport.<DatabaseController>load("/Fxml/Views/Database.fxml").controller();

        FxSupport.callLater(controller, "handleResetDefault");
        Path base = Database.getDefaultBasePath();
        // The file shown is the base path with .mv.db appended, both in the dialog and in the
        // labels below.
        assertEquals("Database switched\nNow using: " + base + ".mv.db", FxSupport.answer(ButtonType.OK));
        assertEquals(base, Database.getCurrentBasePath());
        assertEquals(base + ".mv.db", onFx(() -> FxSupport.<Label>get(controller, "currentPathLabel").getText()));
        assertEquals("Database: " + base + ".mv.db", onFx(footer::getText));

        FxSupport.callLater(controller, "handleBackupNow");
        String done = FxSupport.answer(ButtonType.OK);
        // The backup path is the text after the first colon and newline in the message.
        Path backup = Path.of(done.substring(done.indexOf(":\n") + 2));
        // base.getParent() is the folder holding the database, so the backups folder must sit
        // beside it.
        assertEquals(base.getParent().resolve("backups"), backup.getParent());
        assertTrue(Files.size(backup) > 0, done);

        CheckBox onClose = FxSupport.get(controller, "backupOnCloseCheckBox");
        // Each fire toggles the box; two fires check that both on and off are saved.
        FxSupport.run(onClose::fire);
        assertTrue(AppConfig.isBackupOnCloseEnabled());
        FxSupport.run(onClose::fire);
        assertFalse(AppConfig.isBackupOnCloseEnabled());
    }
}
