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
 * Owns the active theme for the entire application and applies it to every
 * registered {@link Scene}.
 * <p>
 * A theme is a set of CSS color and font variables, set as an inline
 * {@code style} on each scene root so they cascade into the stylesheet rules.
 * Three built-in themes are provided, and the user can create, edit and delete
 * additional <em>custom</em> themes.
 * <p>
 * Each custom theme is persisted through {@link AppConfig} as individual
 * key/value entries under a {@code theme.custom.<id>.} prefix, alongside a
 * {@code theme.custom.ids} list and the active {@code theme.id}.
 * <p>
 * Usage: call {@link #register(Scene)} once per window scene, right after it
 * is created.
 */
public final class ThemeManager {

    /** {@link AppConfig} key for the active theme id (a built-in name or a custom-theme id). */
    private static final String KEY_THEME_ID = "theme.id";

    /** {@link AppConfig} key for the comma-separated, ordered list of custom-theme ids. */
    private static final String KEY_CUSTOM_IDS = "theme.custom.ids";

    /** Default colors used when a field is missing or blank (matches the light palette). */
    private static final String DEFAULT_ACCENT = "#1264B8";
    private static final String DEFAULT_BACKGROUND = "#F4F4F4";
    private static final String DEFAULT_SURFACE = "#FFFFFF";
    private static final String DEFAULT_TEXT = "#132A13";
    private static final String DEFAULT_ON_ACCENT_TEXT = "#FFFFFF";

    /** Default font family and size used when a field is missing or blank. */
    private static final String DEFAULT_FONT_FAMILY = "System";
    /**
     * Used when a stored or seeded size is missing, blank or not a number.
     */
    private static final double DEFAULT_FONT_SIZE = 13.0;

    /**
     * The fixed set of built-in (non-deletable) themes.
     */
    public enum BuiltInTheme {
        LIGHT("Light"),
        DARK("Dark"),
        FOREST("Forest");

        private final String label;

        BuiltInTheme(String label) {
            this.label = label;
        }

        /**
         * The label is for display only. The persisted id is name(), e.g. "LIGHT".
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A single entry in the theme picker: a stable id (a {@link BuiltInTheme}
     * name or a custom-theme id) plus the label shown to the user. Custom
     * entries are flagged as such.
     */
    public static final class ThemeOption {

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
        public boolean equals(Object other) {
            // Equality and hash use only the id, so a renamed custom theme still matches its
            // existing picker entry.
            return other instanceof ThemeOption option && option.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * The editable color set and font of one custom theme. Colors are stored
     * as "#RRGGBB" hex strings.
     */
    public record CustomTheme(
        String id, String name, String accent, String buttonText,
        String selection, String selectionText, String background, String surface,
        String rowAlt, String rowText, String text,
        String fontFamily, double fontSize
    ) {

    }

    /**
     * The root of every registered scene, held weakly so closed windows
     * can be garbage-collected. Stale entries are pruned lazily when applying.
     */
    private static final List<WeakReference<Parent>> REGISTERED_ROOTS = new CopyOnWriteArrayList<>();

    private ThemeManager() {
    }

    // ---------------------------------------------------------------------
    // Theme option catalogue (built-ins first, then custom themes)
    // ---------------------------------------------------------------------

    /**
     * Returns the full, ordered list of selectable themes: the built-ins
     * followed by any saved custom themes.
     */
    public static List<ThemeOption> listThemeOptions() {
        List<ThemeOption> options = new ArrayList<>();
        for (BuiltInTheme builtIn : BuiltInTheme.values()) {
            // The built-in option id is the enum name, which is the form stored under theme.id.
            options.add(new ThemeOption(builtIn.name(), builtIn.toString(), false));
        }
        for (CustomTheme custom : listCustomThemes()) {
            options.add(new ThemeOption(custom.id(), custom.name(), true));
        }
        return options;
    }

    /**
     * Returns the saved custom themes in their stored order.
     */
    public static List<CustomTheme> listCustomThemes() {
        List<String> ids = customThemeIds();
        List<CustomTheme> themes = new ArrayList<>();
        for (String id : ids) {
            // An id in the list with no stored fields still yields a theme, built from the
            // defaults and named "Custom".
            themes.add(loadCustomTheme(id));
        }
        return themes;
    }

    /**
     * Every {@code theme.custom.<id>.<field>} key written for a custom theme;
     * deleting a theme clears all of them.
     */
    private static final String[] THEME_FIELD_SUFFIXES = {
        "name", "accent", "buttonText", "selection", "selectionText",
        "background", "surface", "rowAlt", "rowText", "text",
        "fontFamily", "fontSize"
    };

    // ---------------------------------------------------------------------
    // Custom-theme persistence
    // ---------------------------------------------------------------------

    /**
     * Creates a new custom theme seeded from the currently active theme's
     * colors and font, saves it, and makes it active.
     * <p>
     * The new theme's fields and the updated id list are written in one batch.
     *
     * @param name the name the user typed
     * @return the newly created theme
     */
    public static CustomTheme createCustomTheme(String name) {
        // For a built-in seed, the map has no font entries, because only custom themes get
        // andFont. The new theme therefore starts at "System" and 13.0. A custom seed's "14.0px"
        // becomes 14.0.
        Map<String, String> seed = colorsAndFontFor(getCurrentThemeId());
        // Ids are stored comma-joined, and this form contains no comma.
        String id = "custom-" + System.currentTimeMillis();
        // The seeded font size carries a "px" suffix, which must go before parsing.
        String seedFontSize = seed.get("-fx-font-size");
        CustomTheme theme = new CustomTheme(
            id, name,
            seed.getOrDefault("-accent-color", DEFAULT_ACCENT),
            seed.getOrDefault("-button-text-color", DEFAULT_ON_ACCENT_TEXT),
            seed.getOrDefault("-selection-color", DEFAULT_ACCENT),
            seed.getOrDefault("-selection-text-color", DEFAULT_ON_ACCENT_TEXT),
            seed.getOrDefault("-bg-color", DEFAULT_BACKGROUND),
            seed.getOrDefault("-surface-color", DEFAULT_SURFACE),
            seed.getOrDefault("-row-alt-color", DEFAULT_BACKGROUND),
            seed.getOrDefault("-row-text-color", DEFAULT_TEXT),
            seed.getOrDefault("-text-color", DEFAULT_TEXT),
            seed.getOrDefault("-fx-font-family", DEFAULT_FONT_FAMILY),
            parseDouble(seedFontSize == null ? null : seedFontSize.replace("px", ""), DEFAULT_FONT_SIZE)
        );

        Map<String, String> values = themeFieldValues(theme);
        List<String> ids = customThemeIds();
        ids.add(id);
        // The updated id list goes into the same batch as the new theme's fields.
        values.put(KEY_CUSTOM_IDS, String.join(",", ids));
        AppConfig.setValues(values);
        // This must follow the write. getCurrentThemeId accepts only ids in the stored list, so an
        // id not yet listed would read back as LIGHT and that is what would be applied.
        setCurrentThemeId(id);
        return theme;

    }

    /**
     * Saves an edited custom theme and, if it is the active theme, re-applies
     * its styles to every open window so the change is visible immediately.
     */
    public static void saveCustomTheme(CustomTheme theme) {
        // Only the field keys are written; the id list is left as it is. Re-applying is needed
        // only when this theme is active, because no other theme's style is on screen.
        AppConfig.setValues(themeFieldValues(theme));
        if (theme.id().equals(getCurrentThemeId())) {
            applyToAll();
        }
    }

    /**
     * Deletes a custom theme. If it was the active theme, the app falls back
     * to the Light built-in.
     */
    public static void deleteCustomTheme(String id) {
        String prefix = "theme.custom." + id + ".";
        Map<String, String> values = new LinkedHashMap<>();
        for (String field : THEME_FIELD_SUFFIXES) {
            // Each field key is written as null, in the same batch as the shortened id list.
            values.put(prefix + field, null);
        }

        List<String> ids = customThemeIds();
        ids.remove(id);
        values.put(KEY_CUSTOM_IDS, String.join(",", ids));
        AppConfig.setValues(values);

        if (id.equals(AppConfig.getValue(KEY_THEME_ID))) {
            setCurrentThemeId(BuiltInTheme.LIGHT.name());
        }
    }

    /**
     * Builds the config key/value entries for a custom theme's fields
     * (every stored field except the id list and active theme id), keyed
     * under {@code theme.custom.<id>.}.
     */
    private static Map<String, String> themeFieldValues(CustomTheme theme) {
        String prefix = "theme.custom." + theme.id() + ".";
        Map<String, String> values = new LinkedHashMap<>();
        values.put(prefix + "name", theme.name());
        values.put(prefix + "accent", theme.accent());
        values.put(prefix + "buttonText", theme.buttonText());
        values.put(prefix + "selection", theme.selection());
        values.put(prefix + "selectionText", theme.selectionText());
        values.put(prefix + "background", theme.background());
        values.put(prefix + "surface", theme.surface());
        values.put(prefix + "rowAlt", theme.rowAlt());
        values.put(prefix + "rowText", theme.rowText());
        values.put(prefix + "text", theme.text());
        values.put(prefix + "fontFamily", theme.fontFamily());
        // The size is stored as e.g. "13.0" and read back through parseDouble.
        values.put(prefix + "fontSize", String.valueOf(theme.fontSize()));
        return values;
    }

    // ---------------------------------------------------------------------
    // Active-theme persistence
    // ---------------------------------------------------------------------

    /**
     * Returns the id of the currently stored theme, defaulting to {@link BuiltInTheme#LIGHT}
     * when no theme has been stored yet or when the stored id no longer exists.
     */
    public static String getCurrentThemeId() {
        String stored = AppConfig.getValue(KEY_THEME_ID);
        if (stored == null) {
            return BuiltInTheme.LIGHT.name();
        }
        // A stored id that is neither built-in nor in the current id list falls back to LIGHT. The
        // stored key itself is not rewritten.
        if (isBuiltIn(stored) || customThemeIds().contains(stored)) {
            return stored;
        }
        return BuiltInTheme.LIGHT.name();
    }

    /**
     * Persists the active theme and immediately re-applies it to every open scene.
     *
     * @param id a {@link BuiltInTheme} name or a custom-theme id
     */
    public static void setCurrentThemeId(String id) {
        // applyToAll re-reads the id through getCurrentThemeId. An id that fails validation is
        // stored as given but applied as LIGHT.
        AppConfig.setValue(KEY_THEME_ID, id);
        applyToAll();
    }

    /**
     * Whether {@code id} names one of the fixed built-in themes.
     */
    public static boolean isBuiltIn(String id) {
        for (BuiltInTheme builtIn : BuiltInTheme.values()) {
            if (builtIn.name().equals(id)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Binding and applying
    // ---------------------------------------------------------------------

    /**
     * Binds a scene to the theme system and immediately applies the current theme
     * to it. Call this once, right after the scene is created.
     *
     * @param scene the scene to theme
     */
    public static void register(Scene scene) {
        // Only the root present at this moment is tracked, so the scene's root must be set before
        // this call. The reference is weak, so a closed window does not stay reachable from here.
        REGISTERED_ROOTS.add(new WeakReference<>(scene.getRoot()));
        // Only the new root is styled here; other registered roots already carry the current
        // style.
        scene.getRoot().setStyle(buildStyle(getCurrentThemeId()));
    }

    /**
     * Re-applies the current theme's style string to every registered scene
     * root, pruning any roots that have since been garbage-collected.
     */
    private static void applyToAll() {
        // The style string is built once and shared by every root.
        String style = buildStyle(getCurrentThemeId());
        for (WeakReference<Parent> ref : REGISTERED_ROOTS) {
            Parent root = ref.get();
            if (root != null) {
                root.setStyle(style);
            }
        }
        // Pruning happens after the loop. CopyOnWriteArrayList iterates a snapshot, so
        // registrations made during a pass are neither lost nor a cause of concurrent-modification
        // errors.
        REGISTERED_ROOTS.removeIf(ref -> ref.get() == null);
    }

    // ---------------------------------------------------------------------
    // Theme definitions
    // ---------------------------------------------------------------------

    /** The ordered list of custom-theme ids (empty when none are saved). */
    private static List<String> customThemeIds() {
        String raw = AppConfig.getValue(KEY_CUSTOM_IDS);
        if (raw == null || raw.isBlank()) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        // Blank pieces are dropped, so "a,,b" and "a,b," both give [a, b]. Pieces are not trimmed.
        for (String id : raw.split(",")) {
            if (!id.isBlank()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Loads one custom theme from stored values, falling back to defaults. */
    private static CustomTheme loadCustomTheme(String id) {
        String prefix = "theme.custom." + id + ".";
        // These three are resolved first because other fields default to them: selection falls
        // back to accent, rowAlt to background, and rowText to text.
        String background = orDefault(AppConfig.getValue(prefix + "background"), DEFAULT_BACKGROUND);
        String accent = orDefault(AppConfig.getValue(prefix + "accent"), DEFAULT_ACCENT);
        String text = orDefault(AppConfig.getValue(prefix + "text"), DEFAULT_TEXT);
        return new CustomTheme(
            id,
            orDefault(AppConfig.getValue(prefix + "name"), "Custom"),
            accent,
            orDefault(AppConfig.getValue(prefix + "buttonText"), DEFAULT_ON_ACCENT_TEXT),
            orDefault(AppConfig.getValue(prefix + "selection"), accent),
            orDefault(AppConfig.getValue(prefix + "selectionText"), DEFAULT_ON_ACCENT_TEXT),
            background,
            orDefault(AppConfig.getValue(prefix + "surface"), DEFAULT_SURFACE),
            orDefault(AppConfig.getValue(prefix + "rowAlt"), background),
            orDefault(AppConfig.getValue(prefix + "rowText"), text),
            text,
            orDefault(AppConfig.getValue(prefix + "fontFamily"), DEFAULT_FONT_FAMILY),
            parseDouble(AppConfig.getValue(prefix + "fontSize"), DEFAULT_FONT_SIZE)
        );
    }

    /**
     * Builds the inline {@code -name: value; ...} style string for a theme by
     * serializing the resolved colors and font from {@link #colorsAndFontFor}. This covers both the app's
     * own color variables and the JavaFX {@code -fx-*} overrides that color
     * the default controls.
     */
    private static String buildStyle(String themeId) {
        Map<String, String> vars = colorsAndFontFor(themeId);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("; ");
        }
        return sb.toString();
    }

    /**
     * Resolves the full color-and-font variable map for a theme. Built-ins return their
     * hardcoded palettes; custom themes derive their {@code -fx-*} overrides
     * from the fields the user picked.
     * <p>
     * Returned as a {@link LinkedHashMap} (which it is, through the fluent builders)
     * so {@link #buildStyle} emits declarations in a stable, readable order.
     */
    private static Map<String, String> colorsAndFontFor(String themeId) {
        if (isBuiltIn(themeId)) {
            // valueOf cannot fail here, because isBuiltIn matched the exact enum name.
            return switch (BuiltInTheme.valueOf(themeId)) {
                case LIGHT -> appColors("#1264B8", "#FFFFFF", "#1264B8", "#FFFFFF",
                    "#F4F4F4", "#FFFFFF", "#F4F4F4", "#132A13", "#132A13",
                    "#666666", "#999999", "#C0392B", "#AAAAAA")
                    .andFxBase("#ececec", "#F4F4F4", "#FFFFFF", "#F4F4F4",
                        "#1264B8", "#132A13", "#333333");
                case DARK -> appColors("#3B82C4", "#FFFFFF", "#3B82C4", "#FFFFFF",
                    "#121212", "#1E1E1E", "#121212", "#ECECEC", "#ECECEC",
                    "#B0B0B0", "#8A8A8A", "#E74C3C", "#000000")
                    .andFxBase("#2B2B2B", "#1E1E1E", "#2A2A2A", "#121212",
                        "#3B82C4", "#ECECEC", "#CCCCCC");
                case FOREST -> appColors("#2E7D32", "#FFFFFF", "#2E7D32", "#FFFFFF",
                    "#F1F8F1", "#FFFFFF", "#F1F8F1", "#132A13", "#132A13",
                    "#5B6F5B", "#7C8F7C", "#C0392B", "#AAAAAA")
                    .andFxBase("#ececec", "#F1F8F1", "#FFFFFF", "#F1F8F1",
                        "#2E7D32", "#132A13", "#333333");
            };
        }

        // Any id that is not built-in is loaded as a custom theme, so an unknown id resolves to
        // all defaults.
        CustomTheme custom = loadCustomTheme(themeId);
        // Interpolate the muted text colors from the user's text color so they
        // stay legible against light or dark custom backgrounds.
        Color txt = Color.web(custom.text());
        // Color.web throws IllegalArgumentException for a stored text value it cannot parse.
        // Mixing black 45% toward gray gives #3A3A3A, and the 65% mix below gives #535353.
        String muted = toHex(txt.interpolate(Color.GRAY, 0.45));
        String mutedFx = toHex(txt.interpolate(Color.GRAY, 0.65));

        // Danger and shadow colors are fixed for custom themes. Only custom themes get font
        // declarations; built-ins keep the stylesheet font.
        return appColors(
                custom.accent(), custom.buttonText(), custom.selection(), custom.selectionText(),
                custom.background(), custom.surface(), custom.rowAlt(), custom.rowText(),
                custom.text(), muted, mutedFx, "#E74C3C", "#AAAAAA")
            .andFxBase(
                custom.surface(), custom.background(), custom.surface(), custom.rowAlt(),
                custom.accent(), custom.text(), muted)
            .andFont(custom.fontFamily(), custom.fontSize());
    }

    // ---------------------------------------------------------------------
    // Palette / font helpers
    // ---------------------------------------------------------------------

    /**
     * An ordered map of CSS declarations to emit into the theme style string.
     * A dedicated type (rather than a raw {@link LinkedHashMap}) so the fluent
     * {@link #andFxBase} / {@link #andFont} continuations can be chained.
     */
    private static final class ColorSet extends LinkedHashMap<String, String> {

        /**
         * Appends the {@code -fx-*} overrides that drive the stock JavaFX
         * controls (base/background/accent/text), returning {@code this} for
         * chaining.
         */
        ColorSet andFxBase(String base, String background, String controlInner,
                           String controlInnerAlt, String accent, String darkText, String midText) {
            put("-fx-base", base);
            put("-fx-background", background);
            put("-fx-control-inner-background", controlInner);
            put("-fx-control-inner-background-alt", controlInnerAlt);
            put("-fx-accent", accent);
            put("-fx-focus-color", accent);
            put("-fx-dark-text-color", darkText);
            put("-fx-mid-text-color", midText);
            return this;
        }

        /**
         * Appends the family and size. The family is quoted, with any quotes
         * inside it removed, and the size gets a {@code px} suffix.
         */
        ColorSet andFont(String family, double size) {
            // Quotes are stripped so the family cannot end the quoted value early: My "Font"
            // becomes "My Font".
            put("-fx-font-family", "\"" + family.replace("\"", "") + "\"");
            // The size is written as e.g. "13.0px". createCustomTheme strips this suffix when
            // seeding from it.
            put("-fx-font-size", size + "px");
            return this;
        }
    }

    /**
     * Builds the map of the app's own color variables, in stable
     * order, from already-resolved hex colors.
     */
    private static ColorSet appColors(String accent, String buttonText, String selection,
                                       String selectionText, String background, String surface,
                                       String rowAlt, String rowText, String text,
                                       String textMuted, String textSecondary, String danger, String shadowColor) {
        ColorSet vars = new ColorSet();
        vars.put("-accent-color", accent);
        vars.put("-button-text-color", buttonText);
        vars.put("-selection-color", selection);
        vars.put("-selection-text-color", selectionText);
        vars.put("-bg-color", background);
        vars.put("-surface-color", surface);
        vars.put("-row-alt-color", rowAlt);
        vars.put("-row-text-color", rowText);
        vars.put("-text-color", text);
        vars.put("-text-muted-color", textMuted);
        vars.put("-text-secondary-color", textSecondary);
        vars.put("-danger-color", danger);
        vars.put("-shadow-color", shadowColor);
        return vars;
    }

    /**
     * Formats a {@link Color} as an uppercase {@code #RRGGBB} hex string.
     */
    public static String toHex(Color color) {
        // Each 0..1 channel is scaled to 0..255 and rounded, so 0.5 becomes 128 (80). Opacity is
        // dropped.
        return String.format("#%02X%02X%02X",
            (int) Math.round(color.getRed() * 255),
            (int) Math.round(color.getGreen() * 255),
            (int) Math.round(color.getBlue() * 255));
    }

    private static double parseDouble(String value, double fallback) {
        // Null, blank and unparsable input all give the fallback rather than an exception.
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String orDefault(String value, String fallback) {
        // A whitespace-only stored value counts as missing.
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
