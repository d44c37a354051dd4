/*
 * Backs a pop-up calculator that works left to right with no operator precedence. The field
 * accumulator holds the running result, pendingOperator holds the operator waiting for its right
 * operand, and startNewNumber says the next digit replaces the display instead of appending to it.
 * Buttons and typed keys go through the same helpers, and the display text itself is the current
 * operand, parsed when needed. Use Value hands the displayed number to a callback set by the
 * caller and hides the window; Cancel runs its own callback and hides it too.
 */
package com.zalrilin.pocketfuzz.Controllers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class CalculatorController implements Initializable {

    @FXML private TextField displayField;
    @FXML private Button useValueButton;

    private double accumulator;
    private String pendingOperator;
    /**
     * This is true after an operator, equals, clear or an initial value, so the next digit starts
     * a fresh operand.
     */
    private boolean startNewNumber = true;

    private Consumer<Double> onUseValue;
    private Runnable onCancel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        displayField.setFocusTraversable(false);

        // Key handlers go on the scene once it exists, so typing works anywhere in the window.
        // They replace any key handlers the scene already had.
        displayField.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.setOnKeyPressed(this::handleKeyPressed);
                newScene.setOnKeyTyped(this::handleKeyTyped);
            }
        });
    }

    public void setOnUseValue(Consumer<Double> onUseValue) {
        this.onUseValue = onUseValue;
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    /**
     * A null value leaves the display and accumulator untouched. With 12.5, the display shows
     * 12.5, and a following "+" takes it as the left operand.
     */
    public void setInitialValue(Double value) {
        if (value != null) {
            displayField.setText(formatForDisplay(value));
            accumulator = value;
            startNewNumber = true;
        }
    }

    @FXML
    private void handleDigit(ActionEvent event) {
        String digit = ((Button) event.getSource()).getText();
        appendDigit(digit);
    }

    @FXML
    private void handleDecimal() {
        clearErrorIfNeeded();
        if (startNewNumber) {
            displayField.setText("0.");
            startNewNumber = false;
        } else if (!displayField.getText().contains(".")) {
            displayField.setText(displayField.getText() + ".");
        }
    }

    @FXML
    private void handleSign() {
        clearErrorIfNeeded();
        String text = displayField.getText();
        // This toggles a leading minus; a bare "0" stays unsigned.
        if (text.startsWith("-")) {
            displayField.setText(text.substring(1));
        } else if (!"0".equals(text)) {
            displayField.setText("-" + text);
        }
    }

    @FXML
    private void handleBackspace() {
        if (startNewNumber) return; // don't undo a completed operation
        clearErrorIfNeeded();
        String text = displayField.getText();
        // Removing the last digit, or the digit after a lone minus as in "-7", resets the display
        // to "0" and starts a new number.
        if (text.length() > 1 && !(text.length() == 2 && text.startsWith("-"))) {
            displayField.setText(text.substring(0, text.length() - 1));
        } else {
            displayField.setText("0");
            startNewNumber = true;
        }
    }

    @FXML
    private void handleClear() {
        accumulator = 0;
        pendingOperator = null;
        startNewNumber = true;
        displayField.setText("0");
    }

    @FXML
    private void handleOperator(ActionEvent event) {
        String operator = ((Button) event.getSource()).getText();
        applyOperator(operator);
    }

    @FXML
    private void handleEquals() {
        clearErrorIfNeeded();
        applyPending();
        pendingOperator = null;
        startNewNumber = true;
    }

    @FXML
    private void handleUseValue() {
        // When the display shows Error, nothing goes to the callback, but the window still closes.
        if (onUseValue != null && !"Error".equals(displayField.getText())) {
            onUseValue.accept(currentValue());
        }
        closeWindow();
    }

    @FXML
    private void handleCancel() {
        if (onCancel != null) {
            onCancel.run();
        }
        closeWindow();
    }

    private void appendDigit(String digit) {
        clearErrorIfNeeded();
        // A display of exactly "0" is replaced rather than extended, so typing 0 then 5 gives 5,
        // not 05.
        if (startNewNumber || "0".equals(displayField.getText())) {
            displayField.setText(digit);
            startNewNumber = false;
        } else {
            displayField.setText(displayField.getText() + digit);
        }
    }

    private void applyOperator(String operator) {
        clearErrorIfNeeded();
        // An operator pressed right after another one only replaces it.
        if (!startNewNumber || pendingOperator == null) {
            applyPending();
        }
        pendingOperator = operator;
        startNewNumber = true;
    }

    /**
     * For 2 + 3 × 4, pressing × applies the pending + and shows 5, so = then gives 20, not 14.
     */
    private void applyPending() {
        double value = currentValue();
        if (pendingOperator == null) {
            accumulator = value;
        } else {
            // Operators are the button glyphs (−, ×, ÷), not ASCII characters. Division by zero
            // gives NaN and an overflow gives infinity, which are shown as "Error".
            accumulator = switch (pendingOperator) {
                case "+" -> accumulator + value;
                case "−" -> accumulator - value;
                case "×" -> accumulator * value;
                case "÷" -> value == 0 ? Double.NaN : accumulator / value;
                default -> value;
            };
        }
        displayField.setText(!Double.isFinite(accumulator) ? "Error" : formatForDisplay(accumulator));
    }

    private void handleKeyPressed(KeyEvent event) {
        switch (event.getCode()) {
            case ENTER -> { handleEquals(); event.consume(); }
            case BACK_SPACE -> { handleBackspace(); event.consume(); }
            case DELETE -> { handleClear(); event.consume(); }
            case ESCAPE -> { handleCancel(); event.consume(); }
            default -> {}
        }
    }

    private void handleKeyTyped(KeyEvent event) {
        String character = event.getCharacter();
        if (character == null || character.isEmpty()) return;
        switch (character) {
            case "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" -> {
                appendDigit(character);
                event.consume();
            }
            case "." -> { handleDecimal(); event.consume(); }
            case "+" -> { applyOperator("+"); event.consume(); }
            // Typed "-", "*", "x" and "/" are mapped to the button glyphs, so applyPending's
            // switch recognises them.
            case "-" -> { applyOperator("−"); event.consume(); }
            case "*", "x", "X" -> { applyOperator("×"); event.consume(); }
            case "/" -> { applyOperator("÷"); event.consume(); }
            case "=" -> { handleEquals(); event.consume(); }
            default -> {}
        }
    }

    private void clearErrorIfNeeded() {
        if ("Error".equals(displayField.getText())) {
            handleClear();
        }
    }

    /**
     * The display is parsed as the operand; text that isn't a number, such as "Error", reads as 0.
     */
    private double currentValue() {
        try {
            return Double.parseDouble(displayField.getText());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rounds to at most 10 decimals without exponent notation. For example, 10 ÷ 4 shows 2.5, 1 ÷
     * 3 shows 0.3333333333, and 1e12 shows 1000000000000. NaN and infinity must not reach this
     * method, and applyPending shows "Error" instead.
     */
    private String formatForDisplay(double value) {
        BigDecimal decimal = BigDecimal.valueOf(value)
                .setScale(10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        if (decimal.scale() < 0) {
            decimal = decimal.setScale(0);
        }
        return decimal.toPlainString();
    }

    private void closeWindow() {
        // This hides the window rather than closing it, and both Use Value and Cancel end here.
        displayField.getScene().getWindow().hide();
    }
}
