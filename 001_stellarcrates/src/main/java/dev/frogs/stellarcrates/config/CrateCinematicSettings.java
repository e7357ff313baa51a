/*
 * Reads the cinematic and crate-battle flags from the ui and crate-battles sections of config.yml.
 * current() rereads the file only when ConfigManager's snapshot revision differs from the one last
 * loaded. It is synchronized, so concurrent callers share one reload. A failed read throws
 * IllegalStateException and leaves the cache and revision unchanged, so the next call tries again.
 */
package dev.frogs.stellarcrates.config;

import java.util.Map;

public record CrateCinematicSettings(boolean serverWide, boolean battleCinema,
        boolean battlesEnabled, int maxRounds, int maxOpenings) {
    private static String revision = "";
    /**
     * These starting values equal what from() yields for an empty config.
     */
    private static CrateCinematicSettings cached = new CrateCinematicSettings(true, true, true, 50, 500);

    public static synchronized CrateCinematicSettings current() {
        String next = ConfigManager.snapshot().revision();
        if (!revision.equals(next)) {
            try {
                cached = from(ConfigManager.auxiliary("config.yml"));
                revision = next;
            } catch (Exception error) {
                throw new IllegalStateException("Unable to load crate cinematic/battle settings", error);
            }
        }
        return cached;
    }

    static CrateCinematicSettings from(Map<String, Object> config) {
        // A missing section, or one that is not a map, is treated as empty, so every default
        // applies.
        Map<?, ?> ui = config.get("ui") instanceof Map<?, ?> value ? value : Map.of();
        Map<?, ?> battle = config.get("crate-battles") instanceof Map<?, ?> battleValue ? battleValue : Map.of();
        return new CrateCinematicSettings(
                bool(ui, "server-wide-cinematics", true), bool(ui, "battle-cinematics", true),
                bool(battle, "enabled", true),
                number(battle, "max-rounds", 50, 50), number(battle, "max-openings-per-player", 500, 500));
    }

    private static boolean bool(Map<?, ?> data, String key, boolean fallback) {
        Object value = data.get(key);
        // Any text other than "true" (ignoring case) reads as false, so "yes" gives false.
        return value == null ? fallback : Boolean.parseBoolean(value.toString());
    }

    /**
     * Parsed values are clamped to the range 1 to cap, so "80" gives 50 for max-rounds and "0"
     * gives 1; unparsable text returns the fallback.
     */
    private static int number(Map<?, ?> data, String key, int fallback, int cap) {
        Object value = data.get(key);
        if (value == null) return fallback;
        try { return Math.max(1, Math.min(cap, Integer.parseInt(value.toString()))); }
        catch (NumberFormatException error) { return fallback; }
    }
}
