package dev.frogs.stellarcrates.config;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;

import dev.frogs.stellarcrates.integration.PixelmonBridge;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.reward.PokemonGenerationPlan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;

/**
 * Rewrites the top-level preview-dex, preview-form, preview-palette and preview-shiny of every
 * Pokémon reward reachable from the crates, so the preview shows what the reward grants. Changed
 * files are backed up first and restored when the repaired catalog does not reload.
 */
public final class PokemonPreviewRepairService {
    /**
     * A specification is built this many times; any difference in the look (a random species, or
     * a generation choice) leaves the reward unresolved.
     */
    private static final int SAMPLES = 4;
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss")
            .withLocale(Locale.ROOT).withZone(ZoneOffset.UTC);

    private PokemonPreviewRepairService() {}

    /**
     * Rewards reached through crate pools, risk-reveal option pools and upgrade-level pools,
     * following composite children, are each checked once. A reward whose look cannot be worked
     * out counts as unresolved and gets a "<reward id>: <reason>" warning; nothing else stops the
     * run. Throws when the repaired catalog fails to reload (after restoring the files).
     */
    public static RepairReport repair(MinecraftServer server) throws IOException {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        List<CrateModels.RewardDefinition> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CrateModels.CrateDefinition crate : catalog.crates().values()) {
            List<String> pools = new ArrayList<>(crate.pools());
            crate.features().riskReveal().options().forEach(option -> pools.addAll(option.pools()));
            crate.upgrades().levels().forEach(level -> pools.addAll(level.pools()));
            for (String poolId : pools) {
                CrateModels.PoolDefinition pool = catalog.pools().get(poolId);
                if (pool != null) pool.entries().forEach(entry -> collect(catalog, entry.rewardId(), seen, found));
            }
        }

        Map<String, Path> files = rewardFiles();
        Map<Path, Look> pending = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        int alreadyCorrect = 0;
        int unresolved = 0;
        for (CrateModels.RewardDefinition reward : found) {
            Look look;
            try {
                look = look(server, catalog, reward);
            } catch (Exception exception) {
                unresolved++;
                warnings.add(reward.id() + ": " + clean(exception.getMessage()));
                continue;
            }
            if (look.equals(new Look(reward.previewDex(), reward.previewForm(), reward.previewPalette(), reward.previewShiny()))) {
                alreadyCorrect++;
            } else if (files.containsKey(reward.id())) {
                pending.put(files.get(reward.id()), look);
            } else {
                unresolved++;
                warnings.add(reward.id() + ": its reward file was not found under " + ConfigManager.root().resolve("rewards"));
            }
        }

