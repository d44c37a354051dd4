/*
 * Walks a custom theme through the display settings view: it is created, its colours, font family
 * and size are edited, and then it is reset and deleted. The test starts from the Light theme and
 * registers the view's scene with ThemeManager. Theme changes then show up in the root's inline
 * style, which the asserts read. Deleting the theme must switch back to Light straight away.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static com.zalrilin.pocketfuzz.FxSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.util.ThemeManager;
import com.zalrilin.pocketfuzz.util.ThemeManager.ThemeOption;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class DisplayControllerTest {

    @Test
    void aCustomThemeRestylesTheRegisteredSceneAndIsDeleted() throws InterruptedException {
        // Pinning Light first makes the final check independent of whatever theme earlier tests
        // left current.
        run(() -> ThemeManager.setCurrentThemeId("LIGHT"));
        FxSupport.View<DisplayController> view = FxSupport.load("/Fxml/Views/Display.fxml");
        DisplayController c = view.controller();
        Parent root = view.root();
        // The view stands in the main window, whose scene ViewFactory registers.
        run(() -> ThemeManager.register(root.getScene()));

        FxSupport.callLater(c, "handleNewTheme");
        // OK accepts the new-theme dialog with its default name, which the next line expects to be
        // My Theme.
        FxSupport.answer(ButtonType.OK);
        ThemeOption selected = onFx(() -> FxSupport.<ComboBox<ThemeOption>>get(c, "themeComboBox").getValue());
        assertEquals("My Theme", selected.toString());
        // Creating the theme also makes it the current one.
        assertEquals(selected.getId(), ThemeManager.getCurrentThemeId());

        run(() -> {
            FxSupport.<ColorPicker>get(c, "accentColorPicker").setValue(Color.web("#123456"));
            FxSupport.<ColorPicker>get(c, "backgroundColorPicker").setValue(Color.web("#ABCDEF"));
            FxSupport.<ComboBox<String>>get(c, "fontFamilyComboBox").setValue("Monospaced");
            // The spinner's value goes through its value factory, since a Spinner has no direct
            // setter for its value.
            FxSupport.<Spinner<Integer>>get(c, "fontSizeSpinner").getValueFactory().setValue(20);
        });
        Thread.sleep(600); // the font size is saved 200 ms after the last change
        // The root's inline style carries the theme as colour variables and -fx font properties;
        // each part is looked for on its own, so their order does not matter.
        String style = onFx(root::getStyle);
        for (String part : new String[] {"-accent-color: #123456", "-bg-color: #ABCDEF",
                "-fx-font-family: \"Monospaced\"", "-fx-font-size: 20.0px"}) {
            assertTrue(style.contains(part), style);
        }

        FxSupport.call(c, "handleReset");
        // Reset brings back the values the theme was created with, so the accent goes from #123456
        // back to #1264B8.
        assertTrue(onFx(root::getStyle).contains("-accent-color: #1264B8"), "reset to the theme as created");

        FxSupport.callLater(c, "handleDeleteTheme");
        assertTrue(FxSupport.answer(ButtonType.OK).contains("My Theme"));
        // Deleting the current theme makes LIGHT the current theme id.
        assertEquals("LIGHT", ThemeManager.getCurrentThemeId());
        assertTrue(ThemeManager.listCustomThemes().stream().noneMatch(t -> t.id().equals(selected.getId())));
        // Light sets no font; the custom theme did, so this tells them apart.
        assertTrue(onFx(root::getStyle).startsWith("-accent-color: #1264B8") && !onFx(root::getStyle).contains("font"),
                "back to Light at once");
    }
}
