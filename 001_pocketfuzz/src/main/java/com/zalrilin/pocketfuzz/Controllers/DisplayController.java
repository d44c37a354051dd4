/*
 * Drives the theme settings panel: a dropdown of built-in and custom themes from ThemeManager,
 * plus editors for colours, font family and size. Choosing a theme makes it current and reloads
 * the editors, which are enabled only for custom themes. Every editor change rebuilds the whole
 * theme from the controls and saves it; font-size changes are delayed by a 200 ms debounce. The
 * shared refreshing flag is set whenever the code itself changes controls, so their listeners
 * don't take those changes as user edits. A snapshot of each custom theme taken when it is first
 * selected lets Reset restore it.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.util.HelpContent;
import com.zalrilin.pocketfuzz.util.ThemeManager;
import com.zalrilin.pocketfuzz.util.ThemeManager.CustomTheme;
import com.zalrilin.pocketfuzz.util.ThemeManager.ThemeOption;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class DisplayController implements Initializable {

    @FXML
    private VBox root;
    @FXML
    private ComboBox<ThemeOption> themeComboBox;
    @FXML
    private Button resetButton;
    @FXML
    private Button deleteThemeButton;
    @FXML
    private Label editingLabel;
    @FXML
    private TextField nameField;
    @FXML
    private ColorPicker accentColorPicker;
    @FXML
    private ColorPicker buttonTextColorPicker;
    @FXML
    private ColorPicker selectionColorPicker;
    @FXML
    private ColorPicker selectionTextColorPicker;
    @FXML
    private ColorPicker backgroundColorPicker;
    @FXML
    private ColorPicker surfaceColorPicker;
    @FXML
    private ColorPicker rowAltColorPicker;
    @FXML
    private ColorPicker rowTextColorPicker;
    @FXML
    private ColorPicker textColorPicker;
    @FXML
    private ComboBox<String> fontFamilyComboBox;
    @FXML
    private Spinner<Integer> fontSizeSpinner;

    /**
     * While true, the dropdown action, the font-size listener and saveEditedCustomTheme all ignore
     * events, because the code is setting control values itself.
     */
    private boolean refreshing;

    // The values of the custom theme as they were when it was selected, so
    // Reset can revert to them.
    private CustomTheme editingSnapshot;
    /**
     * The id the snapshot belongs to; a different selected id triggers a new snapshot, the same id
     * keeps the old one.
     */
    private String snapshotThemeId;
    /**
     * Each spinner change restarts this 200 ms timer, so only the value left after a 200 ms pause
     * is saved.
     */
    private final PauseTransition fontSizeDebounce = new PauseTransition(Duration.millis(200));

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        fontFamilyComboBox.setItems(FXCollections.observableArrayList(Font.getFamilies()));
        // Sizes run from 8 to 32, starting at 13 until a custom theme's size is loaded.
        fontSizeSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(8, 32, 13));

        themeComboBox.setOnAction(e -> {
            // Skipped during refresh so filling the dropdown doesn't write a current theme id back
            // to ThemeManager.
            if (!refreshing) {
                ThemeManager.setCurrentThemeId(themeComboBox.getValue().getId());
                refreshEditingFields();
            }
        });

        // All of these save directly: leaving the name field, picking a
        // colour, or choosing a font saves the edited theme.
        nameField.setOnAction(e -> saveEditedCustomTheme());
        // Losing focus saves too, so a name typed without pressing Enter is still kept.
        nameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                saveEditedCustomTheme();
            }
        });
        accentColorPicker.setOnAction(e -> saveEditedCustomTheme());
        buttonTextColorPicker.setOnAction(e -> saveEditedCustomTheme());
        selectionColorPicker.setOnAction(e -> saveEditedCustomTheme());
        selectionTextColorPicker.setOnAction(e -> saveEditedCustomTheme());
        backgroundColorPicker.setOnAction(e -> saveEditedCustomTheme());
        surfaceColorPicker.setOnAction(e -> saveEditedCustomTheme());
        rowAltColorPicker.setOnAction(e -> saveEditedCustomTheme());
        rowTextColorPicker.setOnAction(e -> saveEditedCustomTheme());
        textColorPicker.setOnAction(e -> saveEditedCustomTheme());
        fontFamilyComboBox.setOnAction(e -> saveEditedCustomTheme());

        // The spinner arrows and typing both flow through valueProperty and
        // fire rapidly, so the save is debounced rather than saving on every
        // single step.
        fontSizeDebounce.setOnFinished(e -> saveEditedCustomTheme());
        fontSizeSpinner.valueProperty().addListener((obs, oldv, newv) -> {
            if (!refreshing) {
                fontSizeDebounce.playFromStart();
            }
        });

        refresh();

        // Re-sync whenever the view is attached to a new parent, e.g. when it
        // is shown again after an external theme change.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                refresh();
            }
        });
    }

    private void refresh() {
        // Guarded so setting the items and value doesn't fire the dropdown action; if no option
        // matches currentId, no value is set here.
        refreshing = true;
        String currentId = ThemeManager.getCurrentThemeId();
        List<ThemeOption> options = ThemeManager.listThemeOptions();
        themeComboBox.setItems(FXCollections.observableArrayList(options));
        options.stream()
                .filter(o -> o.getId().equals(currentId))
                .findFirst()
                .ifPresent(themeComboBox::setValue);
        refreshing = false;
        // Runs after the flag is cleared, since refreshEditingFields manages the flag itself.
        refreshEditingFields();
    }

    private void refreshEditingFields() {
        // Stops a pending font-size save, which would otherwise fire later and write into
        // whichever theme is selected by then.
        fontSizeDebounce.stop();

        ThemeOption selected = themeComboBox.getValue();
        // A null selection counts as built-in, so every editor is disabled.
        boolean isCustom = selected != null && selected.isCustom();
        resetButton.setDisable(!isCustom);
        deleteThemeButton.setDisable(!isCustom);
        nameField.setDisable(!isCustom);
        accentColorPicker.setDisable(!isCustom);
        buttonTextColorPicker.setDisable(!isCustom);
        selectionColorPicker.setDisable(!isCustom);
        selectionTextColorPicker.setDisable(!isCustom);
        backgroundColorPicker.setDisable(!isCustom);
        surfaceColorPicker.setDisable(!isCustom);
        rowAltColorPicker.setDisable(!isCustom);
        rowTextColorPicker.setDisable(!isCustom);
        textColorPicker.setDisable(!isCustom);
        fontFamilyComboBox.setDisable(!isCustom);
        fontSizeSpinner.setDisable(!isCustom);

        // Loading values into the pickers, combo box and spinner would otherwise trigger saves of
        // a half-loaded theme.
        refreshing = true;
        if (isCustom) {
            // Looks up the full theme by id; when none matches, the editors keep their previous
            // values and the snapshot may be null.
            CustomTheme theme = ThemeManager.listCustomThemes().stream()
                    .filter(t -> t.id().equals(selected.getId()))
                    .findFirst()
                    .orElse(null);
            // Snapshot once per selected custom theme so Reset has somewhere
            // to go back to; only refresh it when the user actually switches
            // to a different theme, not simply because the panel re-opened.
            if (!selected.getId().equals(snapshotThemeId)) {
                editingSnapshot = theme;
                snapshotThemeId = selected.getId();
            }
            editingLabel.setText("Editing: " + selected);
            if (theme != null) {
                nameField.setText(theme.name());
                accentColorPicker.setValue(Color.web(theme.accent()));
                buttonTextColorPicker.setValue(Color.web(theme.buttonText()));
                selectionColorPicker.setValue(Color.web(theme.selection()));
                selectionTextColorPicker.setValue(Color.web(theme.selectionText()));
                backgroundColorPicker.setValue(Color.web(theme.background()));
                surfaceColorPicker.setValue(Color.web(theme.surface()));
                rowAltColorPicker.setValue(Color.web(theme.rowAlt()));
                rowTextColorPicker.setValue(Color.web(theme.rowText()));
                textColorPicker.setValue(Color.web(theme.text()));
                fontFamilyComboBox.setValue(theme.fontFamily());
                // Stored sizes are rounded to whole points for the spinner, e.g. 13.6 becomes 14.
                fontSizeSpinner.getValueFactory().setValue((int) Math.round(theme.fontSize()));
            }
        } else {
            // Clearing the snapshot makes Reset a no-op and forces a fresh snapshot when a custom
            // theme is selected again.
            editingSnapshot = null;
            snapshotThemeId = null;
            editingLabel.setText("Editing: (not applicable to built-in themes)");
            nameField.clear();
        }
        refreshing = false;
    }

    @FXML
    private void handleReset() {
        if (editingSnapshot == null) {
            return;
        }
        // Writes the snapshot back as the saved theme, undoing every edit made since it was taken.
        ThemeManager.saveCustomTheme(editingSnapshot);
        refreshing = true;
        int idx = themeComboBox.getSelectionModel().getSelectedIndex();
        if (idx >= 0) {
            // Replaces the dropdown entry so its shown name reverts too; refreshEditingFields then
            // reloads the editors from the saved theme and keeps the same snapshot because the id
            // is unchanged.
            themeComboBox.getItems().set(idx, new ThemeOption(editingSnapshot.id(), editingSnapshot.name(), true));
            themeComboBox.getSelectionModel().select(idx);
        }
        refreshing = false;
        refreshEditingFields();
    }

    /**
     * Persists whatever the editor currently shows as a custom theme. Called
     * from every individual control's action/focus/value-change event, so it
     * no-ops mid-programmatic-update (our own snapshot-load from
     * refreshEditingFields) via the {@code refreshing} guard, and bails
     * entirely for built-in themes.
     */
    private void saveEditedCustomTheme() {
        if (refreshing) {
            return;
        }
        ThemeOption selected = themeComboBox.getValue();
        if (selected == null || !selected.isCustom()) {
            return;
        }
        String themeId = selected.getId();
        // A blank name saves as "Custom"; otherwise it is trimmed, e.g. "  Dusk " becomes "Dusk".
        String displayName = (nameField.getText() == null || nameField.getText().isBlank())
                ? "Custom"
                : nameField.getText().trim();
        CustomTheme updated = new CustomTheme(
                themeId, displayName,
                ThemeManager.toHex(accentColorPicker.getValue()),
                ThemeManager.toHex(buttonTextColorPicker.getValue()),
                ThemeManager.toHex(selectionColorPicker.getValue()),
                ThemeManager.toHex(selectionTextColorPicker.getValue()),
                ThemeManager.toHex(backgroundColorPicker.getValue()),
                ThemeManager.toHex(surfaceColorPicker.getValue()),
                ThemeManager.toHex(rowAltColorPicker.getValue()),
                ThemeManager.toHex(rowTextColorPicker.getValue()),
                ThemeManager.toHex(textColorPicker.getValue()),
                fontFamilyComboBox.getValue() == null ? "System" : fontFamilyComboBox.getValue(),
                fontSizeSpinner.getValue()
        );
        ThemeManager.saveCustomTheme(updated);
        // Rebuild the dropdown entry in place (same index) so its displayed
        // name stays in sync without re-snapshotting the whole editor panel.
        refreshing = true;
        int idx = themeComboBox.getSelectionModel().getSelectedIndex();
        // The index is read from the selection, with refreshing set so reselecting it doesn't fire
        // the dropdown action.
        themeComboBox.getItems().set(idx, new ThemeOption(updated.id(), updated.name(), true));
        themeComboBox.getSelectionModel().select(idx);
        editingLabel.setText("Editing: " + updated.name());
        refreshing = false;
    }

    @FXML
    private void handleNewTheme() {
        TextInputDialog dialog = new TextInputDialog("My Theme");
        dialog.setTitle("New Custom Theme");
        dialog.setHeaderText("Create a new custom theme");
        dialog.setContentText("Name:");
        Optional<String> result = dialog.showAndWait();
        // Cancel gives an empty result and a blank name is rejected; either ends here without
        // creating a theme.
        if (result.isEmpty() || result.get().isBlank()) {
            return;
        }
        ThemeManager.createCustomTheme(result.get().trim());
        // Rebuilds the dropdown from ThemeManager so the new theme shows up in the list.
        refresh();
    }

    @FXML
    private void handleDeleteTheme() {
        ThemeOption selected = themeComboBox.getValue();
        if (selected == null || !selected.isCustom()) {
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete the theme \"" + selected + "\"? This can't be undone.",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Delete Theme");
        confirm.setHeaderText("Delete Theme");
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        // After deleting, refresh reloads the list and selects whatever id ThemeManager now
        // reports as current.
        ThemeManager.deleteCustomTheme(selected.getId());
        refresh();
    }

    @FXML
    private void handleHelp() { HelpContent.show("Display"); }
}
