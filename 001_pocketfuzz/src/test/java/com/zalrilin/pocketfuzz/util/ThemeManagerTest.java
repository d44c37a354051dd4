/*
 * Checks that a saved custom theme's colours reach the running window. The colours checked are the
 * active button's text, the selected and unselected rows of the payee list and the invoice table,
 * and the More menu button. The test seeds two payees with one invoice each, so both views have
 * two rows. It saves a theme copied from a new seed with four colours replaced, opens the main
 * window, and moves between sections with FxSupport.fire.
 */
package com.zalrilin.pocketfuzz.util;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.InvoiceDAO;
import com.zalrilin.pocketfuzz.Models.InvoiceStatus;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class ThemeManagerTest {

    /**
     * These are the four colours written into the saved theme, kept as Color values for comparison
     * with the rendered fills.
     */
    private static final Color BUTTON_TEXT = Color.web("#FFFF00");
    private static final Color SELECTION = Color.web("#00AA00");
    private static final Color SELECTION_TEXT = Color.web("#FF00FF");
    private static final Color ROW_TEXT = Color.web("#0000FF");

    @Test
    void customThemeColoursShowOnActiveButtonsAndOnListAndTableRows() {
        FxSupport.freshDatabase("theme");
        FxSupport.run(() -> {
            for (String name : List.of("Acme", "Zeta")) {
                // Two payees and two invoices give each list and table a row 0 to select and a row
                // 1 that stays unselected.
                int customer = PayeeDAO.create(name, null, null, null, null, PayeeType.CUSTOMER).getId();
                InvoiceDAO.create(customer, "INV-" + name, LocalDate.now(), LocalDate.now().plusDays(30),
                        InvoiceStatus.SENT, null, List.of(new InvoiceDAO.LineItem("Work", 1, 100)));
            }
            ThemeManager.CustomTheme seed = ThemeManager.createCustomTheme("Mine");
            // Copies the seed's other fields and replaces the three colours after the accent and
            // the one after rowAlt with the values of BUTTON_TEXT, SELECTION, SELECTION_TEXT and
            // ROW_TEXT.
            ThemeManager.saveCustomTheme(new ThemeManager.CustomTheme(seed.id(), seed.name(), seed.accent(),
                    "#FFFF00", "#00AA00", "#FF00FF", seed.background(), seed.surface(), seed.rowAlt(), "#0000FF",
                    seed.text(), seed.fontFamily(), seed.fontSize()));
        });
        Parent main = FxSupport.showMainWindow();
        assertEquals(BUTTON_TEXT, FxSupport.<Button>lookup(main, ".button_active").getTextFill());

        FxSupport.fire(main, "Payees");
        assertRowColours(main, FxSupport.lookup(main, ".list-view"), ".list-cell");
        FxSupport.fire(main, "Invoicing");
        assertRowColours(main, FxSupport.lookup(main, ".table-view"), ".table-row-cell");

        FxSupport.fire(main, "Settings");
        MenuButton more = FxSupport.lookup(main, "#moreButton");
        // Firing the first menu item should give the More button the active-button text colour.
        FxSupport.run(() -> more.getItems().get(0).fire());
        assertEquals(BUTTON_TEXT, onFx(() -> ((Label) more.lookup(".label")).getTextFill()));
    }

    /** Selects the first row of a focused list or table and reads the colours of its two rows. */
    private static void assertRowColours(Parent main, Control rows, String rowSelector) {
        List<Object> seen = onFx(() -> {
            // ListView and TableView each have their own selection model, so each is cast to its
            // own type.
            if (rows instanceof ListView<?> list) {
                list.getSelectionModel().select(0);
            } else {
                ((TableView<?>) rows).getSelectionModel().select(0);
            }
            // Focus, plus a CSS pass and a layout, makes the cells take on their selection styles
            // before they are read.
            rows.requestFocus();
            main.applyCss();
            main.layout();
            IndexedCell<?> selected = row(rows, rowSelector, 0);
            // The last background fill is painted on top, so it is the colour the selected row
            // shows.
            return List.of(selected.getBackground().getFills().get(selected.getBackground().getFills().size() - 1)
                    .getFill(), text(selected), text(row(rows, rowSelector, 1)));
        });
        assertEquals(List.of(SELECTION, SELECTION_TEXT, ROW_TEXT), seen);
    }

    private static IndexedCell<?> row(Control rows, String rowSelector, int index) {
        // Cells are matched by their index rather than by lookup order. orElseThrow fails if that
        // row has no cell.
        return rows.lookupAll(rowSelector).stream().map(IndexedCell.class::cast)
                .filter(cell -> cell.getIndex() == index).findFirst().orElseThrow();
    }

    /** The text colour of a list cell, or of the first cell of a table row. */
    private static Object text(IndexedCell<?> row) {
        // A table row's text is drawn by its cells, so the first table cell is read. A list cell
        // has no table cell and is itself Labeled.
        Node cell = row.lookup(".table-cell");
        return ((Labeled) (cell != null ? cell : row)).getTextFill();
    }
}
