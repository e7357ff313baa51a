/*
 * Finds words shaped like translation keys (three or more dot-separated segments, such as
 * item.mod.name) in free text, and can replace them with looked-up translations. One TOKEN pattern
 * drives extraction, exact checks and resolution.
 */
package dev.frogs.stellarcrates.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslationKeys
{
    /**
     * The lookbehind and lookahead stop a match inside a longer word, right after a colon or slash
     * (as in namespaced IDs or paths), or just before a further dot.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "(?<![\\w:/])([A-Za-z_][A-Za-z0-9_-]*(?:\\.[A-Za-z0-9_-]+){2,})(?![\\w.])");

    private TranslationKeys()
    {
    }

    public static Set<String> extract(String raw)
    {
        Set<String> keys = new LinkedHashSet<>();
        // Legacy color codes are stripped first, so a key glued to a code, as in &aitem.x.y, is
        // found as item.x.y.
        String unstyled = (raw == null ? "" : raw).replaceAll("(?i)[&§](?:#[0-9a-f]{6}|[0-9a-fk-orx])", "");
        Matcher matcher = TOKEN.matcher(unstyled);
        // Collects at most 512 keys and skips any key over 256 chars; the returned set is
        // unmodifiable.
        while (matcher.find() && keys.size() < 512)
        {
            if (matcher.group().length() <= 256)
                keys.add(matcher.group());
        }
        return Set.copyOf(keys);
    }

    public static boolean exact(String raw)
    {
        return raw != null
                && raw.length() <= 256
                && TOKEN.matcher(raw).matches();
    }

    public static boolean itemKey(String key)
    {
        // key must not be null.
        return key.startsWith("item.") || key.startsWith("block.") || key.startsWith("entity.");
    }

    public static String resolve(
            String raw,
            Function<String, String> lookup,
            Function<String, String> missing)
    {
        String value = raw == null ? "" : raw;
        Matcher matcher = TOKEN.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            String key = matcher.group();
            // Keys over 256 chars skip the lookup. A translation that is null, blank or equal to
            // the key counts as missing and goes to the missing function; if that also gives
            // nothing usable, the key itself stays in place.
            String translated = key.length() <= 256 ? lookup.apply(key) : null;
            if (translated == null || translated.equals(key) || translated.isBlank())
                translated = missing.apply(key);
            // quoteReplacement keeps $ and \ in translations from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    translated == null || translated.isBlank() ? key : translated));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
