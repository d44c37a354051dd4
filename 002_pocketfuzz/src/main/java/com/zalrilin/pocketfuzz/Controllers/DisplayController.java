/*
 * Lets the user choose the current theme and edit custom themes, writing each edit through
 * ThemeManager as soon as it is made. The shared refreshing flag is raised whenever the controller
 * fills controls itself, so the handlers that would save or switch themes ignore those changes.
 * refresh() rebuilds the theme list and selection and then calls refreshEditingFields(), which
 * enables the editors only for a custom theme and loads its values. saveEditedCustomTheme() builds
 * a CustomTheme from the editors and updates the list entry in place. A snapshot taken when a
 * custom theme is first selected lets handleReset() restore it.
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

import static com.zalrilin.pocketfuzz.util.ThemeManager.toHex;

public class DisplayController implements Initializable {
    @FXML
    private VBox root;
    @FXML
    private ComboBox<ThemeManager.ThemeOption> themeComboBox;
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
    private ColorPicker backgroundColorPicker;
    @FXML
    private ColorPicker surfaceColorPicker;
    @FXML
    private ColorPicker rowAltColorPicker;
    @FXML
    private ColorPicker textColorPicker;
    @FXML
    private ComboBox<String> fontFamilyComboBox;
    @FXML
    private Spinner<Integer> fontSizeSpinner;

    /**
     * True while the controller sets control values itself; every handler that saves or switches
     * themes checks it, so loading the editors does not write anything back.
     */
    private boolean refreshing;
    /**
     * The custom theme's values as they were when it was first selected, which handleReset()
     * writes back; null while a built-in theme is selected.
     */
    private ThemeManager.CustomTheme editingSnapshot;
    /**
     * Id the snapshot belongs to, so reloading the same theme after edits does not overwrite the
     * snapshot with the edited values.
     */
    private String snapshotThemeId;
    /**
     * Each spinner change restarts this 200 ms timer, so stepping quickly from 13 to 18 saves once
     * when the value settles, not five times.
     */
    private final PauseTransition fontSizeDebounce = new PauseTransition(Duration.millis(200));

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        fontFamilyComboBox.setItems(FXCollections.observableArrayList(Font.getFamilies()));
        // Sizes run from 8 to 32 and start at 13 until a custom theme's size is loaded.
        fontSizeSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(8, 32, 13));

        // Setting the items or value in refresh() also fires this action; the flag check stops
        // that from writing the current theme id back.
        themeComboBox.setOnAction(e -> {
            if (refreshing) {
                return;
            }
            ThemeManager.setCurrentThemeId(themeComboBox.getValue().getId());
            refreshEditingFields();
        });

        nameField.setOnAction(e -> saveEditedCustomTheme());
        // Saving when focus leaves keeps a name typed without pressing Enter.
        nameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                saveEditedCustomTheme();
            }
        });
        accentColorPicker.setOnAction(e -> saveEditedCustomTheme());
        backgroundColorPicker.setOnAction(e -> saveEditedCustomTheme());
        surfaceColorPicker.setOnAction(e -> saveEditedCustomTheme());
        rowAltColorPicker.setOnAction(e -> saveEditedCustomTheme());
        textColorPicker.setOnAction(e -> saveEditedCustomTheme());
        fontFamilyComboBox.setOnAction(e -> saveEditedCustomTheme());
        fontSizeDebounce.setOnFinished(e -> saveEditedCustomTheme());
        // The spinner's value can also be set by refreshEditingFields(), so the check keeps a
        // theme load from scheduling a save.
        fontSizeSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (refreshing) {
                return;
            }
            fontSizeDebounce.playFromStart();
        });

        refresh();

        // The theme list is reloaded each time this view gets a parent again, so themes added or
        // changed elsewhere appear when the page is shown again.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                refresh();
            }
        });
    }

    /**
     * If no option has the current theme id, no value is selected here, and the editors then stay
     * disabled.
     */
    private void refresh() {
        refreshing = true;
        String currentId = ThemeManager.getCurrentThemeId();
        List<ThemeOption> options = ThemeManager.listThemeOptions();
        themeComboBox.setItems(FXCollections.observableArrayList(options));
        options.stream()
                .filter(option -> option.getId().equals(currentId))
                .findFirst()
                .ifPresent(themeComboBox::setValue);
        refreshing = false;
        refreshEditingFields();
    }

    /**
     * Cancelling a pending font size save first keeps it from firing against the theme being
     * loaded now.
     */
    private void refreshEditingFields() {
        fontSizeDebounce.stop();
        ThemeOption selected = themeComboBox.getValue();
        boolean custom = selected != null && selected.isCustom();
        resetButton.setDisable(!custom);
        deleteThemeButton.setDisable(!custom);
        nameField.setDisable(!custom);
        accentColorPicker.setDisable(!custom);
        backgroundColorPicker.setDisable(!custom);
        surfaceColorPicker.setDisable(!custom);
        rowAltColorPicker.setDisable(!custom);
        textColorPicker.setDisable(!custom);
        fontFamilyComboBox.setDisable(!custom);
        fontSizeSpinner.setDisable(!custom);

        // ColorPicker and ComboBox fire their action when their value is set, so the flag must
        // cover the setters below or each load would save the theme.
        refreshing = true;
        if (custom) {
            CustomTheme theme = ThemeManager.listCustomThemes().stream()
                    .filter(t -> t.id().equals(selected.getId()))
                    .findFirst()
                    .orElse(null);
            // The snapshot changes only when a different custom theme is selected: select A,
            // change its accent, and reloading A keeps the snapshot with the old accent.
            if (!selected.getId().equals(snapshotThemeId)) {
                editingSnapshot = theme;
                snapshotThemeId = selected.getId();
            }
            editingLabel.setText("Editing: " + selected);
            // With no stored theme for the selected id, the label updates but the editors keep
            // their previous values.
            if (theme != null) {
                nameField.setText(theme.name());
                accentColorPicker.setValue(Color.web(theme.accent()));
                backgroundColorPicker.setValue(Color.web(theme.background()));
                surfaceColorPicker.setValue(Color.web(theme.surface()));
                rowAltColorPicker.setValue(Color.web(theme.rowAlt()));
                textColorPicker.setValue(Color.web(theme.text()));
                fontFamilyComboBox.setValue(theme.fontFamily());
                // The stored size is rounded to the nearest integer for the spinner, so 13.6 shows
                // as 14.
                fontSizeSpinner.getValueFactory().setValue((int) Math.round(theme.fontSize()));
            }
        } else {
            // Clearing the snapshot makes handleReset() do nothing, and returning to a custom
            // theme takes a fresh snapshot.
            editingSnapshot = null;
            snapshotThemeId = null;
            editingLabel.setText("Editing: (not applicable to built-in themes)");
            nameField.clear();
        }
        refreshing = false;
    }

    /**
     * Writes the snapshot back and replaces the list entry so a renamed theme shows its old name
     * again, then reloads the editors from the stored theme; with no selection the index is -1 and
     * the list is left as it is.
     */
    @FXML
    private void handleReset() {
        if (editingSnapshot == null) {
            return;
        }
        ThemeManager.saveCustomTheme(editingSnapshot);
        refreshing = true;
        int index = themeComboBox.getSelectionModel().getSelectedIndex();
        if (index >= 0) {
            themeComboBox.getItems().set(index,
                    new ThemeOption(editingSnapshot.id(), editingSnapshot.name(), true));
            themeComboBox.getSelectionModel().select(index);
        }
        refreshing = false;
        refreshEditingFields();
    }

    /**
     * Builds the theme from the editors; a blank name is stored as "Custom" and a missing font
     * family as "System".
     */
    private void saveEditedCustomTheme() {
        if (refreshing) {
            return;
        }
        ThemeOption selected = themeComboBox.getValue();
        if (selected == null || !selected.isCustom()) {
            return;
        }
        String name = nameField.getText() == null || nameField.getText().isBlank() ? "Custom" : nameField.getText().trim();
        CustomTheme updated = new CustomTheme(
                selected.getId(),
                name,
                toHex(accentColorPicker.getValue()),
                toHex(backgroundColorPicker.getValue()),
                toHex(surfaceColorPicker.getValue()),
                toHex(rowAltColorPicker.getValue()),
                toHex(textColorPicker.getValue()),
                fontFamilyComboBox.getValue() == null ? "System" : fontFamilyComboBox.getValue(),
                fontSizeSpinner.getValue());
        ThemeManager.saveCustomTheme(updated);
        refreshing = true;
        // Setting a new ThemeOption at the index is what makes the list show the new name; the
        // index is selected again with the flag raised so the combo box action does not reload the
        // fields.
        int index = themeComboBox.getSelectionModel().getSelectedIndex();
        themeComboBox.getItems().set(index, new ThemeOption(updated.id(), updated.name(), true));
        themeComboBox.getSelectionModel().select(index);
        editingLabel.setText("Editing: " + updated.name());
        refreshing = false;
    }

    /**
     * A cancelled dialog or a blank name creates nothing; otherwise the theme is created with the
     * trimmed name and the list is rebuilt.
     */
    @FXML
    private void handleNewTheme() {
        TextInputDialog dialog = new TextInputDialog("My Theme");
        dialog.setTitle("New Custom Theme");
        dialog.setHeaderText("Create a new custom theme");
        dialog.setContentText("Name:");
        Optional<String> result = dialog.showAndWait();

        if (result.isEmpty() || result.get().isBlank()) {
            return;
        }
        ThemeManager.createCustomTheme(result.get().trim());
        refresh();
    }

    /**
     * Only custom themes can be deleted, and only when the user confirms with OK; the list is then
     * rebuilt from ThemeManager.
     */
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
        ThemeManager.deleteCustomTheme(selected.getId());
        refresh();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Display");
    }
}
