package dev.frogs.stellarcrates.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Readable English names for ids and translation keys that have no language entry.
 */
public final class ItemNameFallbackText {
    private ItemNameFallbackText() {
    }

    /**
     * Example: "item.pixelmon.ultra_ball" gives "Ultra Ball". When the key's last segment is blank,
     * the item path is used.
     */
    public static String fromTranslation(String translationKey, String itemPath) {
        String key = translationKey == null ? "" : translationKey;
        String last = key.substring(key.lastIndexOf('.') + 1);
        return readable(last.isBlank() ? itemPath : last);
    }

    /**
     * Example: "stellar_crates:keys/gold_key" and "goldKey" both give "Gold Key". Blank gives
     * "Unknown".
     */
    public static String readable(String raw) {
        String clean = raw == null ? "" : raw.trim();
        clean = clean.substring(clean.indexOf(':') + 1);
        clean = clean.substring(clean.lastIndexOf('/') + 1);
        List<String> words = new ArrayList<>();
        for (String word : clean.replaceAll("([a-z0-9])([A-Z])", "$1 $2").split("[_\\-. ]+")) {
            if (!word.isEmpty()) words.add(Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase(Locale.ROOT));
        }
        return words.isEmpty() ? "Unknown" : String.join(" ", words);
    }
}
