package dev.frogs.stellarcrates.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.frogs.stellarcrates.cache.CacheDefinition;
import dev.frogs.stellarcrates.cache.CacheMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Sky cache settings and recipes, stored as JSON under the mod's config folder: cache-settings.json
 * and one caches/<id>.json per recipe. Every write first copies the old file to backups/caches.
 * The model table (ids, hitboxes, animation lengths) is bundled with the mod.
 */
public final class CacheConfigs {
    /**
     * Field names are kept as written, so schema paths such as schedule.intervalSeconds match the
     * JSON keys. Transient fields are skipped.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, Model> MODEL_TABLE = readModels();
    /** Bundled model ids in table order; the first one is the fallback for stage checks. */
    public static final Set<String> MODELS = Collections.unmodifiableSet(MODEL_TABLE.keySet());
    public static final Map<String, Bounds> BOUNDS = MODEL_TABLE.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> entry.getValue().bounds()));
    public static boolean enabled;
    public static int maxActive, spawnCooldownSeconds, maxGuardians;
    private static Map<String, CacheDefinition> caches = Map.of();

    private CacheConfigs() {}

    /** Hitbox of a model at scale 1. */
    public record Bounds(float width, float height) {}
    private record Model(Bounds bounds, Map<String, Long> animations) {}
    private record Settings(boolean enabled, int maxActive, int spawnCooldownSeconds, int maxGuardians) {}

    /**
     * Copies the packaged settings when the settings file is missing, and the packaged recipe when
     * the caches folder holds no recipe. Existing files are never overwritten.
     */
    public static void ensureDefaults() throws IOException {
        Files.createDirectories(folder());
        if (!Files.exists(settingsFile())) copyDefault("cache-settings.json", settingsFile());
        try (Stream<Path> files = Files.list(folder())) {
            if (files.noneMatch(CacheConfigs::recipe)) copyDefault("caches/sky_cache.json", folder().resolve("sky_cache.json"));
        }
    }

    /**
     * Settings are applied first. Recipes replace the table only when every file parses and
     * validates; otherwise the error names the file and the previous table stays.
     */
    public static void reload() throws Exception {
        apply(check(JSON.fromJson(Files.readString(settingsFile()), Settings.class)));
        Map<String, CacheDefinition> loaded = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(folder())) {
            for (Path file : files.filter(CacheConfigs::recipe).sorted().toList()) {
                try {
                    CacheDefinition definition = JSON.fromJson(Files.readString(file), CacheDefinition.class);
                    CacheDefinition.require(definition != null, "Empty recipe");
                    CacheMessages.upgradeDefaults(definition);
                    definition.validate(MODELS);
                    CacheDefinition.require(file.getFileName().toString().equals(definition.id + ".json"), "File name must be the cache ID");
                    loaded.put(definition.id, definition);
                } catch (Exception error) {
                    throw new IllegalArgumentException(file.getFileName() + ": " + error.getMessage(), error);
                }
            }
        }
        caches = Collections.unmodifiableMap(loaded);
    }

    /** Published recipes by bare id. Callers copy before changing anything. */
    public static Map<String, CacheDefinition> all() {
        return caches;
    }

    /** Deep copy through JSON, which drops the transient Loot.sourceIndex. */
    public static CacheDefinition copy(CacheDefinition definition) {
        return JSON.fromJson(JSON.toJson(definition), CacheDefinition.class);
    }

    /** Content hash of the published recipe, or "" when there is none. */
    public static String revision(String id) {
        CacheDefinition definition = caches.get(id);
        return definition == null ? "" : hash(JSON.toJson(definition));
    }

    /**
     * A new cache must not reuse an id; an edit must match the revision it was drafted from. The
     * table is updated as soon as the file is written.
     */
    public static void save(CacheDefinition definition, String expectedRevision, boolean creating) throws Exception {
        CacheDefinition.require(creating ? !caches.containsKey(definition.id) : revision(definition.id).equals(expectedRevision),
                creating ? "A cache with this ID already exists" : "This cache was changed elsewhere; revert to load the latest version");
        CacheDefinition published = copy(definition);
        write(folder().resolve(published.id + ".json"), JSON.toJson(published));
        Map<String, CacheDefinition> next = new LinkedHashMap<>(caches);
        next.put(published.id, published);
        caches = Collections.unmodifiableMap(next);
    }

    public static void setEnabled(boolean value) throws IOException {
        store(new Settings(value, maxActive, spawnCooldownSeconds, maxGuardians));
    }

    /** Accepts the plain setting name or the studio's "system." form. */
    public static void updateSetting(String path, int value, String expectedHash) throws Exception {
        CacheDefinition.require(settingsHash().equals(expectedHash), "Global settings changed elsewhere; reopen the studio");
        store(switch (path.startsWith("system.") ? path.substring(7) : path) {
            case "maxActive" -> new Settings(enabled, value, spawnCooldownSeconds, maxGuardians);
            case "spawnCooldownSeconds" -> new Settings(enabled, maxActive, value, maxGuardians);
            case "maxGuardians" -> new Settings(enabled, maxActive, spawnCooldownSeconds, value);
            default -> throw new IllegalArgumentException("Unknown global setting " + path);
        });
    }

    public static String settingsHash() {
        return hash(JSON.toJson(new Settings(enabled, maxActive, spawnCooldownSeconds, maxGuardians)));
    }

    /** 0 when the model or animation is not in the table. */
    public static long animationMillis(String model, String animation) {
        Model entry = MODEL_TABLE.get(model);
        return entry == null ? 0L : entry.animations().getOrDefault(animation, 0L);
    }

    /** The opening presentation is the model's "open" animation. */
    public static long openingPresentationMillis(String model) {
        return animationMillis(model, "open");
    }

    private static Path settingsFile() { return ConfigManager.root().resolve("cache-settings.json"); }
    private static Path folder() { return ConfigManager.root().resolve("caches"); }
    private static boolean recipe(Path file) { return file.getFileName().toString().endsWith(".json"); }

    private static Settings check(Settings settings) {
        CacheDefinition.require(settings != null, "Missing cache settings");
        CacheDefinition.require(settings.maxActive() >= 1 && settings.maxActive() <= 64, "maxActive: 1–64");
        CacheDefinition.require(settings.spawnCooldownSeconds() >= 0 && settings.spawnCooldownSeconds() <= 86_400, "spawnCooldownSeconds: 0–86400");
        CacheDefinition.require(settings.maxGuardians() >= 1 && settings.maxGuardians() <= 1_024, "maxGuardians: 1–1024");
        return settings;
    }

    private static void store(Settings settings) throws IOException {
        write(settingsFile(), JSON.toJson(check(settings)));
        apply(settings);
    }

    private static void apply(Settings settings) {
        enabled = settings.enabled();
        maxActive = settings.maxActive();
        spawnCooldownSeconds = settings.spawnCooldownSeconds();
        maxGuardians = settings.maxGuardians();
    }

    /**
     * Backs the old file up to backups/caches/<name>.<millis>-<uuid>.bak, then writes a temporary
     * sibling and moves it into place, atomically where the file system allows.
     */
    private static void write(Path file, String content) throws IOException {
        if (Files.exists(file)) {
            Path backup = ConfigManager.root().resolve("backups").resolve("caches")
                    .resolve(file.getFileName() + "." + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".bak");
            Files.createDirectories(backup.getParent());
            Files.copy(file, backup);
        }
        Path temporary = file.resolveSibling(file.getFileName() + "." + UUID.randomUUID() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void copyDefault(String name, Path target) throws IOException {
        try (InputStream stream = CacheConfigs.class.getResourceAsStream("/cache-defaults/" + name)) {
            if (stream == null) throw new IOException("Missing packaged cache default: " + name);
            Files.copy(stream, target);
        }
    }

    private static Map<String, Model> readModels() {
        try (InputStream stream = CacheConfigs.class.getResourceAsStream("/cache-defaults/models.json")) {
            if (stream == null) throw new IOException("Missing packaged cache model table");
            return JSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, Model>>() {}.getType());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** First 16 hex characters of the SHA-256 of the UTF-8 text. */
    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
