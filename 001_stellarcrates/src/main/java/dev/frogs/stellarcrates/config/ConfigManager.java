/*
 * Reads the StellarCrates YAML tree under the loader's config directory into an immutable
 * CatalogSnapshot and publishes it through one atomic reference. reload calls validate, which runs
 * loadCandidate: each directory loader parses its files into ID-keyed maps and appends problems to
 * a shared error list, then cross-reference checks tie pools to rewards, crates to pools, and
 * catalysts and fusions to crates. A snapshot replaces the published one only when static
 * validation and RuntimeDefinitionValidator both report no errors, so a failed reload leaves the
 * previous catalog live. snapshot() throws until the first successful reload, and ensureDefaults
 * copies packaged files only into an absent or empty directory.
 */
package dev.frogs.stellarcrates.config;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.model.CrateModels.*;
import dev.frogs.stellarcrates.reward.PokemonGenerationPlan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/** Loads, validates, versions, and atomically publishes immutable catalog snapshots. */
public final class ConfigManager {
    /**
     * Client theme names that a crate's theme and ui.default-theme must match exactly; the list is
     * also stored in every snapshot, and its size appears in the default-theme error message.
     */
    public static final List<String> THEMES = List.of(
        "event_horizon", "nebula_conservatory", "astral_forge", "celestial_orrery",
        "quantum_vault", "supernova_theatre", "wormhole_transit", "cosmic_aquarium",
        "starship_bridge", "lunar_archive", "meteor_museum", "aurora_cathedral",
        "pulsar_radio", "zodiac_bazaar", "infinity_garden", "chronos_paradox",
        "dreamweaver_loom", "leviathan_sanctum", "prism_masquerade", "atlas_memory_engine",
        "team_rocket_hq", "pokemon_center", "indigo_league", "professor_lab", "fossil_resurrection",
        "safari_expedition", "contest_spectacular", "eeveelution_nexus", "ultra_space",
        "legendary_shrine", "constellation_odyssey", "starfall_frontier", "cosmic_selection",
        "arcane_deck", "unwritten_hand"
    );

    /** Main-menu presentation themes. */
    public static final List<String> MAIN_MENU_THEMES = List.of(
        "grand_hotel", "stellar_crown", "chronorail_terminal", "galactic_arcade",
        "abyssal_sonar", "dream_auction", "botanical_helix", "quantum_detective",
        "origami_atelier", "mythic_planetarium"
    );
    /**
     * Whole-string namespaced ID: a lowercase namespace without slashes, a colon, then a path that
     * may contain slashes, so "stellar_crates:pools/gold" matches while "Gold:x" and "gold" do
     * not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Holds the last published snapshot; it stays null until the first successful reload, and
     * set() swaps the whole catalog at once, so readers see either the old snapshot or the new
     * one.
     */
    private static final AtomicReference<CatalogSnapshot> CURRENT = new AtomicReference<>();
    private ConfigManager() {}

    /**
     * Resolves the StellarCrates folder inside the loader's config directory; nothing here creates
     * it.
     */
    public static Path root() { return FMLPaths.CONFIGDIR.get().resolve("StellarCrates"); }
    /**
     * Reads one extra YAML file lying directly under root and returns an unmodifiable copy of its
     * top-level map.
     */
    public static Map<String, Object> auxiliary(String fileName) throws IOException {
        // The name may hold only lowercase letters, digits, underscores and hyphens before a .yml
        // or .yaml suffix, so "webhooks.yml" passes while "sub/x.yml" and "../x.yml" fail because
        // slashes and extra dots are outside the class.
        if (fileName == null || !fileName.matches("[a-z0-9_-]+\\.ya?ml")) {
            throw new IllegalArgumentException("Unsafe auxiliary configuration name");
        }
        var base = root().toAbsolutePath().normalize();
        var path = base.resolve(fileName).normalize();
        // A second check after the name pattern: the resolved, normalized path must still lie
        // under the normalized root.
        if (!path.startsWith(base)) throw new IllegalArgumentException("Unsafe auxiliary configuration path");
        return Map.copyOf(YamlData.read(path));
    }

    /**
     * Nothing is loaded lazily; any caller that runs before the first successful reload gets an
     * IllegalStateException.
     */
    public static CatalogSnapshot snapshot() {
        var value = CURRENT.get();
        if (value == null) throw new IllegalStateException("StellarCrates configuration is not loaded");
        return value;
    }

    public static void ensureDefaults() throws IOException {
        var target = root();
        // firstInstall stays true when the folder is missing or has no entries at all; a single
        // file or subfolder of any kind counts as an existing install and skips every copy.
        boolean firstInstall = true;
        if (Files.exists(target)) {
            try (Stream<Path> listing = Files.list(target)) {
                firstInstall = listing.findAny().isEmpty();
            }
        }
        // The folder is created in both cases, so later directory listings and hashing always have
        // a root to walk.
        Files.createDirectories(target);
        if (!firstInstall) return;

        try (var indexStream = ConfigManager.class.getResourceAsStream("/defaults/index.txt")) {
            if (indexStream == null) throw new IOException("Missing packaged defaults index");
            // index.txt lists one relative path per line; lines are trimmed, and blank lines or
            // lines starting with # are dropped.
            var files = new String(indexStream.readAllBytes(), StandardCharsets.UTF_8)
                .lines().map(String::trim)
                .filter(line -> !line.isBlank() && !line.startsWith("#")).toList();
                
            for (var relative : files) {
                var destination = target.resolve(relative).normalize();
                // Normalizing before the startsWith check makes an entry such as "../x.yml"
                // resolve outside target, so it is rejected with an IOException instead of being
                // written.
                if (!destination.startsWith(target)) throw new IOException("Unsafe default path: " + relative);
                // A file that is already present is left untouched; Files.copy without options
                // would otherwise throw FileAlreadyExistsException.
                if (Files.exists(destination)) continue;
                // Parent folders are created for nested entries such as a file inside crates.
                Files.createDirectories(destination.getParent());
                try (var stream = ConfigManager.class.getResourceAsStream("/defaults/" + relative)) {
                    if (stream == null) throw new IOException("Missing packaged default: " + relative);
                    Files.copy(stream, destination);
                }
            }
        }
    }

    /**
     * Parses and checks the live root without publishing anything.
     */
    public static ValidationReport validate() { return validate(root()); }
    public static ValidationReport validate(Path root) {
        // Any exception thrown while loading, such as an I/O, parse or digest failure, becomes a
        // report with that single message, no warnings and no candidate; the exception's toString
        // is used when it has no message.
        try { return loadCandidate(root.toAbsolutePath().normalize()); }
        catch (Exception exception) { return new ValidationReport(List.of(Objects.toString(exception.getMessage(), exception.toString())), List.of(), null); }
    }

    /**
     * Publishes a new catalog only when both passes succeed; every early return leaves CURRENT
     * unchanged.
     */
    public static ValidationReport reload(MinecraftServer server) {
        var report = validate();
        if (!report.valid()) return report;

        // The second pass needs the running server instance; its error list replaces the static
        // one, while warnings from the first pass are kept.
        var runtimeErrors = RuntimeDefinitionValidator.validate(server, report.candidate());
        if (!runtimeErrors.isEmpty()) {
            return new ValidationReport(runtimeErrors, report.warnings(), null);
        }

        // Publishing happens only after both passes, so the log line below always describes the
        // snapshot that is now live.
        CURRENT.set(report.candidate());
        StellarCrates.LOGGER.info("Loaded {} crates, {} pools, and {} rewards at revision {}",
                report.candidate().crates().size(), report.candidate().pools().size(),
                report.candidate().rewards().size(), report.candidate().revision());
        return report;
    }

