/*
 * Holds the "credit received" notification settings from the credit-received section of config.yml
 * and caches them per ConfigManager snapshot revision, like the other settings records. Per-ID
 * overrides are kept as raw nested maps and read through override(). render() fills a message
 * template with the player, amount, credit, crate, balance and source values.
 */
package dev.frogs.stellarcrates.config;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record CreditNotificationSettings(boolean enabled, boolean chat, boolean animation,
        int durationMillis, String message, Map<String, Object> overrides) {
    private static String revision = "";
    /**
     * Defaults from an empty config are in place before the first successful read.
     */
    private static CreditNotificationSettings cached = from(Map.of());

    public static synchronized CreditNotificationSettings current() {
        String next = ConfigManager.snapshot().revision();
        if (!next.equals(revision)) {
            try { cached = from(ConfigManager.auxiliary("config.yml")); revision = next; }
            catch (Exception failure) { throw new IllegalStateException("Could not read credit notification settings", failure); }
        }
        return cached;
    }

    static CreditNotificationSettings from(Map<String, Object> config) {
        Map<?, ?> values = config.get("credit-received") instanceof Map<?, ?> m ? m : Map.of();
        String message = values.get("message") == null
                ? "<gradient:#7DF9FF:#FFD166>+%amount% %credit%</gradient> &7received! &8(Balance: &f%balance%&8)"
                : values.get("message").toString();
        // Duration defaults to 3800 ms, keeps that value on unparsable text, and is then clamped,
        // so 500 becomes 1000 and 20000 becomes 10000.
        int duration = 3800;
        try { if (values.get("duration-ms") != null) duration = Integer.parseInt(values.get("duration-ms").toString()); }
        catch (NumberFormatException ignored) {}
        // Messages are cut to 2048 characters, and Map.copyOf throws NullPointerException on a
        // null override key or value, which current() rethrows as IllegalStateException.
        return new CreditNotificationSettings(bool(values, "enabled", true), bool(values, "chat", true),
                bool(values, "animation", true), Math.max(1000, Math.min(10000, duration)),
                message.substring(0, Math.min(2048, message.length())),
                values.get("overrides") instanceof Map<?, ?> map ? Map.copyOf((Map<String, Object>) map) : Map.of());
    }

    /**
     * Returns the nested map configured for this ID, or an empty map when it is absent or not a
     * map.
     */
    public Map<?, ?> override(String id) {
        return overrides.get(id) instanceof Map<?, ?> value ? value : Map.of();
    }

    private static boolean bool(Map<?, ?> values, String key, boolean fallback) {
        Object value = values.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value.toString());
    }

    /**
     * Substitutes in a single pass, so a placeholder appearing inside a substituted value is not
     * expanded again, and quoteReplacement keeps $ and \ literal; "+%amount% %credit%" with "5"
     * and "gems" gives "+5 gems". Map.of rejects any null argument.
     */
    public static String render(String template, String player, String amount,
            String credit, String crate, String balance, String source) {
        Map<String, String> placeholders = Map.of("player", player, "amount", amount,
                "credit", credit, "crate", crate, "balance", balance, "source", source);
        Matcher matcher = Pattern.compile("%(player|amount|credit|crate|balance|source)%").matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) matcher.appendReplacement(result, Matcher.quoteReplacement(placeholders.get(matcher.group(1))));
        matcher.appendTail(result);
        return result.toString();
    }
}
