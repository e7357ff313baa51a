/*
 * Holds the server-sent UI overrides for text, colours and integer options, and resolves lookups
 * against them. Each lookup tries the caller's scope, then "global", then the caller's fallback.
 * Overrides live in an immutable Snapshot behind a volatile field, which apply replaces wholesale
 * and readers copy to a local before reading. Alongside this, text lookups record each displayed
 * string per scope in a synchronized map. observed and seededText merge those recorded strings
 * with override keys and built-in strings to offer candidate text for editing. reset clears both
 * the snapshot and the record.
 */
package dev.frogs.stellarcrates.client.ui;

import dev.frogs.stellarcrates.client.network.UiCustomizationPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class ServerUiCustomization {
    /**
     * The unit-separator control character joins scope and key into one map key, like
     * "crate/astral_forge" + SEPARATOR + "Astral Forge". observe rejects control characters, so
     * recorded text never contains it.
     */
    private static final String SEPARATOR = "\u001F";
    /**
     * Maps each scope to its seen strings in first-seen order. It is only touched inside
     * synchronized methods, which share the class lock.
     */
    private static final Map<String, LinkedHashSet<String>> OBSERVED = new LinkedHashMap<>();
    /**
     * Replaced as a whole rather than mutated. Readers take one local copy so all lookups in a
     * call see the same snapshot.
     */
    private static volatile Snapshot snapshot = Snapshot.empty();

    private ServerUiCustomization() {}

    /** Clears the server overrides and the observed text cache. */
    public static synchronized void reset() {
        snapshot = Snapshot.empty();
        OBSERVED.clear();
    }

    /** Replaces the current snapshot with the payload's overrides when they pass validation. */
    public static void apply(UiCustomizationPayload payload) {
        if (payload != null) applySnapshot(payload.revision(), payload.text(), payload.colors(), payload.options());
    }

    /**
     * A rejected update, whether from a negative revision, a missing map or too many entries,
     * returns without error and leaves the previous snapshot in place. Map.copyOf inside Snapshot
     * throws if any key or value is null.
     */
    static void applySnapshot(long revision, Map<String, String> text, Map<String, Integer> colors, Map<String, Integer> options) {
        if (revision < 0 || text == null || colors == null || options == null
                || text.size() > 2048 || colors.size() > 512 || options.size() > 256) return;
        snapshot = new Snapshot(revision, text, colors, options);
    }

    /** Revision of the last applied snapshot. */
    public static long revision() { return snapshot.revision(); }

    /**
     * For a null original, both the lookup key and the fallback are the empty string. observe
     * ignores blank text, so nothing is recorded in that case.
     */
    public static String text(String scope, String original) {
        String raw = original == null ? "" : original;
        observe(scope, raw);
        Snapshot current = snapshot;
        // The scoped entry wins over the global one, and the raw text is returned when neither
        // exists.
        return current.text().getOrDefault(combined(scope, raw),
                current.text().getOrDefault(combined("global", raw), raw));
    }

    /**
     * Same scope-then-global-then-fallback chain as text, but keyed by a role name and without
     * recording anything.
     */
    public static int color(String scope, String role, int fallback) {
        Snapshot current = snapshot;
        return current.colors().getOrDefault(combined(scope, role),
                current.colors().getOrDefault(combined("global", role), fallback));
    }

    public static int option(String scope, String key, int fallback) {
        Snapshot current = snapshot;
        return current.options().getOrDefault(combined(scope, key),
                current.options().getOrDefault(combined("global", key), fallback));
    }

    public static CrateTheme.Palette cratePalette(String id, CrateTheme.Palette base) {
        String scope = "crate/" + id;
        return new CrateTheme.Palette(
                color(scope, "background_top", base.backgroundTop()),
                color(scope, "background_bottom", base.backgroundBottom()),
                color(scope, "panel", base.panel()),
                color(scope, "panel_alt", base.panelAlt()),
                color(scope, "primary", base.primary()),
                color(scope, "secondary", base.secondary()),
                color(scope, "highlight", base.highlight()),
                color(scope, "text", base.text()),
                color(scope, "muted", base.muted()),
                color(scope, "success", base.success()),
                color(scope, "danger", base.danger()));
    }

    public static CatalogTheme.Palette catalogPalette(String id, CatalogTheme.Palette base) {
        String scope = "catalog/" + id;
        return new CatalogTheme.Palette(
                color(scope, "top", base.top()), color(scope, "bottom", base.bottom()), color(scope, "ink", base.ink()),
                color(scope, "primary", base.primary()), color(scope, "secondary", base.secondary()),
                color(scope, "highlight", base.highlight()), color(scope, "muted", base.muted()));
    }

    /** Records displayed text per scope so seededText can offer it. */
    public static synchronized void observe(String scope, String raw) {
        // Only non-blank text of at most 240 characters with no control characters is recorded.
        if (scope == null || scope.isBlank() || raw == null || raw.isBlank()
                || raw.length() > 240 || raw.chars().anyMatch(Character::isISOControl)) return;
        LinkedHashSet<String> values = OBSERVED.computeIfAbsent(scope, ignored -> new LinkedHashSet<>());
        // Once a scope holds 512 strings, new ones are dropped and existing ones keep their order.
        if (values.size() < 512) values.add(raw);
    }

    /**
     * Result order is recorded global strings, then recorded scope strings, then keys from text
     * overrides in this scope or global. Duplicates keep their first position.
     */
    public static synchronized List<String> observed(String scope) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Set<String> global = OBSERVED.get("global"); if (global != null) result.addAll(global);
        Set<String> local = OBSERVED.get(scope); if (local != null) result.addAll(local);
        for (String combined : snapshot.text().keySet()) {
            Parts parts = parts(combined);
            // Malformed keys, with no separator or an empty scope, give null and are skipped.
            if (parts != null && (parts.scope().equals(scope) || parts.scope().equals("global"))) result.add(parts.key());
        }
        return List.copyOf(result);
    }

    /**
     * Missing text overrides return the empty string, while colorOverride and optionOverride
     * return null. None of the three falls back to global.
     */
    public static String textOverride(String scope, String key) { return snapshot.text().getOrDefault(combined(scope, key), ""); }
    public static Integer colorOverride(String scope, String key) { return snapshot.colors().get(combined(scope, key)); }
    public static Integer optionOverride(String scope, String key) { return snapshot.options().get(combined(scope, key)); }
    /**
     * Counts entries across all three maps whose key starts with the exact scope plus separator,
     * so global overrides are not included.
     */
    public static int overrideCount(String scope) {
        String prefix = scope + SEPARATOR; Snapshot current = snapshot;
        return (int) Stream.of(current.text().keySet(), current.colors().keySet(), current.options().keySet())
                .flatMap(set -> set.stream()).filter(key -> key.startsWith(prefix)).count();
    }

    public static List<String> seededText(String scope) {
        List<String> values = new ArrayList<>(List.of(
                "STELLARCRATES", "VIRTUAL REWARD OBSERVATORY", "ALL WORLDS", "CLAIMS", "HISTORY",
                "LOCKED ON", "SETTINGS", "CLOSE", "BALANCE", "COST", "STATUS", "FEATURED REWARD",
                "OPEN 1", "OPEN 5", "DELIVERED TO INVENTORY", "COMPLETED"));
        if (scope.startsWith("catalog/")) {
            CatalogTheme theme = CatalogTheme.from(scope.substring("catalog/".length()));
            values.add(theme.builtInLabel()); values.add(theme.builtInTagline());
        } else if (scope.startsWith("crate/")) {
            // CrateTheme.from falls back to EVENT_HORIZON, so an unknown crate id still adds that
            // theme's built-in label and tagline.
            CrateTheme theme = CrateTheme.from(scope.substring("crate/".length()));
            values.add(theme.builtInLabel()); values.add(theme.builtInTagline());
        }
        // Fixed and built-in strings come first, then observed strings not already present.
        LinkedHashSet<String> merged = new LinkedHashSet<>(values); merged.addAll(observed(scope));
        return List.copyOf(merged);
    }

    /** Formats an ARGB color as #AARRGGBB. */
    public static String hex(int color) { return String.format(Locale.ROOT, "#%08X", color); }
    /**
     * A null or blank scope maps to "global", which keeps lookups and stored keys aligned.
     */
    private static String combined(String scope, String key) { return (scope == null || scope.isBlank() ? "global" : scope) + SEPARATOR + key; }
    private static Parts parts(String value) {
        // An index below 1 covers both a missing separator (-1) and an empty scope (0).
        int index = value == null ? -1 : value.indexOf(SEPARATOR); return index < 1 ? null : new Parts(value.substring(0, index), value.substring(index + 1));
    }
    private record Parts(String scope, String key) {}
    private record Snapshot(long revision, Map<String, String> text, Map<String, Integer> colors, Map<String, Integer> options) {
        /**
         * Each map is copied into an immutable map, so later changes to the caller's maps do not
         * reach lookups.
         */
        Snapshot { text = Map.copyOf(new LinkedHashMap<>(text)); colors = Map.copyOf(new LinkedHashMap<>(colors));
            options = Map.copyOf(new LinkedHashMap<>(options)); }
        /**
         * The starting state and the state after reset has revision 0 and no overrides.
         */
        static Snapshot empty() { return new Snapshot(0, Map.of(), Map.of(), Map.of()); }
    }
}
