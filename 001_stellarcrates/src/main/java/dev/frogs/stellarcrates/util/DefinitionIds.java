/*
 * Brings definition IDs into namespace:path form, and strips the mod's own namespace back off for
 * command input and suggestions. Both the current and the legacy namespace count as the mod's own,
 * and normalize rewrites the legacy one to the current one.
 */
package dev.frogs.stellarcrates.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DefinitionIds
{
    public static final String NAMESPACE = "stellar_crates";
    public static final String LEGACY_NAMESPACE = "stellarcrates";
    private static final Pattern VALID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private DefinitionIds()
    {
    }

    /**
     * Normalizes a human-entered value to the canonical namespaced form.
     */
    public static String normalize(String raw)
    {
        // Case is folded and spaces become underscores before validation, so " Crate One" becomes
        // stellar_crates:crate_one.
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Null or blank input does not throw; it maps to the fixed unknown ID.
        if (clean.isBlank())
            return "stellar_crates:unknown";
        String candidate = clean.contains(":") ? clean : NAMESPACE + ":" + clean;
        // Any char outside lowercase letters, digits and _ . - (plus / in the path) throws, and so
        // does a second colon.
        if (!VALID.matcher(candidate).matches())
            throw new IllegalArgumentException("Invalid definition ID '" + raw + "'.");
        int separator = candidate.indexOf(':');
        String namespace = candidate.substring(0, separator);
        String path = candidate.substring(separator + 1);
        if (LEGACY_NAMESPACE.equals(namespace))
            namespace = NAMESPACE;
        return namespace + ":" + path;
    }

    /**
     * Strips the Stellar Crates namespace so the ID can be used in commands.
     */
    public static String commandName(String raw)
    {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        int separator = clean.indexOf(':');
        // Returned as is when there is no namespace or the colon comes first or last, as in ":x"
        // or "x:".
        if (separator <= 0 || separator == clean.length() - 1)
            return clean;
        String namespace = clean.substring(0, separator);
        // IDs in other namespaces keep their prefix so they stay distinct.
        return isStellarNamespace(namespace) ? clean.substring(separator + 1) : clean;
    }

    public static List<String> commandSuggestions(Collection<String> ids)
    {
        // Deduplicates after stripping, so stellar_crates:a and stellarcrates:a give one
        // suggestion; sorting before insertion keeps the list alphabetical.
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        if (ids != null)
        {
            ids.stream()
                    .map(DefinitionIds::commandName)
                    .filter(value -> !value.isBlank())
                    .sorted()
                    .forEach(suggestions::add);
        }
        return List.copyOf(suggestions);
    }

    private static boolean isStellarNamespace(String namespace)
    {
        return NAMESPACE.equals(namespace) || LEGACY_NAMESPACE.equals(namespace);
    }
}