    /**
     * Each loader appends to the same errors list instead of throwing, so one run reports every
     * problem it finds; the cross-reference checks run only after all maps are built because
     * references between files can point in any direction.
     */
    private static ValidationReport loadCandidate(Path root) throws Exception {
        var errors = new ArrayList<String>();
        var warnings = new ArrayList<String>();
        var engine = parseEngine(YamlData.read(root.resolve("config.yml")),
                YamlData.read(root.resolve("sounds.yml")), errors);
        var storage = parseStorage(YamlData.read(root.resolve("storage.yml")));
        var security = parseSecurity(YamlData.read(root.resolve("security.yml")));
        var pokemon = loadPokemonTemplates(root, errors);
        var rewards = loadRewards(root, errors);
        var pools = loadPools(root, errors);
        var crates = loadCrates(root, errors);
        var catalysts = loadCatalysts(root, errors);
        var fusions = loadFusions(root, errors);

        for (var pool : pools.values()) {
            if (pool.entries().isEmpty()) errors.add("Pool " + pool.id() + " has no entries");
            // A tier-first pool only warns when no tier weight is positive; for example,
            // tier-weights {rare: 0} counts as having none.
            if (pool.strategy() == SelectionStrategy.TIER_FIRST
                    && pool.tierWeights().values().stream().noneMatch(value -> value != null && value > 0)) {
                warnings.add("Tier-first pool " + pool.id() + " has no explicit tier weights; entry weights will be normalized");
            }
            for (var entry : pool.entries()) {
                if (!rewards.containsKey(entry.rewardId())) errors.add("Pool " + pool.id() + " references missing reward " + entry.rewardId());
                // A weight of zero or below is only a warning, so such an entry still loads.
                if (entry.weight() <= 0) warnings.add("Pool " + pool.id() + " contains zero-weight reward " + entry.rewardId());
            }
        }

        // Rewards are checked after pools and templates are loaded because composite children and
        // templates are looked up across the full maps.
        validateRewards(rewards, pokemon, errors, warnings);

        for (var crate : crates.values()) {
            if (crate.pools().isEmpty()) errors.add("Crate " + crate.id() + " has no pools");
            // Crates and their pools are checked in file order; each missing pool ID gets its own
            // error.
            for (var poolId : crate.pools()) if (!pools.containsKey(poolId)) errors.add("Crate " + crate.id() + " references missing pool " + poolId);
            if (crate.features().riskReveal().enabled()) {
                if (crate.features().riskReveal().options().isEmpty()) errors.add("Crate " + crate.id() + " enables risk-reveal but defines no options");
                var optionIds = new HashSet<String>();
                for (var option : crate.features().riskReveal().options()) {
                    // Option IDs are plain tokens without a colon; the else-if keeps an invalid ID
                    // out of the duplicate set, so one bad ID yields one error, not two.
                    if (option.id().isBlank() || !option.id().matches("[a-z0-9_.-]+")) errors.add("Crate " + crate.id() + " has invalid risk option ID " + option.id());
                    else if (!optionIds.add(option.id())) errors.add("Crate " + crate.id() + " repeats risk option " + option.id());
                    if (option.pools().isEmpty()) errors.add("Risk option " + crate.id() + "/" + option.id() + " has no pools");
                    for (var poolId : option.pools()) if (!pools.containsKey(poolId)) errors.add("Risk option " + crate.id() + "/" + option.id() + " references missing pool " + poolId);
                }
                // default-option must name one of the declared options; a blank default when
                // options exist is reported here too.
                if (crate.features().riskReveal().option(crate.features().riskReveal().defaultOption()) == null) errors.add("Crate " + crate.id() + " risk-reveal.default-option does not exist");
            }
            // A reward draft is accepted only with exactly one roll per opening.
            if (crate.features().draft().enabled() && crate.rolls() != 1) errors.add("Crate " + crate.id() + " reward-draft currently requires opening.rolls: 1");
            // The timeout selection must be one of the five listed strategy names, compared
            // exactly as written.
            if (crate.features().draft().enabled() && !Set.of("first", "last", "random", "best", "highest").contains(crate.features().draft().timeoutSelection())) {
                errors.add("Crate " + crate.id() + " reward-draft.timeout-selection must be first, last, random, or best");
            }
            if (crate.features().draft().rerolls() > 0) {
                // Rerolls and risk-reveal lanes are mutually exclusive, as the message states.
                if (crate.features().riskReveal().enabled()) errors.add("Crate " + crate.id() + " cannot combine reward-draft rerolls with risk-reveal lanes because a reroll must preserve one auditable pool set");
                // The reroll credit ID is checked only when rerolls cost something, so a free
                // reroll may leave reroll-credit blank.
                if (crate.features().draft().rerollCost() > 0 && !ID.matcher(crate.features().draft().rerollCreditId()).matches()) {
                    errors.add("Crate " + crate.id() + " reward-draft.reroll-credit must be a namespaced ID when reroll-cost is positive");
                }
            }
            if (crate.features().fortune().enabled()) {
                // With fortune enabled the credit ID must match the namespaced pattern and each
                // miss must award a positive amount.
                if (!ID.matcher(crate.features().fortune().creditId()).matches()) errors.add("Crate " + crate.id() + " fortune.credit must be a namespaced ID");
                if (crate.features().fortune().amountPerMiss() <= 0) errors.add("Crate " + crate.id() + " fortune.amount-per-miss must be positive");
                if (crate.features().fortune().qualifyingTiers().isEmpty()) errors.add("Crate " + crate.id() + " fortune.qualifying-tiers cannot be empty");
            }
            // voucher-secret may hold several secrets separated by ';'; at least one trimmed entry
            // must be 32 characters or longer, so "short; " followed by a 32-character secret
            // passes.
            if (crate.features().verifiableReceipts() && Arrays.stream(security.voucherSecret().split(";"))
                    .map(String::trim).noneMatch(secret -> secret.length() >= 32)) {
                errors.add("Crate " + crate.id() + " enables verifiable receipts but security.yml has no 32+ character voucher-secret");
            }
            // Upgrade levels with blank pools are skipped; explicitly listed pools must exist.
            for (var upgradeLevel : crate.upgrades().levels()) {
                if (upgradeLevel.pools().isEmpty()) continue;
                for (var poolId : upgradeLevel.pools()) {
                    if (!pools.containsKey(poolId)) errors.add("Crate " + crate.id() + " upgrade level " + upgradeLevel.level() + " references missing pool " + poolId);
                }
            }
            // These ordering checks run only for enabled upgrades, while the pool references above
            // are checked even when upgrades are off.
            if (crate.upgrades().enabled()) {
                var seenLevels = new HashSet<Integer>();
                // Starting at -1 lets a first level with xp 0 pass; equal thresholds are allowed,
                // so levels at 0, 100, 100 pass while 0, 200, 150 fail at the third level.
                long previousThreshold = -1;
                for (var level : crate.upgrades().levels()) {
                    if (!seenLevels.add(level.level())) errors.add("Crate " + crate.id() + " repeats upgrade level " + level.level());
                    if (level.xpRequired() < previousThreshold) errors.add("Crate " + crate.id() + " upgrade levels must have nondecreasing xp thresholds");
                    previousThreshold = level.xpRequired();
                }
                if (crate.upgrades().xpPerOpening() <= 0) errors.add("Crate " + crate.id() + " enables upgrades but xp-per-opening is not positive");
                // The first level in file order, not the lowest level number, must start at xp 0.
                if (!crate.upgrades().levels().isEmpty() && crate.upgrades().levels().getFirst().xpRequired() != 0) errors.add("Crate " + crate.id() + " upgrade level 1 must start at xp 0");
            }
            // The crate's theme is compared as written, unlike ui.default-theme, which is
            // lowercased before its check.
            if (!THEMES.contains(crate.theme())) errors.add("Crate " + crate.id() + " uses unknown client theme " + crate.theme());
            // Hard pity above zero needs at least one qualifying tier to reset on.
            if (crate.pity().hardPity() > 0 && crate.pity().qualifyingTiers().isEmpty()) errors.add("Crate " + crate.id() + " enables hard pity without qualifying tiers");
            if (crate.strategy() == SelectionStrategy.INDEPENDENT_CATEGORIES && crate.pools().size() < 2) warnings.add("Independent-category crate " + crate.id() + " has fewer than two pools");
            // Either opening.replacement: false or a without-replacement strategy triggers the
            // check; for example, pools holding {a, b} and {a} give 2 unique rewards, so rolls: 3
            // is an error.
            if ((!crate.replacement() || crate.strategy() == SelectionStrategy.WITHOUT_REPLACEMENT) && uniqueRewards(crate, pools) < crate.rolls()) {
                errors.add("Crate " + crate.id() + " requests more non-replacement rolls than unique pool rewards");
            }
        }

        for (var catalyst : catalysts.values()) {
            if (catalyst.item().isBlank()) errors.add("Catalyst " + catalyst.id() + " requires an item");
            // "*" targets every crate and is exempt from the lookup.
            for (var crate : catalyst.targetCrates()) if (!crate.equals("*") && !crates.containsKey(crate)) errors.add("Catalyst " + catalyst.id() + " targets missing crate " + crate);
            if (catalyst.replacedPools().isEmpty()) errors.add("Catalyst " + catalyst.id() + " must replace at least one pool");
            for (var pool : catalyst.replacedPools()) if (!pools.containsKey(pool)) errors.add("Catalyst " + catalyst.id() + " uses missing pool " + pool);
        }
        for (var fusion : fusions.values()) {
            if (fusion.inputs().isEmpty()) errors.add("Fusion recipe " + fusion.id() + " requires inputs");
            // Fusion inputs name crates by key; the result crate must exist as well.
            for (var crate : fusion.inputs().keySet()) if (!crates.containsKey(crate)) errors.add("Fusion recipe " + fusion.id() + " uses missing crate " + crate);
            if (!crates.containsKey(fusion.resultCrateId())) errors.add("Fusion recipe " + fusion.id() + " outputs missing crate " + fusion.resultCrateId());
        }
        if (crates.isEmpty()) errors.add("No crates were loaded");

        // The revision is computed even when errors exist; the snapshot is still built, but the
        // report carries it only when the error list is empty.
        var revision = hashConfiguration(root);
        var snapshot = new CatalogSnapshot(revision, Instant.now(), engine, storage, security, crates, pools, rewards, pokemon, catalysts, fusions, THEMES);
        return new ValidationReport(errors, warnings, errors.isEmpty() ? snapshot : null);
    }

