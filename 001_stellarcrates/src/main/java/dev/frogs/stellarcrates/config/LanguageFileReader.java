/*
 * Copies the requested keys from one JSON language file into result, overwriting existing entries.
 * It skips the whole file silently when it is missing, larger than 4 MiB (4,194,304 bytes),
 * malformed, or not a top-level object. A key is kept only when its value is a non-blank string of
 * at most 512 characters with no NUL.
 */
package dev.frogs.stellarcrates.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

final class LanguageFileReader {
    private LanguageFileReader() {}

    static void read(Path file, Set<String> wanted, Map<String, String> result) {
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > 4_194_304L) return;
            JsonObject json = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : wanted) {
                JsonElement entry = json.get(key);
                if (entry == null || !entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) continue;
                String value = entry.getAsString();
                if (!value.isBlank() && value.length() <= 512 && value.indexOf('\0') < 0) result.put(key, value);
            }
        } catch (Exception ignored) {
            // Unreadable or malformed language files are skipped.
        }
    }
}
