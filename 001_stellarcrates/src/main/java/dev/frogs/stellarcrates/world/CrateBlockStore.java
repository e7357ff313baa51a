/*
 * Converts crate block attachments to and from the JSON text of crate-blocks.json. encode writes a
 * version 2 document with entries sorted by dimension, then x, y and z, so the same set always
 * yields the same text. decode accepts version 1 or 2 and skips malformed entries or falls back to
 * defaults for them. It rejects a non-object root, an unknown version or too many entries with
 * IllegalArgumentException. Both directions share the StoredAttachment record.
 */
package dev.frogs.stellarcrates.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** JSON schema for crate-blocks.json. */
final class CrateBlockStore {
    private static final int FORMAT_VERSION = 2;
    private static final int MAX_ATTACHMENTS = 10_000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private CrateBlockStore() {}

    static String encode(Collection<StoredAttachment> attachments) {
        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        JsonArray blocks = new JsonArray();
        attachments.stream().sorted(Comparator.comparing(StoredAttachment::dimension)
                .thenComparingInt(StoredAttachment::x).thenComparingInt(StoredAttachment::y).thenComparingInt(StoredAttachment::z))
                .forEach(attachment -> {
                    JsonObject block = new JsonObject();
                    block.addProperty("dimension", attachment.dimension());
                    block.addProperty("x", attachment.x());
                    block.addProperty("y", attachment.y());
                    block.addProperty("z", attachment.z());
                    block.addProperty("crate", attachment.crateId());
                    block.addProperty("state", attachment.stateSnbt());
                    block.addProperty("particle", attachment.particlePreset());
                    // A blank or null reward id is left out instead of being written as an empty
                    // string, and decode reads a missing key back as an empty string.
                    if (attachment.lastRewardId() != null && !attachment.lastRewardId().isBlank()) {
                        block.addProperty("lastRewardId", attachment.lastRewardId());
                    }
                    blocks.add(block);
                });
        root.add("blocks", blocks);
        return GSON.toJson(root) + "\n";
    }

    static List<StoredAttachment> decode(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("crate-blocks.json root must be an object");
        JsonObject root = parsed.getAsJsonObject();
        // A document without a readable version is treated as the current format.
        int version = integer(root, "version", FORMAT_VERSION);
        if (version != 1 && version != FORMAT_VERSION) throw new IllegalArgumentException("Unsupported crate block format version");
        JsonArray blocks = root.has("blocks") && root.get("blocks").isJsonArray() ? root.getAsJsonArray("blocks") : new JsonArray();
        // The cap is checked before any entry is read, so an oversized file fails as a whole
        // instead of being truncated.
        if (blocks.size() > MAX_ATTACHMENTS) throw new IllegalArgumentException("crate-blocks.json exceeds " + MAX_ATTACHMENTS + " entries");
        List<StoredAttachment> decoded = new ArrayList<>(blocks.size());
        for (JsonElement element : blocks) {
            if (!element.isJsonObject()) continue;
            JsonObject block = element.getAsJsonObject();
            String dimension = string(block, "dimension");
            String crate = string(block, "crate");
            String state = string(block, "state");
            // Entries missing any of the three identifying strings are dropped silently, while
            // missing coordinates default to 0.
            if (dimension.isBlank() || crate.isBlank() || state.isBlank()) continue;
            decoded.add(new StoredAttachment(dimension, integer(block, "x", 0), integer(block, "y", 0), integer(block, "z", 0),
                    crate, state, version >= FORMAT_VERSION ? string(block, "particle") : "", string(block, "lastRewardId")));
        }
        // The returned list is unmodifiable.
        return List.copyOf(decoded);
    }

    private static String string(JsonObject object, String key) {
        // Values such as objects or JSON null make getAsString throw, and the exception turns into
        // an empty string. Values are trimmed, so whitespace-only text counts as blank.
        try { return object.has(key) ? object.get(key).getAsString().trim() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }
    private static int integer(JsonObject object, String key, int fallback) {
        // A value that cannot be read as an int, such as the text "abc", falls back instead of
        // failing the whole decode.
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    record StoredAttachment(String dimension, int x, int y, int z, String crateId, String stateSnbt,
                            String particlePreset, String lastRewardId) {}
}
