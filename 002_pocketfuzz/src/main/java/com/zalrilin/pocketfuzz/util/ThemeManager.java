/*
 * Stores the active theme id and every custom theme in AppConfig, and turns the active theme into
 * one inline string of CSS variables that is set on each registered scene root. Data flows from
 * AppConfig keys through customThemeIds and loadCustomTheme to colorsAndFontFor, then buildStyle,
 * then setStyle on each root. Custom theme fields live under "theme.custom.<id>.<suffix>", and the
 * list of ids is kept as one comma-joined value. Any write that changes the active theme or its
 * fields must be stored before applyToAll runs, because the style is always rebuilt from
 * AppConfig.
 */
package com.zalrilin.pocketfuzz.util;

import com.zalrilin.pocketfuzz.db.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;

/**
 * Central theme system. Theming works through CSS variables set as the inline
 * style of each registered scene root, which JavaFX propagates to every
 * descendant, so switching the active variable set re-skins the UI live.
 *
 * <p>Three built-in themes ship by default (Light, Dark, Forest). Custom themes
 * are persisted as key/value pairs through {@link AppConfig}.
 */
public final class ThemeManager {

    /**
     * The constant name, not the display name, is the persisted theme id that isBuiltIn and
     * colorsAndFontFor match, so renaming a constant makes a stored id resolve to Light.
     */
    public enum BuiltInTheme {
        LIGHT("Light"),
        DARK("Dark"),
        FOREST("Forest");

        private final String displayName;