    /**
     * Checks each reward's type-specific data, then looks for cycles among composite rewards;
     * errors and warnings go to the lists shared with loadCandidate.
     */
    private static void validateRewards(Map<String, RewardDefinition> rewards, Map<String, Map<String, Object>> templates,
            List<String> errors, List<String> warnings) {
        for (var reward : rewards.values()) {
            // The announcement settings are parsed only to surface their IllegalArgumentException;
            // the parsed result is discarded.
            try { RewardAnnouncementPolicy.settings(reward.data()); }
            catch (IllegalArgumentException exception) {
                errors.add("Reward " + reward.id() + " has an invalid announcement: " + exception.getMessage());
            }
            switch (reward.type()) {
                case ITEM -> {
                    var item = String.valueOf(reward.data().getOrDefault("item", "")).trim();
                    var snapshot = String.valueOf(reward.data().getOrDefault("stack-json", "")).trim();
                    // An exact stack snapshot alone is enough; without one the item must be
                    // non-blank and contain a colon, so "diamond" fails and "minecraft:diamond"
                    // passes.
                    if (snapshot.isBlank() && (item.isBlank() || !item.contains(":"))) {
                        errors.add("Item reward " + reward.id() + " needs a namespaced item or exact stack snapshot");
                    }
                }
                case POKEMON -> {
                    // Template values go in first and the reward's own data is layered over them,
                    // so reward keys win on conflicts.
                    var effective = new LinkedHashMap<String, Object>();
                    var templateId = namespaced(String.valueOf(reward.data().getOrDefault("template", "")).trim());
                    // The missing-template error fires only when a template was actually written;
                    // a blank template key simply means no template.
                    if (!String.valueOf(reward.data().getOrDefault("template", "")).isBlank() && !templates.containsKey(templateId)) {
                        errors.add("Pokémon reward " + reward.id() + " references missing template " + templateId);
                    } else if (templates.containsKey(templateId)) effective.putAll(templates.get(templateId));
                    effective.putAll(reward.data());
                    var specification = String.valueOf(effective.getOrDefault("specification", "")).trim();
                    var snapshot = String.valueOf(effective.getOrDefault("snapshot-snbt", "")).trim();
                    // An existing template satisfies this check even when neither specification
                    // nor snapshot-snbt appears in the merged data.
                    if (specification.isBlank() && snapshot.isBlank() && !templates.containsKey(templateId)) {
                        errors.add("Pokémon reward " + reward.id() + " needs a specification, exact snapshot, or template");
                    }
                    // generation is validated on the merged map, so a plan inherited from a
                    // template is checked in this reward's context too.
                    if (effective.containsKey("generation")) {
                        try { PokemonGenerationPlan.validate(effective.get("generation"), "Pokémon reward " + reward.id()); }
                        catch (IllegalArgumentException exception) { errors.add(exception.getMessage()); }
                    }
                }
                case CURRENCY -> {
                    var amount = reward.data().get("amount");
                    // The amount must parse as a whole long above zero: "0" yields the
                    // positive-amount error, while a value whose text is "10.0" yields the
                    // non-numeric error.
                    try { if (amount == null || Long.parseLong(String.valueOf(amount)) <= 0) errors.add("Currency reward " + reward.id() + " needs a positive amount"); }
                    catch (NumberFormatException exception) { errors.add("Currency reward " + reward.id() + " has a non-numeric amount"); }
                }
                case COMMAND, PERMISSION -> {
                    // command falls back to permission-command; a non-empty commands list also
                    // satisfies the check on its own.
                    var command = String.valueOf(reward.data().getOrDefault("command", reward.data().getOrDefault("permission-command", ""))).trim();
                    Object cmds = reward.data().get("commands");
                    boolean hasList = cmds instanceof List<?> l && !l.isEmpty();
                    if (command.isBlank() && !hasList) errors.add("Action reward " + reward.id() + " needs a command");
                }
                case COMPOSITE -> {
                    var children = reward.data().get("children");
                    if (!(children instanceof List<?> itemChildren) || itemChildren.isEmpty()) errors.add("Composite reward " + reward.id() + " needs children");
                    else for (var childId : itemChildren) {
                        // Child IDs are normalized the same way as reward IDs before lookup, so
                        // "gold coin" resolves to stellar_crates:gold_coin.
                        var normalized = namespaced(String.valueOf(childId));
                        if (!rewards.containsKey(normalized)) errors.add("Composite reward " + reward.id() + " references missing child " + normalized);
                    }
                }
                case CUSTOM -> {
                    var provider = String.valueOf(reward.data().getOrDefault("provider", "")).trim();
                    // A custom reward without a provider only warns; it still loads.
                    if (provider.isBlank()) warnings.add("Custom reward " + reward.id() + " has no explicit provider");
                }
            }
        }
        // Every reward ID starts its own search with fresh sets, so a cycle a to b to a is
        // reported once from a and once from b.
        for (var id : rewards.keySet()) detectCompositeCycle(id, rewards, new LinkedHashSet<>(), new LinkedHashSet<>(), errors);
    }

