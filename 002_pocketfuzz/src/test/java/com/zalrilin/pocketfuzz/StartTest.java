/*
 * Opens the program's main window through its own ViewFactory and checks the footer labels and the
 * default Overview content. A second test loads the Budget and Recurring screens on an empty
 * database and checks that no column header is shown cut short.
 */
package com.zalrilin.pocketfuzz;

import static com.zalrilin.pocketfuzz.FxSupport.lookup;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.db.Database;
import com.zalrilin.pocketfuzz.util.AppVersion;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void mainWindowShowsFooterAndOverview() {
        // No fresh database is opened first, so the footer shows whichever database path is
        // current.
        Parent main = FxSupport.showMainWindow();

        assertEquals("v" + AppVersion.VERSION + " (build " + AppVersion.BUILD + ")",
                FxSupport.<Label>lookup(main, "#versionFooterLabel").getText());
        // The build tag must be eight digits, a dot and four digits.
        assertTrue(AppVersion.BUILD.matches("\\d{8}\\.\\d{4}"), AppVersion.BUILD);
        assertEquals("Database: " + Database.getCurrentBasePath() + ".mv.db",
                FxSupport.<Label>lookup(main, "#databaseFooterLabel").getText());
        assertEquals("Free plan", FxSupport.<Label>lookup(main, "#licenseFooterLabel").getText());
        StackPane content = lookup(main, "#contentArea");
        // The first child of the content area is the default screen, recognised by its balance
        // chart.
        assertTrue(onFx(() -> content.getChildren().get(0).lookup("#balanceChart") != null));
    }

    @Test
    void tableHeadersReadInFullBeforeAnyRowExists() {
        // A fresh database leaves the tables empty, so headers are measured without any rows.
        FxSupport.freshDatabase("headers");
        Parent main = FxSupport.showMainWindow();

        // cutColumnHeaders lists each header whose displayed text differs from its full text; an
        // empty list means every header fits.
        assertEquals(List.of(), FxSupport.cutColumnHeaders(main, "Budget", "Recurring"));
    }
}