        String previous = catalog.revision();
        if (pending.isEmpty()) {
            return new RepairReport(catalog.crates().size(), found.size(), 0, alreadyCorrect, unresolved,
                    List.copyOf(warnings), null, previous, previous);
        }
        Path root = ConfigManager.root().toAbsolutePath().normalize();
        Path backup = root.resolve("backups").resolve("pokemon-preview-" + BACKUP_TIME.format(Instant.now())
                + "-" + UUID.randomUUID());
        Map<Path, byte[]> originals = new LinkedHashMap<>();
        try {
            for (Map.Entry<Path, Look> change : pending.entrySet()) {
                Path file = change.getKey();
                byte[] bytes = Files.readAllBytes(file);
                Path copy = backup.resolve(root.relativize(file));
                Files.createDirectories(copy.getParent());
                Files.write(copy, bytes);
                originals.put(file, bytes);
                Map<String, Object> outer = YamlData.readText(new String(bytes, StandardCharsets.UTF_8), file.getFileName().toString());
                // The keys go where ConfigManager reads them: the top level of the "reward:" body,
                // or of the file when it has no such wrapper.
                Map<String, Object> body = YamlData.map(outer, "reward").isEmpty() ? outer : YamlData.map(outer, "reward");
                Look look = change.getValue();
                body.put("preview-dex", look.dex());
                body.put("preview-form", look.form());
                body.put("preview-palette", look.palette());
                body.put("preview-shiny", look.shiny());
                Files.writeString(file, YamlData.writeText(outer), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException exception) {
            restore(originals);
            throw exception;
        }
        CrateModels.ValidationReport report = ConfigManager.reload(server);
        if (!report.valid()) {
            restore(originals);
            ConfigManager.reload(server);
            throw new IllegalStateException("The repaired catalog did not reload, so the original reward files were restored: "
                    + String.join("; ", report.errors().stream().limit(5).toList()));
        }
        return new RepairReport(catalog.crates().size(), found.size(), pending.size(), alreadyCorrect, unresolved,
                List.copyOf(warnings), backup, previous, report.candidate().revision());
    }

    private static void collect(CrateModels.CatalogSnapshot catalog, String id, Set<String> seen,
                                List<CrateModels.RewardDefinition> found) {
        CrateModels.RewardDefinition reward = catalog.rewards().get(id);
        if (reward == null || !seen.add(id)) return;
        if (reward.type() == CrateModels.RewardType.POKEMON) found.add(reward);
        if (reward.type() == CrateModels.RewardType.COMPOSITE) {
            for (Object child : YamlData.list(reward.data(), "children")) collect(catalog, namespaced(String.valueOf(child)), seen, found);
        }
    }

    /**
     * The species, form, palette and shininess the reward grants: template first, reward data on
     * top; an exact snapshot wins over a specification, as when the reward is opened.
     */
    private static Look look(MinecraftServer server, CrateModels.CatalogSnapshot catalog,
                             CrateModels.RewardDefinition reward) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        String template = YamlData.string(reward.data(), "template", "").trim();
        if (!template.isBlank()) {
            Map<String, Object> base = catalog.pokemonTemplates().get(namespaced(template));
            if (base == null) throw new IllegalArgumentException("missing Pokémon template " + template);
            data.putAll(base);
        }
        data.putAll(reward.data());
        Object generation = data.get("generation");
        String snapshot = YamlData.string(data, "snapshot-snbt", "");
        if (!snapshot.isBlank()) {
            // A generation block is laid over the snapshot when the reward is opened; one that
            // sets the look leaves the preview to the admin.
            PokemonGenerationPlan.Resolved plan = PokemonGenerationPlan.resolve(generation, reward.id());
            if (plan.text().containsKey("form") || plan.text().containsKey("palette")
                    || plan.flags().containsKey("shiny") || !plan.advancedSpecifications().isEmpty()) {
                throw new IllegalArgumentException("its generation block changes the look of the exact snapshot");
            }
            return look(PokemonFactory.create(TagParser.parseTag(snapshot), server.registryAccess()));
        }
        String specification = YamlData.string(data, "specification", "");
        ParseAttempt<PokemonSpecification> parsed = PokemonSpecificationProxy.create(specification);
        if (!parsed.wasSuccess()) throw new IllegalArgumentException(parsed.getError());
        look(parsed.get().create());
        // The bridge applies the generation block the same way as when the reward is opened.
        Map<String, Object> plan = generation instanceof Map<?, ?> map ? YamlData.stringMap(map) : Map.of();
        Look first = look(PixelmonBridge.challengePokemon(specification, plan, 1));
        for (int sample = 1; sample < SAMPLES; sample++) {
            if (!first.equals(look(PixelmonBridge.challengePokemon(specification, plan, 1)))) {
                throw new IllegalArgumentException("it does not resolve to a single species, form, palette and shininess");
            }
        }
        return first;
    }

    /** The same values PixelmonBridge records for a granted Pokémon. */
    private static Look look(Pokemon pokemon) {
        if (pokemon == null || pokemon.getSpecies() == null) throw new IllegalArgumentException("it produced no species");
        return new Look(pokemon.getSpecies().getDex(),
                visual(pokemon.getForm() == null ? "" : pokemon.getForm().getName()),
                visual(pokemon.getPalette() == null ? "" : pokemon.getPalette().getName()), pokemon.isShiny());
    }

    /** Reward ID to file, read the way ConfigManager does: direct children, sorted, first file wins. */
    private static Map<String, Path> rewardFiles() throws IOException {
        Map<String, Path> result = new LinkedHashMap<>();
        Path directory = ConfigManager.root().toAbsolutePath().normalize().resolve("rewards");
        if (!Files.isDirectory(directory)) return result;
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path path : paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).matches(".+\\.ya?ml"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList()) {
                Map<String, Object> values = YamlData.read(path);
                if (!YamlData.map(values, "reward").isEmpty()) values = YamlData.map(values, "reward");
                String name = path.getFileName().toString();
                result.putIfAbsent(namespaced(YamlData.string(values, "id", name.substring(0, name.lastIndexOf('.')))), path);
            }
        }
        return result;
    }

    private static void restore(Map<Path, byte[]> originals) throws IOException {
        for (Map.Entry<Path, byte[]> original : originals.entrySet()) Files.write(original.getKey(), original.getValue());
    }

    private static String namespaced(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return clean.contains(":") ? clean : "stellar_crates:" + clean;
    }

    /** Form and palette names as PixelmonBridge keeps them: one line, trimmed, at most 80 characters. */
    private static String visual(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(80, clean.length()));
    }

    private static String clean(String value) {
        if (value == null || value.isBlank()) return "its Pokémon could not be built";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(300, clean.length()));
    }

    private record Look(int dex, String form, String palette, boolean shiny) {}

    /**
     * backupDirectory is null when nothing changed; newRevision then equals previousRevision.
     */
    public record RepairReport(
            int cratesScanned,
            int pokemonRewards,
            int changed,
            int alreadyCorrect,
            int unresolved,
            List<String> warnings,
            Path backupDirectory,
            String previousRevision,
            String newRevision
    ) {}
}