    /**
     * Loads every YAML file under the pokemon folder as a template, optionally wrapped under a
     * "pokemon" key; the ID defaults to the file stem, and id and name are stripped from the
     * stored data.
     */
    private static Map<String, Map<String, Object>> loadPokemonTemplates(Path root, List<String> errors) throws IOException {
        var result = new LinkedHashMap<String, Map<String, Object>>();
        for (var path : yamlFiles(root.resolve("pokemon"))) {
            var values = unwrap(YamlData.read(path), "pokemon");
            var id = namespaced(YamlData.string(values, "id", stem(path)));
            // validId adds its own error for a malformed ID; for duplicates, files are visited in
            // sorted name order, so the first file keeps the ID and later ones are skipped.
            if (!validId(id, path, errors) || result.containsKey(id)) {
                errors.add("Duplicate or invalid Pokémon template ID " + id);
                continue;
            }
            var data = new LinkedHashMap<>(values);
            data.remove("id");
            data.remove("name");
            // Each template must provide its own specification or snapshot-snbt; no template
            // inherits from another.
            if (!data.containsKey("specification") && !data.containsKey("snapshot-snbt")) {
                errors.add("Pokémon template " + id + " needs specification or snapshot-snbt");
            }
            if (data.containsKey("generation")) {
                try { PokemonGenerationPlan.validate(data.get("generation"), "Pokémon template " + id); }
                catch (IllegalArgumentException exception) { errors.add(exception.getMessage()); }
            }
            result.put(id, Map.copyOf(data));
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first search in which visiting holds the IDs on the current path and visited holds
     * finished IDs; missing rewards and non-composite rewards end the branch quietly, since
     * missing children are reported by validateRewards.
     */
    private static void detectCompositeCycle(String id, Map<String, RewardDefinition> rewards, Set<String> visiting, Set<String> visited, List<String> errors) {
        if (visited.contains(id)) return;
        // add returns false when the ID is already on the current path, which means a child links
        // back to an ancestor.
        if (!visiting.add(id)) {
            errors.add("Composite reward cycle detected at " + id);
            return;
        }
        var reward = rewards.get(id);
        if (reward != null && reward.type() == RewardType.COMPOSITE && reward.data().get("children") instanceof List<?> children) {
            for (var child : children) detectCompositeCycle(namespaced(String.valueOf(child)), rewards, visiting, visited, errors);
        }
        // An ID moves from visiting to visited only after its children finish, so a child shared
        // by two branches, as in a diamond, is not mistaken for a cycle.
        visiting.remove(id);
        visited.add(id);
    }

    /**
     * Counts distinct reward IDs across the crate's pools; unknown pool IDs are skipped, and a
     * reward listed in several pools counts once.
     */
    private static int uniqueRewards(CrateDefinition crate, Map<String, PoolDefinition> pools) {
        var ids = new LinkedHashSet<String>();
        crate.pools().stream().map(pools::get).filter(Objects::nonNull)
            .forEach(pool -> pool.entries().forEach(entry -> ids.add(entry.rewardId())));
        return ids.size();
    }

    /**
     * Builds EngineConfig from the ui, limits, recovery and server-wide-opening sections of
     * config.yml plus the sounds.yml map; both theme names are lowercased before they are checked
     * against their lists.
     */
    private static EngineConfig parseEngine(Map<String, Object> values, Map<String, Object> sounds, List<String> errors) {
        var ui = YamlData.map(values, "ui");
        var limits = YamlData.map(values, "limits");
        var recovery = YamlData.map(values, "recovery");
        var announcement = YamlData.map(values, "server-wide-opening");
        // The default message uses only %player%, %crate% and %online%, which all pass the
        // placeholder check.
        var announcementMessage = YamlData.string(announcement, "announcement-message",
            "<gradient:#7DF9FF:#FFD166>%player%</gradient> &eopened &f%crate% &efor all &f%online% &eonline players!");
        // Validation problems are recorded, but the config is still constructed, so loading keeps
        // going and reports every error.
        validateServerAllAnnouncement(announcementMessage, errors);
        var defaultTheme = YamlData.string(ui, "default-theme", "event_horizon").toLowerCase(Locale.ROOT);
        if (!THEMES.contains(defaultTheme)) {
            errors.add("config.yml ui.default-theme is not one of the " + THEMES.size() + " supported themes: " + defaultTheme);
        }
        var defaultMainTheme = YamlData.string(ui, "main-menu-theme", "grand_hotel").toLowerCase(Locale.ROOT);
        if (!MAIN_MENU_THEMES.contains(defaultMainTheme)) {
            errors.add("config.yml ui.main-menu-theme is not one of the " + MAIN_MENU_THEMES.size() + " supported main-menu themes: " + defaultMainTheme);
        }
        var themeSounds = parseThemeSounds(sounds, errors);
        var raritySounds = parseRaritySounds(sounds, errors);
        // Constructor arguments are positional, so their order must follow EngineConfig's
        // component order exactly.
        return new EngineConfig(YamlData.bool(values, "enabled", true), defaultTheme, defaultMainTheme,
            YamlData.bool(ui, "prefer-client", true), YamlData.bool(ui, "require-client", false),
            YamlData.bool(ui, "allow-chest-fallback", true), YamlData.bool(ui, "animations", true),
            YamlData.bool(ui, "sounds", true), YamlData.integer(limits, "max-bulk", 10),
            YamlData.integer(limits, "max-concurrent-openings", 32), YamlData.integer(limits, "click-debounce-ms", 450),
            YamlData.integer(limits, "max-pending-claims", 500), YamlData.string(values, "network-scope", "default"),
            YamlData.bool(ui, "show-exact-odds", true), YamlData.bool(ui, "reduced-motion-default", false),
            YamlData.integer(limits, "history-limit", 50), YamlData.integer(recovery, "stale-reservation-seconds", 60),
            YamlData.integer(recovery, "reconciliation-interval-seconds", 60), YamlData.integer(recovery, "claim-expiration-days", 30),
            YamlData.string(recovery, "uncertain-command-delivery", "admin-hold"),
            YamlData.bool(announcement, "announce", true), announcementMessage, themeSounds, raritySounds);
    }

    /**
     * Blank, overlong or multi-line messages end the check early; otherwise each %name% token is
     * checked against the four allowed names.
     */
    private static void validateServerAllAnnouncement(String message, List<String> errors) {
        if (message == null || message.isBlank()) {
            errors.add("config.yml server-wide-opening.announcement-message cannot be blank");
            return;
        }
        if (message.length() > 1024 || message.indexOf('\n') >= 0 || message.indexOf('\r') >= 0) {
            errors.add("config.yml server-wide-opening.announcement-message must be one line and at most 1024 characters");
            return;
        }
        // Only letters, digits, underscores and hyphens between two percent signs form a
        // placeholder, so "%player% won %prize%" reports %prize% while a lone "100%" matches
        // nothing.
        var placeholder = Pattern.compile("%([A-Za-z0-9_-]+)%").matcher(message);
        var allowed = Set.of("player", "crate", "online", "credit");
        while (placeholder.find()) {
            if (!allowed.contains(placeholder.group(1))) {
                errors.add("config.yml server-wide-opening.announcement-message has unsupported placeholder %"
                    + placeholder.group(1) + "%");
            }
        }
    }

    /**
     * Builds one sound profile per main-menu theme, not per crate theme; each of the five sounds
     * falls back to ThemeSoundProfile.included for that theme, and theme keys not in
     * MAIN_MENU_THEMES are ignored.
     */
    private static Map<String, ThemeSoundProfile> parseThemeSounds(Map<String, Object> values, List<String> errors) {
        var client = YamlData.map(values, "client");
        var themes = YamlData.map(client, "themes");
        var result = new LinkedHashMap<String, ThemeSoundProfile>();
        for (var theme : MAIN_MENU_THEMES) {
            var defaults = ThemeSoundProfile.included(theme);
            // A scalar or missing entry under a theme key is treated as empty, so every sound of
            // that theme falls back to its default.
            var entry = themes.get(theme) instanceof Map ? YamlData.map(themes, theme) : Map.<String, Object>of();
            var profile = new ThemeSoundProfile(
                YamlData.string(entry, "enter", defaults.enter()),
                YamlData.string(entry, "select", defaults.select()),
                YamlData.string(entry, "opening", defaults.opening()),
                YamlData.string(entry, "lock", defaults.lock()), YamlData.string(entry, "reveal", defaults.reveal()));
            validateSound("sounds.yml client.themes." + theme + ".enter", profile.enter(), errors);
            validateSound("sounds.yml client.themes." + theme + ".select", profile.select(), errors);
            validateSound("sounds.yml client.themes." + theme + ".opening", profile.opening(), errors);
            validateSound("sounds.yml client.themes." + theme + ".lock", profile.lock(), errors);
            validateSound("sounds.yml client.themes." + theme + ".reveal", profile.reveal(), errors);
            result.put(theme, profile);
        }
        return Map.copyOf(result);
    }

    private static Map<String, String> parseRaritySounds(Map<String, Object> values, List<String> errors) {
        var configured = YamlData.map(YamlData.map(values, "client"), "rarities");
        var result = new LinkedHashMap<String, String>();
        // The seven built-in rarities always appear in the result, each defaulting to a
        // stellar_crates_client:rarity ID with that rarity's name.
        for (var rarity : List.of("common", "uncommon", "rare", "epic", "legendary", "mythic", "jackpot")) {
            var sound = YamlData.string(configured, rarity, "stellar_crates_client:rarity." + rarity);
            validateSound("sounds.yml client.rarities." + rarity, sound, errors);
            result.put(rarity, sound);
        }
        // Preserve custom tiers in addition to the built-in fallback entries above.
        configured.forEach((rawRarity, rawSound) -> {
            // Extra keys are stored lowercased; a key that differs only in case from a built-in,
            // such as "Rare", maps to an existing entry and is skipped.
            var rarity = rawRarity.toLowerCase(Locale.ROOT);
            if (!result.containsKey(rarity)) {
                var sound = YamlData.string(configured, rawRarity, "stellar_crates_client:rarity.common");
                validateSound("sounds.yml client.rarities." + rawRarity, sound, errors);
                result.put(rarity, sound);
            }
        });
        return Map.copyOf(result);
    }

    private static void validateSound(String field, String value, List<String> errors) {
        // Sound IDs share the namespaced ID pattern used for crates, pools and rewards.
        if (!ID.matcher(value).matches()) errors.add(field + " is not a valid namespaced sound ID: " + value);
    }

    /**
     * Defaults to sqlite, a pool of 6, a queue of 4096, 3 worker threads, a 15000 ms busy timeout,
     * and migration with a backup first.
     */
    private static StorageConfig parseStorage(Map<String, Object> values) {
        var pool = YamlData.map(values, "pool");
        // The password follows resolveSecret, so an empty value falls back to the
        // STELLARCRATES_DB_PASSWORD environment variable.
        var password = resolveSecret(YamlData.string(values, "password", ""), "STELLARCRATES_DB_PASSWORD");
        return new StorageConfig(YamlData.string(values, "type", "sqlite"), YamlData.string(values, "jdbc-url", ""),
            YamlData.string(values, "username", ""), password, YamlData.integer(pool, "size", 6),
            YamlData.integer(pool, "queue-size", 4096), YamlData.integer(pool, "worker-threads", 3),
            YamlData.integer(values, "busy-timeout-ms", 15_000), YamlData.bool(values, "migrate", true),
            YamlData.bool(values, "backup-before-migration", true));
    }

    private static SecurityConfig parseSecurity(Map<String, Object> values) {
        // The default voucher secret is an ${ENV:...} reference, so an unset variable yields an
        // empty secret; 604800 seconds is seven days.
        var secret = resolveSecret(YamlData.string(values, "voucher-secret", "${ENV:STELLARCRATES_VOUCHER_SECRET}"), "STELLARCRATES_VOUCHER_SECRET");
        return new SecurityConfig(secret, YamlData.longValue(values, "max-voucher-validity-seconds", 604_800),
            YamlData.stringSet(values, "allowed-command-prefixes"), YamlData.stringSet(values, "webhook-host-allowlist"),
            YamlData.bool(values, "hash-player-addresses", true), YamlData.bool(values, "require-admin-reasons", true));
    }

    /**
     * Reads each reward file, optionally wrapped under a "reward" key, into a RewardDefinition
     * keyed by its namespaced ID; duplicates after the first file in sorted order are skipped.
     */
    private static Map<String, RewardDefinition> loadRewards(Path root, List<String> errors) throws IOException {
        var result = new LinkedHashMap<String, RewardDefinition>();
        for (var path : yamlFiles(root.resolve("rewards"))) {
            var values = unwrap(YamlData.read(path), "reward");
            var id = namespaced(YamlData.string(values, "id", stem(path)));
            if (!validId(id, path, errors) || result.containsKey(id)) {
                errors.add("Duplicate or invalid reward ID " + id);
                continue;
            }
            // Shorthand keys at the top level are copied into data only when data lacks them, so
            // if both item and data.item are set, data.item wins.
            var data = new LinkedHashMap<>(YamlData.map(values, "data"));
            for (var helperKey : List.of("item", "count", "specification", "amount", "currency",
                    "command", "permission", "duration-seconds", "provider", "children",
                        "name", "lore", "glow", "template", "stack-json", "components",
                        "preview-stack-json", "preview-components", "snapshot-snbt", "generation",
                        "preview-icon", "pixelmon-ball", "preview-ball",
                    "announcement", "announce", "announce-message", "commands")) {
                if (values.containsKey(helperKey) && !data.containsKey(helperKey)) data.put(helperKey, values.get(helperKey));
            }
            // An absent type is parsed as custom.
            var rewardType = RewardType.parse(YamlData.string(values, "type", "custom"));
            // Normalization may turn a command reward into an item reward and rewrite data, so it
            // runs before the definition is stored and before validateRewards sees it.
            rewardType = normalizePixelmonBallReward(rewardType, data);
            // The name defaults to the file stem made readable, so gold_coin.yml becomes "Gold
            // coin".
            result.put(id, new RewardDefinition(id, YamlData.string(values, "name", human(stem(path))),
                    YamlData.string(values, "description", ""), rewardType,
                YamlData.string(values, "rarity", YamlData.string(values, "tier", "common")), YamlData.decimal(values, "weight", 1), data,
                    YamlData.stringSet(values, "tags"), YamlData.string(values, "duplicate-group", ""),
                    YamlData.longValue(values, "stock", -1), YamlData.integer(values, "preview-dex", 0),
                    YamlData.bool(values, "preview-shiny", false), YamlData.string(values, "preview-form", ""),
                    YamlData.string(values, "preview-palette", ""), YamlData.integer(values, "unique-limit", 0),
                    // value-numeric falls back to battle-value, then to a
                    // rarity-derived default.
                    YamlData.decimal(values, "value-numeric", YamlData.decimal(values, "battle-value",
                        defaultBattleValue(YamlData.string(values, "rarity", YamlData.string(values, "tier", "common"))))))
            );
        }
        return result;
    }

    /**
     * Maps rarity names case-insensitively to 1 through 6, with "mythical" as an alias of mythic;
     * null and any other name, jackpot included, give 0.
     */
    private static double defaultBattleValue(String rarity) {
        if (rarity == null) return 0;
        return switch (rarity.toLowerCase(Locale.ROOT)) {
            case "common" -> 1;
            case "uncommon" -> 2;
            case "rare" -> 3;
            case "epic" -> 4;
            case "legendary" -> 5;
            case "mythic", "mythical" -> 6;
            default -> 0;
        };
    }

    /**
     * Normalizes Pixelmon ball rewards: ball give commands and legacy ball items
     * become item rewards on the shared Poké Ball item with a "pixelmon-ball" key.
     */
    private static RewardType normalizePixelmonBallReward(RewardType type, Map<String, Object> data) {
        // An explicit pixelmon-ball key takes priority over every inferred ball.
        var declaredBall = PixelmonBallDefinition.normalize(String.valueOf(data.getOrDefault("pixelmon-ball", "")));
        if (type == RewardType.ITEM && declaredBall.isBlank()) {
            // For item rewards without an explicit ball, the item ID itself may name a ball; a
            // blank result means no ball was recognized.
            declaredBall = PixelmonBallDefinition.legacyItemBall(String.valueOf(data.getOrDefault("item", "")));
        }
        if ((type == RewardType.COMMAND || type == RewardType.PERMISSION)) {
            var command = String.valueOf(data.getOrDefault("command", data.getOrDefault("permission-command", "")));
            // Command and permission rewards whose command parses as a ball give command become
            // items: the command keys are removed and item, count and ball are set, so
            // validateRewards checks them as item rewards.
            var parsed = PixelmonBallDefinition.parseGiveCommand(command);
            if (parsed.isPresent()) {
                declaredBall = parsed.get().ball();
                data.remove("command");
                data.remove("permission-command");
                data.put("item", "pixelmon:poke_ball");
                data.put("count", parsed.get().amount());
                data.put("pixelmon-ball", declaredBall);
                type = RewardType.ITEM;
            }
        }
        // Every item reward with a known ball is pointed at the single shared poke_ball item, with
        // the ball kept only in pixelmon-ball.
        if (type == RewardType.ITEM && !declaredBall.isBlank()) {
            data.put("item", "pixelmon:poke_ball");
            data.put("pixelmon-ball", declaredBall);
        }
        // Preview ball metadata is normalized separately from the granted item.
        var declaredPreviewBall = PixelmonBallDefinition.normalize(String.valueOf(data.getOrDefault("preview-ball", "")));
        if (declaredPreviewBall.isBlank()) {
            // The preview uses the same rules: an explicit preview-ball wins, otherwise the
            // preview-icon ID may imply a ball.
            declaredPreviewBall = PixelmonBallDefinition.legacyItemBall(String.valueOf(data.getOrDefault("preview-icon", "")));
        }
        if (!declaredPreviewBall.isBlank()) {
            data.put("preview-icon", "pixelmon:poke_ball");
            data.put("preview-ball", declaredPreviewBall);
        }
        // The returned type replaces the declared one in the RewardDefinition.
        return type;
    }

    /**
     * Entries may be maps with a reward, weight and permission sets, or bare strings, which become
     * weight 1 with no permission rules.
     */
    private static Map<String, PoolDefinition> loadPools(Path root, List<String> errors) throws IOException {
        var result = new LinkedHashMap<String, PoolDefinition>();
        for (var path : yamlFiles(root.resolve("pools"))) {
            var values = unwrap(YamlData.read(path), "pool");
            var id = namespaced(YamlData.string(values, "id", stem(path)));
            if (!validId(id, path, errors) || result.containsKey(id)) {
                errors.add("Duplicate or invalid pool ID " + id);
                continue;
            }
            var entries = new ArrayList<PoolEntry>();
            for (var raw : YamlData.list(values, "entries")) {
                if (raw instanceof Map<?, ?> rawMap) {
                    var entry = YamlData.stringMap(rawMap);
                    entries.add(new PoolEntry(namespaced(YamlData.string(entry, "reward", "")), YamlData.decimal(entry, "weight", 1),
                        YamlData.stringSet(entry, "require-permissions"), YamlData.stringSet(entry, "exclude-permissions")));
                } else entries.add(new PoolEntry(namespaced(String.valueOf(raw)), 1, Set.of(), Set.of()));
            }
            var tierWeights = new LinkedHashMap<String, Double>();
            // Tier names are lowercased; a weight that does not parse as a double, such as "high",
            // adds an error and is left out.
            YamlData.map(values, "tier-weights").forEach((tier, rawWeight) -> {
                try { tierWeights.put(tier.toLowerCase(Locale.ROOT), Double.parseDouble(String.valueOf(rawWeight))); }
                catch (NumberFormatException exception) { errors.add("Invalid tier weight " + tier + " in " + path.getFileName()); }
            });
            // An absent strategy is parsed as weighted.
            result.put(id, new PoolDefinition(id, SelectionStrategy.parse(YamlData.string(values, "strategy", "weighted")), entries, tierWeights));
        }
        return result;
    }

    /**
     * Reads each crate file, optionally wrapped under a "crate" key, gathering its cost, opening,
     * limits, availability, preview, pity, upgrades and features sections into one
     * CrateDefinition.
     */
    private static Map<String, CrateDefinition> loadCrates(Path root, List<String> errors) throws IOException {
        var result = new LinkedHashMap<String, CrateDefinition>();
        for (var path : yamlFiles(root.resolve("crates"))) {
            var values = unwrap(YamlData.read(path), "crate");
            var id = namespaced(YamlData.string(values, "id", stem(path)));
            if (!validId(id, path, errors) || result.containsKey(id)) {
                errors.add("Duplicate or invalid crate ID " + id);
                continue;
            }
            var credit = YamlData.map(values, "cost");
            var opening = YamlData.map(values, "opening");
            var limits = YamlData.map(values, "limits");
            var availability = YamlData.map(values, "availability");
            var preview = YamlData.map(values, "preview");
            var pityValues = YamlData.map(values, "pity");
            var upgradeValues = YamlData.map(values, "upgrades");
            var featureValues = YamlData.map(values, "features");
            // The pity group defaults to the crate's own ID, so two crates share pity only when
            // they name the same group; hard-pity 0 means no hard pity.
            var pity = new PityProfile(namespaced(YamlData.string(pityValues, "group", id)), YamlData.integer(pityValues, "hard-pity", 0),
                YamlData.integer(pityValues, "soft-start", 0), YamlData.decimal(pityValues, "soft-multiplier", 1),
                YamlData.decimal(pityValues, "soft-cap", 1), YamlData.stringSet(pityValues, "qualifying-tiers"),
                YamlData.bool(pityValues, "visible", true));
            var pools = YamlData.strings(values, "pools").stream().map(ConfigManager::namespaced).toList();
            var upgradeLevels = new ArrayList<UpgradeLevel>();
            for (var raw : YamlData.list(upgradeValues, "levels")) {
                // Non-map level entries are skipped; level numbers and titles default to the count
                // of accepted levels plus one, and xp falls back to xp-required, then to 0.
                if (!(raw instanceof Map<?, ?> rawMap)) continue;
                var value = YamlData.stringMap(rawMap);
                upgradeLevels.add(new UpgradeLevel(YamlData.integer(value, "level", upgradeLevels.size() + 1),
                    YamlData.longValue(value, "xp", YamlData.longValue(value, "xp-required", 0)),
                    YamlData.string(value, "title", "Level " + (upgradeLevels.size() + 1)),
                    YamlData.string(value, "description", ""),
                    YamlData.strings(value, "pools").stream().map(ConfigManager::namespaced).toList()));
            }
            // Upgrades are off by default, with personal mode and 1 xp per opening.
            var upgrades = new CrateUpgradeDefinition(YamlData.bool(upgradeValues, "enabled", false),
                UpgradeMode.parse(YamlData.string(upgradeValues, "mode", "personal")),
                YamlData.longValue(upgradeValues, "xp-per-opening", 1), upgradeLevels);
            var features = parseCrateFeatures(id, featureValues);
            // The cost credit defaults to the crate's own ID with amount 1, the animation defaults
            // to the theme, and blank availability times become 0.
            result.put(id, new CrateDefinition(id, YamlData.string(values, "title", human(stem(path))),
                YamlData.string(values, "description", ""), YamlData.string(values, "category", "featured"),
                YamlData.string(values, "theme", "event_horizon"), YamlData.string(values, "icon", "minecraft:chest"),
                namespaced(YamlData.string(credit, "credit", id)), YamlData.longValue(credit, "amount", 1),
                YamlData.bool(values, "enabled", true), YamlData.integer(values, "sort-priority", 0),
                SelectionStrategy.parse(YamlData.string(opening, "strategy", "weighted")), YamlData.integer(opening, "rolls", 1),
                YamlData.bool(opening, "replacement", true), pools, pity,
                YamlData.integer(limits, "cooldown-seconds", 0), YamlData.integer(limits, "daily", 0),
                parseTime(YamlData.string(availability, "from", ""), path, errors), parseTime(YamlData.string(availability, "until", ""), path, errors),
                YamlData.stringSet(availability, "permissions"), YamlData.integer(opening, "confirmation-threshold", 5),
                YamlData.bool(preview, "show-odds", true), YamlData.string(opening, "animation", YamlData.string(values, "theme", "event_horizon")),
                upgrades, features));
        }
        return result;
    }

    /**
     * Catalysts keep "*" verbatim in target-crates and namespace every other crate and pool ID.
     */
    private static Map<String, CatalystDefinition> loadCatalysts(Path root, List<String> errors) throws IOException {
        var result = new LinkedHashMap<String, CatalystDefinition>();
        for (var path : yamlFiles(root.resolve("catalysts"))) {
            var values = unwrap(YamlData.read(path), "catalyst");
            var id = namespaced(YamlData.string(values, "id", stem(path)));
            if (!validId(id, path, errors) || result.containsKey(id)) {
                errors.add("Duplicate or invalid catalyst ID " + id);
                continue;
            }
            result.put(id, new CatalystDefinition(id, YamlData.string(values, "item", ""),
                YamlData.strings(values, "target-crates").stream().map(crate -> crate.equals("*") ? crate : namespaced(crate)).toList(),
                YamlData.strings(values, "replaced-pools").stream().map(ConfigManager::namespaced).toList()));
        }
        return result;
    }

    private static Map<String, FusionRecipeDefinition> loadFusions(Path root, List<String> errors) throws IOException {
        var result = new LinkedHashMap<String, FusionRecipeDefinition>();
        for (var path : yamlFiles(root.resolve("fusions"))) {
            var values = unwrap(YamlData.read(path), "fusion");
            var id = namespaced(YamlData.string(values, "id", stem(path)));
            if (!validId(id, path, errors) || result.containsKey(id)) {
                errors.add("Duplicate or invalid fusion recipe ID " + id);
                continue;
            }
            var inputs = new LinkedHashMap<String, Integer>();
            // Each input maps a crate to a count; non-integer or non-positive counts are dropped
            // without an error, so {a: 2, b: x, c: 0} keeps only a and an all-invalid map triggers
            // the requires-inputs error.
            YamlData.map(values, "inputs").forEach((crate, amount) -> {
                try { int count = Integer.parseInt(String.valueOf(amount)); if (count > 0) inputs.put(namespaced(crate), count); }
                catch (NumberFormatException ignored) {}
            });
            result.put(id, new FusionRecipeDefinition(id, inputs, namespaced(YamlData.string(values, "result", ""))));
        }
        return result;
    }

    /**
     * Builds the crate's feature set; every feature is disabled unless its section says otherwise,
     * and the crate ID is used only to derive the default fortune credit.
     */
    private static CrateFeatureSet parseCrateFeatures(String crateId, Map<String, Object> values) {
        var expedition = YamlData.map(values, "cosmetic-expedition");
        var risk = YamlData.map(values, "risk-reveal");
        var draft = YamlData.map(values, "reward-draft");
        var fortune = YamlData.map(values, "fortune");
        var theatre = YamlData.map(values, "opening-theatre");
        var pokedex = YamlData.map(values, "smart-pokedex");
        var echo = YamlData.map(values, "echo");

        var options = new ArrayList<RiskOption>();
        for (var raw : YamlData.list(risk, "options")) {
            if (!(raw instanceof Map<?, ?> rawMap)) continue;
            var option = YamlData.stringMap(rawMap);
            // Option IDs and labels default by position, so a second unnamed option becomes
            // risk_2, "Risk 2".
            options.add(new RiskOption(YamlData.string(option, "id", "risk_" + (options.size() + 1)),
                        YamlData.string(option, "label", "Risk " + (options.size() + 1)), YamlData.string(option, "description", ""),
                YamlData.decimal(option, "cost-multiplier", 1),
                YamlData.strings(option, "pools").stream().map(ConfigManager::namespaced).toList()));
        }
        // Fortune credits default to a crate-scoped ID.
        var fortuneCredit = YamlData.string(fortune, "credit", crateId + "_fortune");
        // crateId is already namespaced, so stellar_crates:gold gives stellar_crates:gold_fortune,
        // and namespaced only lowercases it.
        if (!fortuneCredit.isBlank()) fortuneCredit = namespaced(fortuneCredit);
        // Draft reroll credits have no default and stay blank unless configured.
        var rerollCredit = YamlData.string(draft, "reroll-credit", "");
        // A blank reroll credit stays blank, which fails validation only when reroll-cost is
        // positive.
        if (!rerollCredit.isBlank()) rerollCredit = namespaced(rerollCredit);
        var qualifyingTiers = YamlData.stringSet(fortune, "qualifying-tiers");
        // An empty or absent qualifying-tiers list falls back to legendary, mythic and jackpot, so
        // the non-empty check in loadCandidate cannot fail here.
        if (qualifyingTiers.isEmpty()) qualifyingTiers = Set.of("legendary", "mythic", "jackpot");
        return new CrateFeatureSet(
                new CosmeticExpedition(YamlData.bool(expedition, "enabled", false), YamlData.string(expedition, "style", "stellar_route"),
                    YamlData.strings(expedition, "stages"), YamlData.integer(expedition, "duration-ms", 5_000)),
                new RiskRevealDefinition(YamlData.bool(risk, "enabled", false), YamlData.string(risk, "default-option", ""), options),
              new RewardDraftDefinition(YamlData.bool(draft, "enabled", false), YamlData.integer(draft, "choices", 3),
                  YamlData.integer(draft, "timeout-seconds", 60), YamlData.string(draft, "timeout-selection", "first"),
                  YamlData.bool(draft, "allow-fallback", true), YamlData.integer(draft, "rerolls", 0),
                  rerollCredit, YamlData.longValue(draft, "reroll-cost", 0)),
              new FortuneDefinition(YamlData.bool(fortune, "enabled", false), fortuneCredit, YamlData.longValue(fortune, "amount-per-miss", 1),
                  qualifyingTiers, YamlData.string(fortune, "message", "&b+%amount% %credit% &7fortune")),
              new OpeningTheatreDefinition(YamlData.bool(theatre, "enabled", false), YamlData.string(theatre, "style", "spotlight"),
                  YamlData.integer(theatre, "duration-ms", 6_000), YamlData.bool(theatre, "audience-hud", false)),
              new SmartPokedexDefinition(YamlData.bool(pokedex, "enabled", false),
                  YamlData.decimal(pokedex, "missing-species-multiplier", 1), YamlData.decimal(pokedex, "missing-form-multiplier", 1),
                  YamlData.decimal(pokedex, "missing-palette-multiplier", 1)),
              new CrateEchoDefinition(YamlData.bool(echo, "enabled", false)),
              YamlData.bool(values, "verifiable-receipts", false));
    }

    /**
     * Creates the folder so a missing one yields an empty list; only regular files directly inside
     * it with a case-insensitive .yml or .yaml suffix count, sorted by file name so duplicate IDs
     * always resolve the same way.
     */
    private static List<Path> yamlFiles(Path directory) throws IOException {
        Files.createDirectories(directory);
        try (var paths = Files.list(directory)) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).matches(".+\\.ya?ml"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList();
        }
    }

    /**
     * Allows a file to place its fields either at the top level or under a wrapper key; an empty
     * wrapper falls back to the whole file.
     */
    private static Map<String, Object> unwrap(Map<String, Object> values, String key) {
        var nested = YamlData.map(values, key);
        return nested.isEmpty() ? values : nested;
    }

    /**
     * Reports a malformed ID together with the file name; callers skip the file on false.
     */
    private static boolean validId(String id, Path path, List<String> errors) {
        if (!ID.matcher(id).matches()) {
            errors.add("Invalid namespaced ID '" + id + "' in " + path.getFileName());
            return false;
        }
        return true;
    }
    /**
     * Trims, lowercases and turns spaces into underscores, adding the stellar_crates namespace
     * when no colon is present: "Gold Pool" becomes stellar_crates:gold_pool, and
     * "minecraft:Stone" becomes minecraft:stone.
     */
    private static String namespaced(String value) { var clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_'); return clean.contains(":") ? clean : "stellar_crates:" + clean; }
    /**
     * Removes only the last extension, so a.b.yml becomes a.b.
     */
    private static String stem(Path path) { var name = path.getFileName().toString(); var dot = name.lastIndexOf('.'); return dot < 0 ? name : name.substring(0, dot); }
    /**
     * Turns underscores and hyphens into spaces and capitalizes the first letter, so rare-pool_x
     * becomes "Rare pool x"; an empty result becomes "Unnamed".
     */
    private static String human(String value) { var clean = value.replace('_', ' ').replace('-', ' ').trim(); if (clean.isEmpty()) return "Unnamed"; return Character.toUpperCase(clean.charAt(0)) + clean.substring(1); }
    /**
     * Blank means unset and returns 0; values must be ISO-8601 date-times with an offset, and an
     * unparsable value adds an error and also returns 0.
     */
    private static long parseTime(String value, Path path, List<String> errors) {
        if (value == null || value.isBlank()) return 0;
        try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); }
        catch (DateTimeParseException exception) { errors.add("Invalid ISO-8601 timestamp '" + value + "' in " + path.getFileName()); return 0; }
    }
    /**
     * A whole-value ${ENV:NAME} reference reads NAME, returning an empty string when it is unset;
     * otherwise a non-blank literal wins, and a blank value falls back to the given variable.
     */
    private static String resolveSecret(String configured, String environment) {
        if (configured != null && configured.startsWith("${ENV:") && configured.endsWith("}")) {
            // The 6 skips the "${ENV:" prefix and the end index drops the closing brace, so
            // "${ENV:DB_PASS}" yields the key DB_PASS.
            var key = configured.substring(6, configured.length() - 1);
            return System.getenv().getOrDefault(key, "");
        }
        if (configured != null && !configured.isBlank()) return configured;
        return System.getenv().getOrDefault(environment, "");
    }

    /**
     * Hashes every .yml or .yaml file anywhere under root with SHA-256, feeding each relative path
     * with forward slashes and then its bytes, so renaming or moving a file changes the revision
     * even when its content stays the same.
     */
    private static String hashConfiguration(Path root) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var paths = Files.walk(root)) {
            for (var path : paths.filter(Files::isRegularFile)
                    .filter(file -> file.toString().toLowerCase(Locale.ROOT).matches(".*\\.(yml|yaml)$")).sorted().toList()) {
                digest.update(root.relativize(path).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(path));
            }
        }
        // The revision keeps the first 16 hex characters, which is 64 bits of the digest.
        return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
    }
}
