package dev.frogs.stellarcrates.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads and writes the YAML definition files. Parsed trees are mutable LinkedHashMaps and
 * ArrayLists with String keys and no null values; timestamps stay the text they were written as.
 */
public final class YamlData {
    private YamlData() {
    }

    /**
     * A missing file reads as an empty map.
     */
    public static Map<String, Object> read(Path path) throws IOException {
        if (!Files.exists(path)) return new LinkedHashMap<>();
        return readText(Files.readString(path, StandardCharsets.UTF_8), path.getFileName().toString());
    }

    /**
     * An empty document gives an empty map. Parse errors and a root that is not a map become an
     * IOException naming the source.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readText(String text, String sourceName) throws IOException {
        Object root;
        try {
            root = yaml().load(text);
        } catch (YAMLException error) {
            throw new IOException("Invalid YAML in " + sourceName + ": " + error.getMessage(), error);
        }
        if (root == null) return new LinkedHashMap<>();
        if (!(root instanceof Map<?, ?>)) throw new IOException(sourceName + " must contain a YAML map");
        return (Map<String, Object>) tree(root);
    }

    /**
     * Block-style YAML that readText reads back to the same structure and types.
     */
    public static String writeText(Map<String, Object> values) {
        return yaml().dump(values);
    }

    /**
     * The nested map itself, not a copy, so edits to it show in the parent. Absent or not a map
     * gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Map<String, Object> values, String key) {
        return values.get(key) instanceof Map<?, ?> nested ? (Map<String, Object>) nested : Map.of();
    }

    public static List<?> list(Map<String, Object> values, String key) {
        return values.get(key) instanceof List<?> list ? list : List.of();
    }

    /**
     * Keys become text; null values are left out.
     */
    public static Map<String, Object> stringMap(Map<?, ?> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (value != null) result.put(String.valueOf(key), value);
        });
        return result;
    }

    /**
     * Each element of a list, trimmed, with blanks left out. Anything but a list gives an empty
     * list.
     */
    public static List<String> strings(Map<String, Object> values, String key) {
        List<String> result = new ArrayList<>();
        for (Object item : list(values, key)) {
            String text = item == null ? "" : String.valueOf(item).trim();
            if (!text.isBlank()) result.add(text);
        }
        return result;
    }

    public static Set<String> stringSet(Map<String, Object> values, String key) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(strings(values, key)));
    }

    public static String string(Map<String, Object> values, String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    public static int integer(Map<String, Object> values, String key, int fallback) {
        Object value = values.get(key);
        if (value instanceof Number number) return number.intValue();
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    public static long longValue(Map<String, Object> values, String key, long fallback) {
        Object value = values.get(key);
        if (value instanceof Number number) return number.longValue();
        try {
            return value == null ? fallback : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    public static double decimal(Map<String, Object> values, String key, double fallback) {
        Object value = values.get(key);
        if (value instanceof Number number) return number.doubleValue();
        try {
            return value == null ? fallback : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /**
     * A boolean, or the text true or false in any case; anything else gives the fallback.
     */
    public static boolean bool(Map<String, Object> values, String key, boolean fallback) {
        Object value = values.get(key);
        if (value instanceof Boolean flag) return flag;
        String text = value == null ? "" : value.toString().trim();
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        return fallback;
    }

    /**
     * Safe types only. Timestamps are built as plain strings, so "2025-01-01T00:00:00Z" stays the
     * text OffsetDateTime.parse expects.
     */
    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        SafeConstructor constructor = new SafeConstructor(loader) {
            {
                yamlConstructors.put(Tag.TIMESTAMP, yamlConstructors.get(Tag.STR));
            }
        };
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setAllowUnicode(true);
        dumper.setSplitLines(false);
        return new Yaml(constructor, new Representer(dumper), dumper, loader);
    }

    /**
     * Copies maps into LinkedHashMaps with String keys and lists into ArrayLists, dropping nulls
     * at every depth.
     */
    private static Object tree(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> {
                if (item != null) result.put(String.valueOf(key), tree(item));
            });
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) if (item != null) result.add(tree(item));
            return result;
        }
        return value;
    }
}
