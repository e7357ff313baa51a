package dev.frogs.stellarcrates.config;

import java.util.regex.Pattern;

/**
 * Checks a reward's preview-icon before it is looked up as an item.
 */
final class PreviewIconValidator {
    private static final Pattern ITEM_ID = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    private PreviewIconValidator() {
    }

    /**
     * The trimmed item id, or "" when no icon is set. Anything that is not an item id throws.
     */
    static String validate(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (!clean.isEmpty() && !ITEM_ID.matcher(clean).matches()) {
            throw new IllegalArgumentException("preview-icon must be an item id such as minecraft:diamond");
        }
        return clean;
    }
}
