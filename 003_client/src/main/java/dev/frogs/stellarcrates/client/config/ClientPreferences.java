/*
 * Keeps the client's display and sound preferences in one static Data object, backed by a
 * pretty-printed JSON file in the config directory. load reads and repairs the file at startup,
 * getters read the in-memory copy, and each setter changes one field and rewrites the whole file.
 * Every path that sets a volume keeps it in 0..1 through clamp, and effectiveVolume combines the
 * volumes into a playback level.
 */
package dev.frogs.stellarcrates.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class ClientPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("stellar_crates_client.json");
    /**
     * Replaced wholesale by load and resetDefaults; it starts at defaults, so getters work even
     * before load runs.
     */
    private static Data data = new Data();

    private ClientPreferences() {
    }

    public static void load() {
        try {
            if (Files.exists(PATH)) {
                // getAsJsonObject throws for a root that is not an object, such as an array or a
                // bare number, which lands in the catch below and resets to defaults.
                JsonObject root = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                Data loaded = GSON.fromJson(root, Data.class);
                if (loaded != null) {
                    data = loaded;
                    // Works on the raw tree rather than the parsed object, because only the tree
                    // shows which keys were really present in the file.
                    applyUpgradeDefaults(root);
                }
                // Repairs out-of-range or non-finite volumes, then rewrites the file so it holds
                // every key in normalized form.
                sanitize();
                save();
            } else {
                save();
            }
        } catch (Exception ignored) {
            // Any read or parse failure discards the file's contents and overwrites the file with
            // defaults.
            data = new Data();
            save();
        }
    }

    /**
     * Failures are swallowed, so if the file can't be written the in-memory values still work but
     * are not persisted.
     */
    private static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public static boolean reducedMotion() {
        return data.reducedMotion;
    }

    public static boolean localSounds() {
        return data.localSounds;
    }

    public static boolean showOdds() {
        return data.showOdds;
    }

    public static boolean compactMode() {
        return data.compactMode;
    }

    public static boolean screenTransitions() {
        return data.screenTransitions;
    }

    public static boolean openingCeremonies() {
        return data.openingCeremonies;
    }

    public static boolean openingTicks() {
        return data.openingTicks;
    }

    public static boolean rarityCues() {
        return data.rarityCues;
    }

    public static float masterVolume() {
        return data.masterVolume;
    }

    public static float uiVolume() {
        return data.uiVolume;
    }

    public static float menuVolume() {
        return data.menuVolume;
    }

    public static float openingVolume() {
        return data.openingVolume;
    }

    public static float rarityVolume() {
        return data.rarityVolume;
    }

    /**
     * Each setter writes the file immediately, so a run of changes causes one write per call.
     */
    public static void reducedMotion(boolean value) {
        data.reducedMotion = value;
        save();
    }

    public static void localSounds(boolean value) {
        data.localSounds = value;
        save();
    }

    public static void showOdds(boolean value) {
        data.showOdds = value;
        save();
    }

    public static void compactMode(boolean value) {
        data.compactMode = value;
        save();
    }

    public static void screenTransitions(boolean value) {
        data.screenTransitions = value;
        save();
    }

    public static void openingCeremonies(boolean value) {
        data.openingCeremonies = value;
        save();
    }

    public static void openingTicks(boolean value) {
        data.openingTicks = value;
        save();
    }

    public static void rarityCues(boolean value) {
        data.rarityCues = value;
        save();
    }

    /**
     * Volume setters clamp first; for example 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    public static void masterVolume(float value) {
        data.masterVolume = clamp(value);
        save();
    }

    public static void uiVolume(float value) {
        data.uiVolume = clamp(value);
        save();
    }

    public static void menuVolume(float value) {
        data.menuVolume = clamp(value);
        save();
    }

    public static void openingVolume(float value) {
        data.openingVolume = clamp(value);
        save();
    }

    public static void rarityVolume(float value) {
        data.rarityVolume = clamp(value);
        save();
    }

    /**
     * Returns 0 when local sounds are off; otherwise multiplies the clamped request by the master
     * and channel volumes, which are already within 0..1, and a null channel counts as UI. For
     * example a request of 0.5 on OPENING with defaults gives 0.5 * 1.0 * 0.85 = 0.425.
     */
    public static float effectiveVolume(SoundChannel channel, float requested) {
        if (!data.localSounds) {
            return 0f;
        }
        float channelVolume = switch (channel == null ? SoundChannel.UI : channel) {
            case UI -> data.uiVolume;
            case MENU -> data.menuVolume;
            case OPENING -> data.openingVolume;
            case RARITY -> data.rarityVolume;
        };
        return clamp(requested) * data.masterVolume * channelVolume;
    }

    public static void resetDefaults() {
        data = new Data();
        save();
    }

    public enum SoundChannel {
        UI,
        MENU,
        OPENING,
        RARITY
    }

    private static void sanitize() {
        data.masterVolume = clamp(data.masterVolume);
        data.uiVolume = clamp(data.uiVolume);
        data.menuVolume = clamp(data.menuVolume);
        data.openingVolume = clamp(data.openingVolume);
        data.rarityVolume = clamp(data.rarityVolume);
    }

    // Fields missing from older config files fall back to their defaults.
    private static void applyUpgradeDefaults(JsonObject root) {
        // These defaults match the Data field initializers, so keep both in step when a default
        // changes.
        if (!root.has("screenTransitions"))
            data.screenTransitions = true;
        if (!root.has("openingCeremonies"))
            data.openingCeremonies = true;
        if (!root.has("openingTicks"))
            data.openingTicks = true;
        if (!root.has("rarityCues"))
            data.rarityCues = true;
        if (!root.has("masterVolume"))
            data.masterVolume = 1f;
        if (!root.has("uiVolume"))
            data.uiVolume = 0.8f;
        if (!root.has("menuVolume"))
            data.menuVolume = 0.8f;
        if (!root.has("openingVolume"))
            data.openingVolume = 0.85f;
        if (!root.has("rarityVolume"))
            data.rarityVolume = 0.9f;
    }

    /**
     * NaN and infinities become 1, not 0; finite values are pinned to the 0..1 range, so 3.0
     * becomes 1.0.
     */
    private static float clamp(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 1f;
    }

    /**
     * Field names are the JSON keys Gson writes and reads, so renaming one changes the file format
     * and drops its saved value.
     */
    private static final class Data {
        boolean reducedMotion;
        boolean localSounds = true;
        boolean showOdds = true;
        boolean compactMode;
        boolean screenTransitions = true;
        boolean openingCeremonies = true;
        boolean openingTicks = true;
        boolean rarityCues = true;
        float masterVolume = 1f;
        float uiVolume = 0.8f;
        float menuVolume = 0.8f;
        float openingVolume = 0.85f;
        float rarityVolume = 0.9f;
    }
}
