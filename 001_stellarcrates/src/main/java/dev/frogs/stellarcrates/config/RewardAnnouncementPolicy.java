/*
 * Reads the win-announcement settings from a config map, checks the message and fills in player
 * and reward names when a win is announced. settings() looks in the nested "announcement" map
 * first and falls back to the top-level keys. It converts the enabled flag strictly, uses the
 * default message when none is set, and validates the message before it returns a Settings record.
 * Because of that check, a stored message is one line with no control characters, and its only
 * placeholders are %player% and %reward%. render() then fills in those two tokens.
 */
package dev.frogs.stellarcrates.config;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads, validates and renders the optional raw-chat win announcement. */
public final class RewardAnnouncementPolicy {
    public static final String DEFAULT_MESSAGE =
            "<gradient:#FFD166:#FF6B6B>%player%</gradient> &ejust won &f%reward%&e!";

    /**
     * Counted in UTF-16 chars after trimming, so spaces around the message do not count toward the
     * 1024.
     */
    private static final int MAX_MESSAGE_LENGTH = 1024;
    /**
     * Matches a percent-delimited run of letters, digits, underscores or hyphens. For example,
     * "%player%" and "%world%" both match, and validateMessage then rejects "%world%". A lone
     * "100%" does not match at all.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_-]+)%");

    private RewardAnnouncementPolicy() {
    }

    /**
     * Reads the announcement setting. The nested "announcement" map wins; the top-level
     * "announce" and "announce-message" keys are used when the nested map lacks a field.
     */
    public static Settings settings(Map<String, Object> data) {
        // Null data gives an empty map, so every lookup falls through to the defaults. An
        // "announcement" value that is not a map throws in nested() instead.
        Map<?, ?> announcement = data == null ? Map.of() : nested(data.get("announcement"));
        // containsKey is used instead of a null check, so an explicit "enabled: null" in the
        // nested map still wins over "announce" and gives false.
        Object enabledValue = announcement.containsKey("enabled")
                ? announcement.get("enabled")
                : data == null ? null : data.get("announce");
        // An explicit null "message" in the nested map likewise wins over "announce-message" and
        // gives DEFAULT_MESSAGE.
        Object messageValue = announcement.containsKey("message")
                ? announcement.get("message")
                : data == null ? null : data.get("announce-message");
        boolean enabled = strictBoolean(enabledValue, false);
        // Values that are not strings are stringified, so a number 42 becomes the message "42".
        String message = messageValue == null ? DEFAULT_MESSAGE : String.valueOf(messageValue).trim();
        // Invalid settings throw IllegalArgumentException rather than falling back to a disabled
        // announcement.
        validateMessage(message);
        return new Settings(enabled, message);
    }

    /** Substitutes the player and reward names with line breaks stripped; other text remains raw. */
    public static String render(Settings settings, String playerName, String rewardName) {
        // render never reads the enabled flag, so callers must check it themselves.
        if (settings == null) {
            settings = new Settings(false, DEFAULT_MESSAGE);
        }
        // Each occurrence of the two tokens is replaced. Colour codes and gradient tags, in the
        // message and in the names, pass through as they are.
        return settings.message()
                .replace("%player%", safe(playerName))
                .replace("%reward%", safe(rewardName));
    }

    private static Map<?, ?> nested(Object value) {
        if (value == null) {
            return Map.of();
        }
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        throw new IllegalArgumentException("announcement must be a map with enabled and message fields");
    }

    /**
     * Null gives the fallback. A Boolean is used directly, and a string is accepted only as "true"
     * or "false" in any case. For example, "TRUE" gives true and "yes" throws.
     */
    private static boolean strictBoolean(Object value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return true;
        }
        if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return false;
        }
        throw new IllegalArgumentException("announcement.enabled must be true or false");
    }

    private static void validateMessage(String message) {
        if (message.isBlank()) {
            throw new IllegalArgumentException("announcement.message cannot be blank");
        }
        if (message.length() > MAX_MESSAGE_LENGTH) {
            throw new IllegalArgumentException("announcement.message exceeds " + MAX_MESSAGE_LENGTH + " characters");
        }
        // CR and LF would also fail the control-character loop below; this check comes first so
        // the error says "single line".
        if (message.indexOf('\r') >= 0 || message.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("announcement.message must be a single line");
        }
        for (int index = 0; index < message.length(); index++) {
            if (Character.isISOControl(message.charAt(index))) {
                throw new IllegalArgumentException("announcement.message contains a control character");
            }
        }
        Matcher matcher = PLACEHOLDER.matcher(message);
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            if (!placeholder.equals("player") && !placeholder.equals("reward")) {
                throw new IllegalArgumentException("unsupported announcement placeholder %" + placeholder + "%");
            }
        }
    }

    /**
     * Only CR and LF are removed from names. Other characters, including formatting codes, stay.
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\r", "").replace("\n", "");
    }

    /** Validated announcement settings. */
    public record Settings(boolean enabled, String message) {
    }
}
