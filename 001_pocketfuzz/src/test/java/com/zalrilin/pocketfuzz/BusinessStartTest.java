/*
 * Starts the business edition's main window and checks its database path, footer labels and
 * invoicing buttons. A second test uses a fresh, empty database and checks that none of the listed
 * tabs reports a cut column header.
 */
package com.zalrilin.pocketfuzz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalrilin.pocketfuzz.db.Database;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class BusinessStartTest {

    @Test
    void mainWindowHasInvoicingMenuAndBusinessDatabase() {
        Parent main = FxSupport.showMainWindow();

        assertEquals(Path.of(System.getProperty("user.home"), ".pocketfuzz-business", "pocketfuzz"),
                Database.getDefaultBasePath());
        // Built from the current base path, not the default, so the footer check holds whichever
        // database is open.
        assertEquals("Database: " + Database.getCurrentBasePath() + ".mv.db",
                FxSupport.<Label>lookup(main, "#databaseFooterLabel").getText());
        assertEquals("Free plan", FxSupport.<Label>lookup(main, "#licenseFooterLabel").getText());
        for (String button : new String[]{"#invoicingButton", "#arAgingButton", "#apAgingButton"}) {
            assertNotNull(FxSupport.lookup(main, button), button);
        }
    }

    @Test
    void tableHeadersReadInFullBeforeAnyRowExists() {
        FxSupport.freshDatabase("headers");
        Parent main = FxSupport.showMainWindow();

        // An empty list is expected, meaning cutColumnHeaders reported no header for any of the
        // seven named tabs.
        assertEquals(List.of(), FxSupport.cutColumnHeaders(main, "Budget", "Recurring", "Invoicing",
                "Recurring invoices", "Recurring bills", "AR aging", "AP aging"));
    }
}
