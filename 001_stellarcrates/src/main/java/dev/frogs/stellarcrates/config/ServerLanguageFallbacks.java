/*
 * Builds a map from translation keys to text for one catalog revision and locale by reading lang
 * JSON files from installed mod files. forCatalog gathers the keys used in crate titles and
 * descriptions and in reward names and descriptions. It loads en_us into the map, then the
 * requested locale into the same map, and caches the immutable result. The cache is shared, and
 * forCatalog, which is synchronized, is the only code shown that reads or writes it.
 */
package dev.frogs.stellarcrates.config;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.TranslationKeys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/** Resolves catalog translation keys against installed mod language data. */
public final class ServerLanguageFallbacks {
    public static final String SCOPE = "_language";
    /**
     * Access order plus removeEldestEntry makes this an LRU cache: a 17th distinct key evicts the
     * entry read least recently. LinkedHashMap is not thread-safe, so access relies on the
     * synchronized method.
     */
    private static final Map<String, Map<String, String>> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map<String, String>> eldest) {
            return size() > 16;
        }
    };

    private ServerLanguageFallbacks() {
    }

    public static synchronized Map<String, String> forCatalog(CrateModels.CatalogSnapshot catalog, String requestedLocale) {
        // The locale is lowercased, so "EN_US" becomes "en_us" and passes. "en-US" becomes
        // "en-us", fails the pattern and is replaced with en_us.
        String locale = requestedLocale == null ? "en_us" : requestedLocale.toLowerCase(Locale.ROOT);
        if (!locale.matches("[a-z]{2,3}_[a-z]{2}")) {
            locale = "en_us";
        }
        // The key includes the catalog revision, so a new revision misses the cache and older
        // entries age out of the LRU.
        String cacheKey = catalog.revision() + "|" + locale;
        Map<String, String> cached = CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Set<String> relevant = new LinkedHashSet<>();
        catalog.crates().values().forEach(crate -> {
            relevant.addAll(TranslationKeys.extract(crate.title()));
            relevant.addAll(TranslationKeys.extract(crate.description()));
        });
        catalog.rewards().values().forEach(reward -> {
            relevant.addAll(TranslationKeys.extract(reward.displayName()));
            relevant.addAll(TranslationKeys.extract(reward.description()));
        });
        // Sorting before the 512 limit makes the kept subset deterministic: the first 512 keys in
        // alphabetical order.
        Set<String> wanted = relevant.stream().sorted().limit(512L).collect(Collectors.toSet());
        Map<String, String> translations = new LinkedHashMap<>();
        // With no keys, an empty map is cached and no mod files are scanned.
        if (!wanted.isEmpty()) {
            loadInstalled("en_us", wanted, translations);
            if (!"en_us".equals(locale)) {
                loadInstalled(locale, wanted, translations);
            }
        }
        // The immutable copy is shared by every caller that later hits this cache entry.
        Map<String, String> result = Map.copyOf(translations);
        CACHE.put(cacheKey, result);
        return result;
    }

    private static void loadInstalled(String locale, Set<String> wanted, Map<String, String> result) {
        for (IModFileInfo mod : ModList.get().getModFiles()) {
            Path assets = mod.getFile().findResource("assets");
            // Mod files without an assets directory are skipped.
            if (!Files.isDirectory(assets)) {
                continue;
            }
            // Each namespace's lang/<locale>.json goes to the reader. An exception while listing
            // or reading silently ends the scan of that mod file, and the loop moves to the next
            // one.
            try (Stream<Path> namespaces = Files.list(assets)) {
                namespaces.filter(Files::isDirectory).forEach(namespace -> LanguageFileReader.read(
                        namespace.resolve("lang").resolve(locale + ".json"), wanted, result
                ));
            } catch (Exception ignored) {
            }
        }
    }
}