        BuiltInTheme(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /** A selectable theme — either a built-in palette or a user-defined one. */
    public static final class ThemeOption {
        /**
         * The id is the only identity: equals and hashCode ignore displayName and custom, so two
         * options with the same id compare equal even when their names differ.
         */
        private final String id;
        private final String displayName;
        private final boolean custom;

        public ThemeOption(String id, String displayName, boolean custom) {
            this.id = id;
            this.displayName = displayName;
            this.custom = custom;
        }

        public String getId() {
            return id;
        }

        public boolean isCustom() {
            return custom;
        }

        @Override
        public String toString() {
            return displayName;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ThemeOption other && other.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * A user-defined theme: the five editable color values plus a font family
     * and size.
     */
    public record CustomTheme(
            String id,
            String name,
            String accent,
            String background,
            String surface,
            String rowAlt,
            String text,
            String fontFamily,
            double fontSize) {
    }

    /**
     * The first key holds the selected theme id; the second holds the custom ids joined by commas
     * in creation order.
     */
    private static final String KEY_THEME_ID = "theme.id";
    private static final String KEY_CUSTOM_IDS = "theme.custom.ids";

    /**
     * These fallbacks fill any field that is missing or blank in storage, and any key that the
     * base theme's variable map does not contain.
     */
    private static final String DEFAULT_ACCENT = "#1264B8";
    private static final String DEFAULT_BACKGROUND = "#F4F4F4";
    private static final String DEFAULT_SURFACE = "#FFFFFF";
    private static final String DEFAULT_TEXT = "#132A13";
    private static final String DEFAULT_FONT_FAMILY = "System";
    private static final double DEFAULT_FONT_SIZE = 13.0;

    /**
     * Weak references keep a registered root from being held alive here, and the copy-on-write
     * list lets register add entries while applyToAll iterates.
     */
    private static final List<WeakReference<Parent>> REGISTERED_ROOTS = new CopyOnWriteArrayList<>();

    private ThemeManager() {
    }

    // --- Theme list / persistence ----------------------------------------

    public static List<ThemeOption> listThemeOptions() {
        // Built-ins come first in enum order, followed by custom themes in stored id order.
        List<ThemeOption> options = new ArrayList<>();
        for (BuiltInTheme theme : BuiltInTheme.values()) {
            options.add(new ThemeOption(theme.name(), theme.toString(), false));
        }
        for (CustomTheme custom : listCustomThemes()) {
            options.add(new ThemeOption(custom.id(), custom.name(), true));
        }
        return options;
    }

    public static List<CustomTheme> listCustomThemes() {
        List<String> ids = customThemeIds();
        List<CustomTheme> result = new ArrayList<>();
        for (String id : ids) {
            // A listed id with no stored fields still yields a theme, named "Custom" and filled
            // with default colors.
            result.add(loadCustomTheme(id));
        }
        return result;
    }

    /**
     * These suffixes must match the keys that themeFieldValues writes, because deleteCustomTheme
     * clears exactly this set.
     */
    private static final String[] THEME_FIELD_SUFFIXES =
            {"name", "accent", "background", "surface", "rowAlt", "text", "fontFamily", "fontSize"};

    /** Creates a new custom theme seeded from the currently active one, selects it, and returns it. */
    public static CustomTheme createCustomTheme(String name) {
        // Built-in maps have no font keys, because only custom themes call andFont, so a copy of
        // Dark gets accent #3B82C4, font System and size 13.0 (the "" value fails parsing). A copy
        // of a custom theme gets its quoted family with the quotes stripped, and "14.0px" becomes
        // 14.0.
        Map<String, String> base = colorsAndFontFor(getCurrentThemeId());
        // The "custom-" prefix keeps these ids from matching an enum constant name, so isBuiltIn
        // is false for them.
        String id = "custom-" + System.currentTimeMillis();
        CustomTheme theme = new CustomTheme(
                id,
                name,
                base.getOrDefault("-accent-color", DEFAULT_ACCENT),
                base.getOrDefault("-bg-color", DEFAULT_BACKGROUND),
                base.getOrDefault("-surface-color", DEFAULT_SURFACE),
                base.getOrDefault("-row-alt-color", DEFAULT_BACKGROUND),
                base.getOrDefault("-text-color", DEFAULT_TEXT),
                base.getOrDefault("-fx-font-family", DEFAULT_FONT_FAMILY).replace("\"", ""),
                parseDouble(base.getOrDefault("-fx-font-size", "").replace("px", ""), DEFAULT_FONT_SIZE));
        // One batched write for the whole theme plus the updated id list.
        Map<String, String> updates = themeFieldValues(theme);
        // The new id must be in the stored list before setCurrentThemeId runs; otherwise
        // getCurrentThemeId would not find it and would repaint with Light.
        List<String> ids = customThemeIds();
        ids.add(id);
        updates.put(KEY_CUSTOM_IDS, String.join(",", ids));
        AppConfig.setValues(updates);
        setCurrentThemeId(id);
        return theme;
    }

    /** Persists a custom theme and, if it is the active theme, repaints the UI. */
    public static void saveCustomTheme(CustomTheme theme) {
        // Fields are written before the repaint because applyToAll reloads the theme from
        // AppConfig rather than using this record.
        AppConfig.setValues(themeFieldValues(theme));
        if (theme.id().equals(getCurrentThemeId())) {
            applyToAll();
        }
    }

    /** Removes a custom theme, falling back to Light if it was active. */
    public static void deleteCustomTheme(String id) {
        String prefix = "theme.custom." + id + ".";
        // Every field key is written as null in the single batched update below.
        Map<String, String> updates = new LinkedHashMap<>();
        for (String suffix : THEME_FIELD_SUFFIXES) {
            updates.put(prefix + suffix, null);
        }
        List<String> ids = customThemeIds();
        ids.remove(id);
        updates.put(KEY_CUSTOM_IDS, String.join(",", ids));
        AppConfig.setValues(updates);
        // The raw stored value is read here because, with the id already gone from the list,
        // getCurrentThemeId would report Light and this check would never match.
        if (id.equals(AppConfig.getValue(KEY_THEME_ID))) {
            setCurrentThemeId(BuiltInTheme.LIGHT.name());
        }
    }

    /**
     * Keys are inserted in a fixed order, and the size is stored as text, for example 13.0 becomes
     * "13.0", which parseDouble reads back.
     */
    private static Map<String, String> themeFieldValues(CustomTheme theme) {
        String prefix = "theme.custom." + theme.id() + ".";
        Map<String, String> values = new LinkedHashMap<>();
        values.put(prefix + "name", theme.name());
        values.put(prefix + "accent", theme.accent());
        values.put(prefix + "background", theme.background());
        values.put(prefix + "surface", theme.surface());
        values.put(prefix + "rowAlt", theme.rowAlt());
        values.put(prefix + "text", theme.text());
        values.put(prefix + "fontFamily", theme.fontFamily());
        values.put(prefix + "fontSize", String.valueOf(theme.fontSize()));
        return values;
    }

    /**
     * A missing value, or an id that is neither built in nor listed, resolves to Light without
     * changing the stored value.
     */
    public static String getCurrentThemeId() {
        String stored = AppConfig.getValue(KEY_THEME_ID);
        if (stored == null) {
            return BuiltInTheme.LIGHT.name();
        }
        if (isBuiltIn(stored) || customThemeIds().contains(stored)) {
            return stored;
        }
        // The stored theme no longer exists — fall back to Light.
        return BuiltInTheme.LIGHT.name();
    }

    /**
     * The id is stored unchecked; an unknown id is repainted as Light by way of getCurrentThemeId.
     */
    public static void setCurrentThemeId(String id) {
        AppConfig.setValue(KEY_THEME_ID, id);
        applyToAll();
    }

    /**
     * The match is exact and case-sensitive against constant names, so "light" and null both
     * return false.
     */
    public static boolean isBuiltIn(String id) {
        for (BuiltInTheme builtIn : BuiltInTheme.values()) {
            if (builtIn.name().equals(id)) {
                return true;
            }
        }
        return false;
    }

    // --- Application -----------------------------------------------------

    /** Registers a scene so it is re-styled whenever the active theme changes, and applies the theme now. */
    public static void register(Scene scene) {
        // Only the root present at registration is tracked, and it is styled right away so it does
        // not wait for the next theme change.
        REGISTERED_ROOTS.add(new WeakReference<>(scene.getRoot()));
        scene.getRoot().setStyle(buildStyle(getCurrentThemeId()));
    }

    /**
     * The style string is built once for all roots, and references to collected roots are pruned
     * after the loop.
     */
    private static void applyToAll() {
        String style = buildStyle(getCurrentThemeId());
        for (WeakReference<Parent> ref : REGISTERED_ROOTS) {
            Parent root = ref.get();
            if (root != null) {
                root.setStyle(style);
            }
        }
        REGISTERED_ROOTS.removeIf(ref -> ref.get() == null);
    }

    // --- Internals -------------------------------------------------------

    private static List<String> customThemeIds() {
        // Blank entries are dropped, so "a,,b," gives [a, b]. Each call returns a new mutable
        // list, which callers add to or remove from before joining it back.
        String stored = AppConfig.getValue(KEY_CUSTOM_IDS);
        if (stored == null || stored.isBlank()) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        for (String id : stored.split(",")) {
            if (!id.isBlank()) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static CustomTheme loadCustomTheme(String id) {
        String prefix = "theme.custom." + id + ".";
        // Background is read first so that rowAlt can default to it instead of to a constant.
        String background = orDefault(AppConfig.getValue(prefix + "background"), DEFAULT_BACKGROUND);
        return new CustomTheme(
                id,
                orDefault(AppConfig.getValue(prefix + "name"), "Custom"),
                orDefault(AppConfig.getValue(prefix + "accent"), DEFAULT_ACCENT),
                background,
                orDefault(AppConfig.getValue(prefix + "surface"), DEFAULT_SURFACE),
                orDefault(AppConfig.getValue(prefix + "rowAlt"), background),
                orDefault(AppConfig.getValue(prefix + "text"), DEFAULT_TEXT),
                orDefault(AppConfig.getValue(prefix + "fontFamily"), DEFAULT_FONT_FAMILY),
                parseDouble(AppConfig.getValue(prefix + "fontSize"), DEFAULT_FONT_SIZE));
    }

    // --- Style building --------------------------------------------------

    private static String buildStyle(String themeId) {
        // Entries come out in insertion order, for example "-accent-color: #1264B8; -bg-color:
        // #F4F4F4; ", with font entries last for custom themes.
        Map<String, String> variables = colorsAndFontFor(themeId);
        StringBuilder style = new StringBuilder();
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            style.append(entry.getKey()).append(": ").append(entry.getValue()).append("; ");
        }
        return style.toString();
    }

    private static Map<String, String> colorsAndFontFor(String themeId) {
        if (isBuiltIn(themeId)) {
            // valueOf cannot fail here, because isBuiltIn has already confirmed the name.
            return switch (BuiltInTheme.valueOf(themeId)) {
                case LIGHT -> appColors(
                        "#1264B8", "#F4F4F4", "#FFFFFF", "#F4F4F4", "#132A13",
                        "#666666", "#999999", "#C0392B", "#AAAAAA")
                        .andFxBase("#ececec", "#F4F4F4", "#FFFFFF", "#F4F4F4", "#1264B8", "#132A13", "#333333");
                case DARK -> appColors(
                        "#3B82C4", "#121212", "#1E1E1E", "#121212", "#ECECEC",
                        "#B0B0B0", "#8A8A8A", "#E74C3C", "#000000")
                        .andFxBase("#2B2B2B", "#1E1E1E", "#2A2A2A", "#121212", "#3B82C4", "#ECECEC", "#CCCCCC");
                case FOREST -> appColors(
                        "#2E7D32", "#F1F8F1", "#FFFFFF", "#F1F8F1", "#132A13",
                        "#5B6F5B", "#7C8F7C", "#C0392B", "#AAAAAA")
                        .andFxBase("#ececec", "#F1F8F1", "#FFFFFF", "#F1F8F1", "#2E7D32", "#132A13", "#333333");
            };
        }
        // Any id that is not built in is treated as custom; one with no stored fields gets default
        // values.
        CustomTheme theme = loadCustomTheme(themeId);
        Color text = Color.web(theme.text());
        // Each RGB channel moves linearly toward gray, 45% of the way for muted text and 65% for
        // secondary text. For text #132A13, red goes 19→68 and green 42→81, giving #445144.
        String mutedText = toHex(text.interpolate(Color.GRAY, 0.45));
        String secondaryText = toHex(text.interpolate(Color.GRAY, 0.65));
        return appColors(
                theme.accent(), theme.background(), theme.surface(), theme.rowAlt(), theme.text(),
                mutedText, secondaryText, "#E74C3C", "#AAAAAA")
                .andFxBase(theme.surface(), theme.background(), theme.surface(), theme.rowAlt(),
                        theme.accent(), theme.text(), mutedText)
                .andFont(theme.fontFamily(), theme.fontSize());
    }

    /** Builds the application-level color variables of a theme. */
    private static ColorSet appColors(String accent, String bg, String surface, String rowAlt, String text,
                                      String mutedText, String secondaryText, String danger, String shadow) {
        ColorSet set = new ColorSet();
        set.put("-accent-color", accent);
        set.put("-bg-color", bg);
        set.put("-surface-color", surface);
        set.put("-row-alt-color", rowAlt);
        set.put("-text-color", text);
        set.put("-text-muted-color", mutedText);
        set.put("-text-secondary-color", secondaryText);
        set.put("-danger-color", danger);
        set.put("-shadow-color", shadow);
        return set;
    }

    /** A mutable variable/value set for a theme; chained and returned as itself. */
    private static final class ColorSet extends LinkedHashMap<String, String> {
        ColorSet andFxBase(String fxBase, String fxBackground, String fxControlInnerBackground,
                           String fxControlInnerBackgroundAlt, String fxAccent, String fxDarkText,
                           String fxMidText) {
            put("-fx-base", fxBase);
            put("-fx-background", fxBackground);
            put("-fx-control-inner-background", fxControlInnerBackground);
            put("-fx-control-inner-background-alt", fxControlInnerBackgroundAlt);
            put("-fx-accent", fxAccent);
            // The focus ring uses the same color as the accent.
            put("-fx-focus-color", fxAccent);
            put("-fx-dark-text-color", fxDarkText);
            put("-fx-mid-text-color", fxMidText);
            return this;
        }

        ColorSet andFont(String fontFamily, double fontSize) {
            // Quotes are removed and then added back around the name, so a family such as My Font
            // becomes "My Font" and spaces inside it survive in the CSS value.
            put("-fx-font-family", "\"" + fontFamily.replace("\"", "") + "\"");
            // The size is written with a px suffix, for example 13.0 becomes "13.0px";
            // createCustomTheme strips this suffix before parsing.
            put("-fx-font-size", fontSize + "px");
            return this;
        }
    }

    // --- Color helpers ---------------------------------------------------

    /** Formats a color as an uppercase {@code #RRGGBB} hex string. */
    public static String toHex(Color color) {
        // Each channel, in the 0–1 range, is scaled to 0–255 and rounded; Color.GRAY at 0.502
        // becomes 128, giving #808080.
        return String.format("#%02X%02X%02X",
                (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255),
                (int) Math.round(color.getBlue() * 255));
    }

    /**
     * Null, blank or unparsable input returns the fallback, so "13px" gives the fallback while
     * "14.5" gives 14.5.
     */
    private static double parseDouble(String value, double fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A blank string counts as missing, so a value stored as whitespace falls back to the default.
     */
    private static String orDefault(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
