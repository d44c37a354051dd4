/*
 * Converts amounts and dates to and from locale-dependent text, and supplies JavaFX helpers for
 * filtering amount input and styling negative amounts. Apart from dateConverter, every method
 * builds its formatter from Locale.getDefault() on each call, so nothing is cached. Amounts always
 * use two fraction digits. Date patterns come from the locale's short date format: they are
 * normalized to two-digit fields for display and loosened for parsing.
 */
package com.zalrilin.pocketfuzz.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

public final class Formats {
    private static final String NEGATIVE_AMOUNT_STYLE_CLASS = "negative-amount";

    private Formats() {
    }

    /**
     * Formatting and parsing share this setup, so both use the same locale separators; exactly two
     * decimals means 3.5 shows as 3.50.
     */
    private static NumberFormat amountFormat() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format;
    }

    public static String formatAmount(double amount) {
        return amountFormat().format(amount);
    }

    /**
     * Like formatAmount(), but without grouping separators, for pre-filling
     * editable amount fields.
     */
    public static String formatAmountForEditing(double amount) {
        // Example in a US locale: 1234.5 gives "1234.50" here, versus "1,234.50" from
        // formatAmount.
        NumberFormat format = amountFormat();
        format.setGroupingUsed(false);
        return format.format(amount);
    }

    /**
     * Returns null for null, blank or unparseable text. parse reads as far as it can, so "12.5x"
     * yields 12.5. The result is then rounded half-up to two decimals, so 1.005 becomes 1.01.
     */
    public static Double parseAmount(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            Number parsed = amountFormat().parse(text.trim());
            return BigDecimal.valueOf(parsed.doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rejects any edit whose full resulting text isn't an optional minus, then digits, then at
     * most two digits after the locale's decimal separator; grouping separators are refused.
     * Partial states such as "", "-" and "12." match, so the user can keep typing.
     */
    public static TextFormatter<String> amountInputFormatter() {
        char decimalSeparator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        Pattern pattern = Pattern.compile("-?\\d*(" + Pattern.quote(String.valueOf(decimalSeparator)) + "\\d{0,2})?");
        return new TextFormatter<>(change -> pattern.matcher(change.getControlNewText()).matches() ? change : null);
    }

    public static void styleNegativeAmount(Node node, double amount) {
        // Removing first avoids a duplicate class on repeated calls, and clears the class when the
        // amount is zero or positive.
        node.getStyleClass().remove(NEGATIVE_AMOUNT_STYLE_CLASS);
        if (amount < 0) {
            node.getStyleClass().add(NEGATIVE_AMOUNT_STYLE_CLASS);
        }
    }

    private static DateTimeFormatter dateFormatter() {
        Locale locale = Locale.getDefault();
        return DateTimeFormatter.ofPattern(shortNumericDatePattern(locale), locale);
    }

    /**
     * Derives a fixed-width numeric date pattern from the locale's own short
     * date format, keeping its field order and separators but normalizing
     * month, day and year runs to "MM"/"dd"/"yy". Falls back to "MM/dd/yy"
     * when the locale's format isn't a SimpleDateFormat.
     */
    private static String shortNumericDatePattern(Locale locale) {
        DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String pattern = shortFormat instanceof SimpleDateFormat
                ? ((SimpleDateFormat) shortFormat).toPattern()
                : "MM/dd/yy";
        // Example: "M/d/yy" becomes "MM/dd/yy" and "dd.MM.yyyy" becomes "dd.MM.yy", so displayed
        // years always have two digits.
        return pattern.replaceAll("M+", "MM").replaceAll("d+", "dd").replaceAll("y+", "yy");
    }

    public static String formatDate(LocalDate date) {
        return date == null ? "" : dateFormatter().format(date);
    }

    private static DateTimeFormatter lenientDateFormatter() {
        Locale locale = Locale.getDefault();
        // Single-letter "M"/"d" accept one or two digits when parsing, so
        // input like "5/4/26" doesn't have to be padded out.
        String pattern = shortNumericDatePattern(locale).replace("MM", "M").replace("dd", "d");
        return DateTimeFormatter.ofPattern(pattern, locale);
    }

    /**
     * Needed because "yy" is a fixed two-digit field that maps to 2000–2099, so "5/4/2026" only
     * parses with this "yyyy" variant.
     */
    private static DateTimeFormatter lenientDateFormatterFullYear() {
        Locale locale = Locale.getDefault();
        String pattern = shortNumericDatePattern(locale)
                .replace("MM", "M")
                .replace("dd", "d")
                .replace("yy", "yyyy");
        return DateTimeFormatter.ofPattern(pattern, locale);
    }

    /**
     * The formatters are created once here, so a converter keeps the locale that was the default
     * when it was built.
     */
    public static StringConverter<LocalDate> dateConverter() {
        DateTimeFormatter formatter = dateFormatter();
        DateTimeFormatter parseFormatter = lenientDateFormatter();
        DateTimeFormatter parseFormatterFullYear = lenientDateFormatterFullYear();
        return new StringConverter<>() {
            @Override
            public String toString(LocalDate date) {
                return date == null ? "" : formatter.format(date);
            }

            @Override
            public LocalDate fromString(String string) {
                if (string == null || string.isBlank()) {
                    return null;
                }
                String trimmed = string.trim();
                try {
                    // In an M/d/yy locale, "5/4/26" parses as 2026-05-04 here, while "5/4/2026"
                    // fails and is retried below.
                    return LocalDate.parse(trimmed, parseFormatter);
                } catch (DateTimeParseException ignored) {
                    // Fall through to the full 4-digit year attempt.
                }
                try {
                    return LocalDate.parse(trimmed, parseFormatterFullYear);
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
        };
    }
}
