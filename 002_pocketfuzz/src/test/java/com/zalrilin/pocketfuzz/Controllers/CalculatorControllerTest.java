/*
 * Drives the calculator view by pressing its keys in order and reading the display field after
 * each run of presses. One view checks left-to-right evaluation with no precedence, sign toggling,
 * backspace, a replaced operator and the Error state. It also checks that Use Value passes only
 * numbers to the callback that collects them in used. A second view, seeded through
 * setInitialValue, checks that a division result is handed back and that an overflow turns into
 * Error.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.fire;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class CalculatorControllerTest {

    @Test
    void arithmeticRunsLeftToRightWithSignBackspaceAndErrors() {
        FxSupport.View<CalculatorController> view = FxSupport.load("/Fxml/Views/Calculator.fxml");
        Parent root = view.root();
        TextField display = FxSupport.get(view.controller(), "displayField");
        List<Double> used = new ArrayList<>();
        // Every value handed back through Use Value lands in used, so later asserts can check what
        // was passed and also that an Error passed nothing.
        FxSupport.run(() -> view.controller().setOnUseValue(used::add));

        press(root, "2", "+", "3", "×", "4", "=");
        assertEquals("20", onFx(display::getText), "no precedence: (2 + 3) x 4");
        // C clears the previous result first; 1.5 × 2 gives 3, then − 4 gives -1.
        press(root, "C", "1", ".", "5", "×", "2", "−", "4", "=");
        assertEquals("-1", onFx(display::getText));
        press(root, "±");
        assertEquals("1", onFx(display::getText));
        // The display holds a finished result here, not typed digits, so backspace must leave the
        // 1 as it is.
        press(root, "⌫");
        assertEquals("1", onFx(display::getText), "backspace leaves a result alone");
        press(root, "C", "1", "2", "3", "⌫");
        assertEquals("12", onFx(display::getText));
        // ± turns 12 into -12, and backspace drops the last digit, leaving -1.
        press(root, "±", "⌫");
        assertEquals("-1", onFx(display::getText));
        press(root, "⌫");
        assertEquals("0", onFx(display::getText), "a lone -1 backspaced gives 0");
        press(root, "±");
        assertEquals("0", onFx(display::getText), "0 is never negated");
        // The × pressed right after + takes its place, so this is 2 × 3 rather than an error or 2
        // + 3.
        press(root, "C", "2", "+", "×", "3", "=");
        assertEquals("6", onFx(display::getText), "a second operator replaces the first");
        press(root, "9", "÷", "0", "=");
        assertEquals("Error", onFx(display::getText));
        press(root, "Use Value");
        assertEquals(List.of(), used, "Error is never handed back");

        FxSupport.View<CalculatorController> again = FxSupport.load("/Fxml/Views/Calculator.fxml");
        CalculatorController second = again.controller();
        FxSupport.run(() -> {
            second.setOnUseValue(used::add);
            second.setInitialValue(10.0);
        });
        // The seeded 10 stands as the first operand, so 10 ÷ 4 = 2.5, which Use Value adds to
        // used, still empty after the earlier Error.
        press(again.root(), "÷", "4", "=", "Use Value");
        assertEquals(List.of(2.5), used);
        FxSupport.run(() -> second.setInitialValue(1e308));
        // 1e308 × 10 goes past the largest double, about 1.8e308, and the display must show Error
        // instead of a number.
        press(again.root(), "×", "1", "0", "=");
        assertEquals("Error", onFx(FxSupport.<TextField>get(second, "displayField")::getText), "an overflow is an error");
    }

    /**
     * Presses the keys one after another in the order given.
     */
    private static void press(Parent root, String... keys) {
        for (String key : keys) {
            fire(root, key);
        }
    }
}
