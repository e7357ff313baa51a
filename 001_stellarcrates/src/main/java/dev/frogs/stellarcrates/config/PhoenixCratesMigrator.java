package dev.frogs.stellarcrates.config;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.security.SecurityPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Converts crate files of another crate plugin into disabled StellarCrates crates. The source
 * format below is this mod's own plain reading of YAML crate files, the same for every provider.
 *
 * <p>Files read: for PHOENIXCRATES the *.yml and *.yaml files directly in the source folder; for
 * ENVYCRATES those at any depth below it, because its source may be the whole server folder. The
 * StellarCrates config folder is never read. A file is a crate file when its root map has a
 * "rewards" map or list; other files are passed over. Keys read (any other key is reported as a
 * warning and not converted):
 * <pre>
 * name: vote                  # the crate name; default: the file name without its extension
 * display-name: "Vote Crate"  # the crate title; default: the name
 * rewards:                    # reward name -> reward, or a list of rewards that may carry name:
 *   diamonds:
 *     display-name: Diamonds  # default: the reward name
 *     weight: 10              # or chance: 10; a relative weight, default 1; 0 or less skips it
 *     items:                  # each one a Minecraft item; a bare material gets minecraft:
 *       - material: DIAMOND
 *         amount: 3           # default 1
 *     commands:               # a list; together one command reward; %player% is the winner
 *       - "say %player% won diamonds"
 * </pre>
 * Commands that security.yml allowed-command-prefixes does not allow are skipped with a warning.
 *
 * <p>Written, for a crate named N from provider P (P is the provider's command name), in the
 * shape AdminAuthoringService writes: crates/P_N.yml (enabled: false, costing 1 of the credit
 * stellar_crates:P_N_credit), pools/P_N_pool.yml (one weighted entry per reward) and one
 * rewards/P_N_R.yml per reward R. A reward with one item or only commands becomes an item or
 * command reward; one with several parts becomes a composite of rewards P_N_R_1, P_N_R_2 and so
 * on. Both modes check the result on a temporary copy of the config folder with ConfigManager and
 * RuntimeDefinitionValidator; apply then writes the new files (never over an existing one) and a
 * report under migrations/, and leaves the reload to the admin.
 */
public final class PhoenixCratesMigrator {
    private static final DateTimeFormatter REPORT_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss")
            .withLocale(Locale.ROOT).withZone(ZoneOffset.UTC);

    private PhoenixCratesMigrator() {}

    public static MigrationReport migrate(Provider provider, Path source, Path targetRoot, boolean apply,
                                          MinecraftServer server) throws IOException {
        Path target = targetRoot.toAbsolutePath().normalize();
        Path skipped = Files.exists(target) ? target.toRealPath() : target;
        // Commands go through the live security policy, as they would on a reload.
        CrateModels.SecurityConfig security = ConfigManager.snapshot().security();
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Relative target path ("crates/x.yml") to the document written there.
        Map<String, Map<String, Object>> files = new LinkedHashMap<>();
        int crates = 0;
        int rewards = 0;
        List<Path> sourceFiles;
        try (Stream<Path> walk = Files.walk(source, provider == Provider.ENVYCRATES ? Integer.MAX_VALUE : 1)) {
            sourceFiles = walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).matches(".+\\.ya?ml"))
                    .filter(path -> !path.toAbsolutePath().normalize().startsWith(skipped))
                    .sorted().toList();
        }
        for (Path file : sourceFiles) {
            String label = file.equals(source) ? file.getFileName().toString() : source.relativize(file).toString().replace('\\', '/');
            Map<String, Object> values;
            try {
                values = YamlData.read(file);
            } catch (IOException exception) {
                warnings.add(label + ": not read: " + String.valueOf(exception.getMessage()).lines().findFirst().orElse(""));
                continue;
            }
            if (!(values.get("rewards") instanceof Map<?, ?>) && !(values.get("rewards") instanceof List<?>)) continue;

            String fileName = file.getFileName().toString();
            String name = YamlData.string(values, "name", fileName.substring(0, fileName.lastIndexOf('.')));
            String base = provider.command() + "_" + slug(name);
            String crateId = "stellar_crates:" + base;
            if (files.containsKey("crates/" + base + ".yml")) {
                warnings.add(label + ": another crate already converts to " + crateId + "; skipped");
                continue;
            }
            ignored(label, values, Set.of("name", "display-name", "rewards"), warnings);

            Map<String, Object> sections = new LinkedHashMap<>();
            if (values.get("rewards") instanceof Map<?, ?> map) {
                sections.putAll(YamlData.stringMap(map));
            } else {
                for (Object item : YamlData.list(values, "rewards")) {
                    String key = item instanceof Map<?, ?> map
                            ? YamlData.string(YamlData.stringMap(map), "name", "reward_" + (sections.size() + 1))
                            : "reward_" + (sections.size() + 1);
                    sections.put(sections.containsKey(key) ? key + "_" + (sections.size() + 1) : key, item);
                }
            }
            Map<String, Map<String, Object>> crateFiles = new LinkedHashMap<>();
            List<Object> entries = new ArrayList<>();
            for (Map.Entry<String, Object> section : sections.entrySet()) {
                String where = label + " reward " + section.getKey();
                if (!(section.getValue() instanceof Map<?, ?> rawReward)) {
                    warnings.add(where + ": not a map; skipped");
                    continue;
                }
                Map<String, Object> reward = YamlData.stringMap(rawReward);
                ignored(where, reward, Set.of("name", "display-name", "weight", "chance", "items", "commands"), warnings);
                double weight = YamlData.decimal(reward, "weight", YamlData.decimal(reward, "chance", 1));
                if (!(weight > 0)) {
                    warnings.add(where + ": weight " + weight + " is not positive; skipped");
                    continue;
                }
                List<Map<String, Object>> parts = new ArrayList<>();
                for (Object rawItem : YamlData.list(reward, "items")) {
                    Map<String, Object> item = rawItem instanceof Map<?, ?> itemMap ? YamlData.stringMap(itemMap) : Map.of();
                    ignored(where + " item", item, Set.of("material", "amount"), warnings);
                    String material = YamlData.string(item, "material", "").trim().toLowerCase(Locale.ROOT);
                    String itemId = material.contains(":") ? material : "minecraft:" + material;
                    ResourceLocation location = ResourceLocation.tryParse(itemId);
                    if (material.isBlank() || location == null || BuiltInRegistries.ITEM.getOptional(location).isEmpty()) {
                        warnings.add(where + ": item '" + material + "' is not a known item; skipped");
                        continue;
                    }
                    parts.add(map("type", "item", "data", map("item", itemId, "count", Math.max(1, YamlData.integer(item, "amount", 1)))));
                }
                List<String> commands = new ArrayList<>();
                for (String command : YamlData.strings(reward, "commands")) {
                    try {
                        SecurityPolicy.validateCommand(security, command);
                        commands.add(command);
                    } catch (IllegalArgumentException exception) {
                        warnings.add(where + ": command skipped: " + exception.getMessage());
                    }
                }
                if (!commands.isEmpty()) parts.add(map("type", "command", "data", map("commands", commands)));
                if (parts.isEmpty()) {
                    warnings.add(where + ": no item or command to convert; skipped");
                    continue;
                }

                String rewardId = crateId + "_" + slug(section.getKey());
                String title = YamlData.string(reward, "display-name", section.getKey());
                String description = "Imported from " + provider.displayName() + " " + label + ", reward " + section.getKey() + ".";
                Map<String, Map<String, Object>> rewardFiles = new LinkedHashMap<>();
                if (parts.size() == 1) {
                    rewardFiles.put(rewardFile(rewardId), reward(rewardId, title, description, parts.getFirst()));
                } else {
                    List<String> children = new ArrayList<>();
                    for (Map<String, Object> part : parts) {
                        String childId = rewardId + "_" + (children.size() + 1);
                        children.add(childId);
                        rewardFiles.put(rewardFile(childId), reward(childId, title + " (" + children.size() + ")", description, part));
                    }
                    rewardFiles.put(rewardFile(rewardId), reward(rewardId, title, description,
                            map("type", "composite", "data", map("children", children))));
                }
                if (rewardFiles.keySet().stream().anyMatch(key -> crateFiles.containsKey(key) || files.containsKey(key))) {
                    warnings.add(where + ": its reward ID " + rewardId + " is already taken by another converted reward; skipped");
                    continue;
                }
                crateFiles.putAll(rewardFiles);
                entries.add(map("reward", rewardId, "weight", weight));
            }
            if (entries.isEmpty()) {
                warnings.add(label + ": no reward could be converted; crate skipped");
                continue;
            }
            crateFiles.put("pools/" + base + "_pool.yml", map("pool", map("id", crateId + "_pool", "strategy", "weighted",
                    "entries", entries)));
            crateFiles.put("crates/" + base + ".yml", map("crate", map(
                    "id", crateId,
                    "title", YamlData.string(values, "display-name", name),
                    "description", "Imported from " + provider.displayName() + " " + label + ".",
                    "category", "featured",
                    "theme", "event_horizon",
                    "icon", "minecraft:chest",
                    "enabled", false,
                    "sort-priority", 0,
                    "cost", map("credit", crateId + "_credit", "amount", 1),
                    "pools", List.of(crateId + "_pool"),
                    "opening", map("strategy", "weighted", "rolls", 1, "replacement", true,
                            "confirmation-threshold", 5, "animation", "event_horizon"))));
            files.putAll(crateFiles);
            crates++;
            rewards += entries.size();
        }

        if (crates == 0) errors.add("No crate in " + source + " could be converted (" + sourceFiles.size() + " YAML files read)");
        for (String relative : files.keySet()) {
            if (Files.exists(target.resolve(relative))) errors.add(relative + " already exists in " + target + "; remove or rename it first");
        }
        if (errors.isEmpty()) errors.addAll(check(target, files, server));
        String what = crates + " crates with " + rewards + " rewards";
        if (!errors.isEmpty()) {
            return new MigrationReport(false, provider.displayName() + " migration stopped with " + errors.size()
                    + " errors; no files were changed.", List.copyOf(warnings), List.copyOf(errors), null);
        }
        if (!apply) {
            return new MigrationReport(true, provider.displayName() + " preview: " + what + " from " + source
                    + " would be imported, disabled, as " + files.size() + " new files.", List.copyOf(warnings), List.of(), null);
        }

        Instant now = Instant.now();
        Path reportFile = target.resolve("migrations").resolve(provider.command() + "-" + REPORT_TIME.format(now) + ".txt");
        StringBuilder report = new StringBuilder(provider.displayName() + " migration applied " + now + "\nSource: " + source
                + "\nEvery imported crate is disabled and costs 1 of its own credit (<crate id>_credit). Review it, set"
                + " enabled: true, then run /crates admin reload.\n\nFiles written under " + target + ":\n");
        List<Path> written = new ArrayList<>();
        try {
            for (Map.Entry<String, Map<String, Object>> file : files.entrySet()) {
                Path path = target.resolve(file.getKey());
                writeNew(path, YamlData.writeText(file.getValue()));
                written.add(path);
                report.append("  ").append(file.getKey()).append('\n');
            }
            report.append("\nWarnings (").append(warnings.size()).append("):\n");
            warnings.forEach(warning -> report.append("  ").append(warning).append('\n'));
            writeNew(reportFile, report.toString());
        } catch (IOException | RuntimeException exception) {
            for (Path path : written) Files.deleteIfExists(path);
            throw exception;
        }
        return new MigrationReport(true, provider.displayName() + " migration imported " + what + " as "
                + files.size() + " new files under " + target + ".", List.copyOf(warnings), List.of(), reportFile);
    }

    /**
     * Validates the config folder's definition files plus the new ones in a temporary folder, so
     * nothing is written when the result would not load.
     */
    private static List<String> check(Path target, Map<String, Map<String, Object>> files, MinecraftServer server) throws IOException {
        Path stage = Files.createTempDirectory("stellar-crates-migration");
        try {
            if (Files.isDirectory(target)) {
                try (Stream<Path> walk = Files.walk(target, 2)) {
                    for (Path path : walk.filter(Files::isRegularFile)
                            .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).matches(".+\\.ya?ml")).toList()) {
                        Path copy = stage.resolve(target.relativize(path).toString());
                        Files.createDirectories(copy.getParent());
                        Files.copy(path, copy);
                    }
                }
            }
            for (Map.Entry<String, Map<String, Object>> file : files.entrySet()) writeNew(stage.resolve(file.getKey()), YamlData.writeText(file.getValue()));
            CrateModels.ValidationReport report = ConfigManager.validate(stage);
            if (!report.valid()) return report.errors();
            return RuntimeDefinitionValidator.validate(server, report.candidate());
        } finally {
            try (Stream<Path> walk = Files.walk(stage)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
            }
        }
    }

    private static Map<String, Object> reward(String id, String name, String description, Map<String, Object> part) {
        return map("reward", map("id", id, "name", name, "description", description, "type", part.get("type"),
                "tier", "common", "weight", 1.0, "data", part.get("data"), "tags", List.of("migrated"),
                "duplicate-group", "", "stock", -1));
    }

    private static String rewardFile(String id) {
        return "rewards/" + id.substring(id.indexOf(':') + 1) + ".yml";
    }

    /** CREATE_NEW: an existing file is never overwritten. */
    private static void writeNew(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    private static void ignored(String where, Map<String, Object> values, Set<String> known, List<String> warnings) {
        for (String key : values.keySet()) if (!known.contains(key)) warnings.add(where + ": '" + key + "' is not converted");
    }

    /** An ID path part: lowercase, runs of other characters become '_', at most 48 characters. */
    private static String slug(String raw) {
        String clean = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
        clean = clean.substring(0, Math.min(48, clean.length()));
        return clean.isBlank() ? "unnamed" : clean;
    }

    /** An ordered map from key, value pairs. */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) result.put((String) pairs[index], pairs[index + 1]);
        return result;
    }

    /** command() is the literal under /crates admin migrate; defaultSource() resolves against the server folder. */
    public enum Provider {
        PHOENIXCRATES("phoenixcrates", "PhoenixCrates"),
        ENVYCRATES("envycrates", "EnvyCrates");

        private final String command;
        private final String displayName;

        Provider(String command, String displayName) {
            this.command = command;
            this.displayName = displayName;
        }

        public String command() { return command; }
        public String displayName() { return displayName; }
        public String defaultSource() { return "config/" + displayName; }
    }

    /** reportFile is null unless apply wrote one. */
    public record MigrationReport(boolean successful, String summary, List<String> warnings, List<String> errors,
                                  Path reportFile) {}
}
