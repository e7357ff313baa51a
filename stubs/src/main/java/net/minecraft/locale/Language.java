// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The active language table; empty unless the host injects one. */
public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = new HashMap<>(entries); }

    public static Language getInstance() { return instance; }

    public boolean has(String key) { return entries.containsKey(key); }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
