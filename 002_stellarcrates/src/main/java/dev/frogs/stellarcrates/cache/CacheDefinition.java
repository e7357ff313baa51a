/*
 * Holds one sky cache's configuration as mutable public fields with defaults. The fields are
 * grouped into the nested Schedule, Spawn, Challenge, Combatant and Loot classes plus a
 * CacheFeatures block. validate checks each field against fixed ranges and allowed values and
 * stops at the first broken rule, throwing IllegalArgumentException through require. It hands each
 * combatant's stats to PokemonGenerationPlan.validate and checks features last. Loot.definition
 * turns a loot entry into a CrateModels.RewardDefinition, either by looking it up in a catalog or
 * by building an inline reward from the entry's own fields.
 */
package dev.frogs.stellarcrates.cache;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.reward.PokemonGenerationPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CacheDefinition {
    public String id = "new_cache";
    public String title = "New Sky Cache";
    public String description = "Travel to the signal and defeat its guardians.";
    public String model = "crate_pokeball";
    public boolean enabled = true;
    public float modelScale = 1f;
    public Schedule schedule = new Schedule();
    public Spawn spawn = new Spawn();
    public Challenge challenge = new Challenge();
    public CacheFeatures features = new CacheFeatures();
    public List<Loot> rewards = new ArrayList<>();
    public int rewardRolls = 2;
    public int lifetimeSeconds = 1200;
    public int arrivalWindowSeconds = 1200;
    public int descentSeconds = 8;
    public int dropHeight = 96;
    public int triggerRadius = 40;
    public int claimWindowSeconds = 180;
    /**
     * Only "contributors" or "first_come" pass validate.
     */
    public String claimPolicy = "contributors";
    public String announce = CacheMessages.ANNOUNCE;
    public String arrivalMessage = CacheMessages.ARRIVAL;
    public String unlockMessage = CacheMessages.UNLOCK;

    public static final class Schedule {
        public long intervalSeconds = 3600;
        public double chancePercent = 8;
        public int minPlayers = 1;
    }

    public static final class Spawn {
        /**
         * validate accepts only "near_player" or "random_world". Its messages tie minDistance and
         * maxDistance to near-player spawning and the X/Z fields to world coordinate bounds.
         */
        public String mode = "near_player";
        public List<String> worlds = new ArrayList<>(List.of("minecraft:overworld"));
        public int minDistance = 160;
        public int maxDistance = 384;
        public int minX = -4096;
        public int maxX = 4096;
        public int minZ = -4096;
        public int maxZ = 4096;
    }

    public static final class Challenge {
        public String kind = "horde";
        public String trainerName = "Cache Warden";
        public int count = 6;
        public int teamSize = 3;
        public int randomLevelMin = 40;
        public int randomLevelMax = 45;
        public boolean randomTeam = false;
        public int maxBattleSeconds = 300;
        public List<String> randomRoster = new ArrayList<>(List.of("Arcanine", "Gardevoir", "Lucario",
                "Flygon", "Scizor", "Milotic"));
        /**
         * Starts with one default Combatant, and validate requires between 1 and 24 entries.
         */
        public List<Combatant> pokemon = new ArrayList<>(List.of(new Combatant()));
    }

    public static final class Combatant {
        public String species = "Pikachu";
        public int levelMin = 35;
        public int levelMax = 40;
        /**
         * Before validation, a copy of this map is made with "level" removed, so a level key here
         * never reaches PokemonGenerationPlan.validate.
         */
        public Map<String, Object> generation = new LinkedHashMap<>();
    }

    public static final class Loot {
        /**
         * Transient, so it is left out of the serialized form. -1 means unset, and definition then
         * falls back to its index argument.
         */
        public transient int sourceIndex = -1;
        public String rewardId = "";
        public String name = "Supplies";
        public String type = "item";
        public String rarity = "common";
        public double weight = 1;
        public Map<String, Object> data = new LinkedHashMap<>(Map.of("item", "minecraft:iron_ingot", "count", 4));

        /**
         * A non-blank rewardId wins and is looked up in the catalog, and the inline fields are
         * ignored. Otherwise a new definition is built from type, name, rarity, weight and data.
         */
        public CrateModels.RewardDefinition definition(
                String owner, int index, Map<String, CrateModels.RewardDefinition> catalog) {
            if (!rewardId.isBlank()) {
                // A bare ID gets the default namespace, so "gem" is looked up as
                // "stellar_crates:gem", while "other:gem" is used as written.
                CrateModels.RewardDefinition reward = catalog.get(rewardId.contains(":")
                        ? rewardId : "stellar_crates:" + rewardId);
                require(reward != null, "Unknown reward: " + rewardId);
                return reward;
            }
            // Upper-casing lets lowercase config names match the enum constants. An unknown name
            // makes valueOf throw IllegalArgumentException.
            CrateModels.RewardType kind = CrateModels.RewardType.valueOf(type.toUpperCase(Locale.ROOT));
            require(kind != CrateModels.RewardType.COMPOSITE, "Use an existing composite reward definition");
            LinkedHashMap<String, Object> payload = new LinkedHashMap<>(data);
            // When both keys are present, the count is also copied under "_stellar_item_count",
            // and the original "count" entry stays in place.
            if (payload.containsKey("stack-json") && payload.containsKey("count")) {
                payload.put("_stellar_item_count", payload.get("count"));
            }
            // Builds the ID from owner and position. For example, owner "meteor" with sourceIndex
            // -1 and index 2 gives "stellar_crates:cache/meteor/2". Map.copyOf makes the payload
            // immutable and throws NullPointerException on a null key or value.
            return new CrateModels.RewardDefinition("stellar_crates:cache/" + owner + "/"
                    + (sourceIndex >= 0 ? sourceIndex : index), name, "Sky cache reward", kind, rarity,
                    weight, Map.copyOf(payload), Set.of("cache"), "", -1, 0, false, "", "", 0, 1.0D);
        }
    }

    /**
     * models is the set of accepted model names, and it is used both here and by
     * features.validate. Checks run in order, and the first failing one throws. No state changes,
     * so a failed call leaves the definition as it was.
     */
    public void validate(Set<String> models) {
        // Allows 1 to 64 characters, and the first one may not be a hyphen.
        require(id != null && id.matches("[a-z0-9_][a-z0-9_-]{0,63}"),
                "Cache ID: lowercase letters, numbers, _ or - (64 characters)");
        require(title != null && !title.isBlank() && title.length() <= 160, "Title must be 1–160 characters");
        require(description != null && description.length() <= 1024, "Description limit is 1024 characters");
        require(models.contains(model), "Choose a bundled cache model");
        require(Float.isFinite(modelScale) && modelScale >= .25f && modelScale <= 4f, "Model scale: 0.25–4");
        // These objects must be non-null before any of their fields are read below. The features
        // block is only null-checked at the end.
        require(schedule != null && spawn != null && challenge != null, "Missing schedule, spawn, or challenge");
        // 2,592,000 seconds is 30 days.
        require(schedule.intervalSeconds >= 60 && schedule.intervalSeconds <= 2_592_000,
                "Interval: 60 seconds–30 days");
        require(Double.isFinite(schedule.chancePercent)
                && schedule.chancePercent >= 0 && schedule.chancePercent <= 100, "Chance: 0–100%");
        require(schedule.minPlayers >= 1 && schedule.minPlayers <= 10_000,
                "Minimum players: 1–10000");
        require(Set.of("near_player", "random_world").contains(spawn.mode),
                "Choose near_player or random_world");
        require(spawn.worlds != null && !spawn.worlds.isEmpty() && spawn.worlds.size() <= 32,
                "Choose 1–32 allowed worlds");
        for (String world : spawn.worlds) {
            require(world != null && world.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"),
                    "Invalid world ID: " + world);
        }
        // maxDistance may equal minDistance, so a fixed spawn distance is allowed.
        require(spawn.minDistance >= 16 && spawn.maxDistance >= spawn.minDistance
                && spawn.maxDistance <= 8192, "Near-player distance: 16–8192");
        // Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
        // slipping under the 29,999,000 bound. The min bounds must also be strictly below the max
        // bounds.
        require(spawn.minX < spawn.maxX && spawn.minZ < spawn.maxZ && Math.max(
                Math.max(Math.abs((long) spawn.minX), Math.abs((long) spawn.maxX)),
                Math.max(Math.abs((long) spawn.minZ), Math.abs((long) spawn.maxZ))) <= 29_999_000L,
                "Invalid world coordinate bounds");
        require(Set.of("horde", "boss", "trainer").contains(challenge.kind),
                "Challenge: horde, boss, trainer");
        // The cap depends on kind, which was checked just above: 5 for "boss" and 24 otherwise.
        require(challenge.count >= 1 && challenge.count
                <= (challenge.kind.equals("boss") ? 5 : 24), "Horde: 1–24; bosses: 1–5");
        require(challenge.teamSize >= 1 && challenge.teamSize <= 6, "Trainer team size: 1–6");
        require(challenge.pokemon != null && !challenge.pokemon.isEmpty()
                && challenge.pokemon.size() <= 24, "Configure 1–24 Pokemon recipes");
        for (Combatant p : challenge.pokemon) {
            require(p != null && p.species != null && !p.species.isBlank()
                    && p.species.length() <= 80, "Choose a Pokemon species");
            require(p.levelMin >= 1 && p.levelMax >= p.levelMin
                    && p.levelMax <= 1000, "Challenge levels: 1–1000 (including above 100)");
            require(p.generation != null, "Missing Pokemon stats");
            LinkedHashMap<String, Object> stats = new LinkedHashMap<>(p.generation);
            stats.remove("level");
            PokemonGenerationPlan.validate(stats, id + " challenge");
        }
        // The roster may be empty unless randomTeam is on, and it can never exceed 256 names.
        require(challenge.randomRoster != null && challenge.randomRoster.size() <= 256
                && (!challenge.randomTeam || !challenge.randomRoster.isEmpty()),
                "Random teams need a species roster (up to 256)");
        require(challenge.randomLevelMin >= 1 && challenge.randomLevelMax
                >= challenge.randomLevelMin && challenge.randomLevelMax <= 1000,
                "Random team levels: 1–1000");
        require(challenge.maxBattleSeconds >= 30 && challenge.maxBattleSeconds <= 1800,
                "Battle timeout: 30–1800 seconds");
        require(rewards != null && !rewards.isEmpty() && rewards.size() <= 64,
                "Choose 1–64 loot entries");
        for (Loot loot : rewards) {
            // Weight must lie in (0, 1,000,000,000], and NaN or infinity is rejected before the
            // comparisons.
            require(loot != null && Double.isFinite(loot.weight)
                    && loot.weight > 0 && loot.weight <= 1_000_000_000,
                    "Loot weights must be positive finite numbers");
            require(loot.rewardId != null && loot.name != null
                    && loot.name.length() <= 160 && loot.type != null
                    && loot.rarity != null && loot.data != null, "Invalid loot entry");
        }
        require(rewardRolls >= 1 && rewardRolls <= 16, "Loot rolls: 1–16");
        require(lifetimeSeconds >= 60 && lifetimeSeconds <= 86400,
                "Lifetime: 60 seconds–24 hours");
        require(arrivalWindowSeconds >= 60 && arrivalWindowSeconds <= 86400,
                "Travel window: 60 seconds–24 hours");
        require(descentSeconds >= 3 && descentSeconds <= 60
                && dropHeight >= 24 && dropHeight <= 256,
                "Descent: 3–60 seconds, height 24–256 blocks");
        require(triggerRadius >= 8 && triggerRadius <= 128
                && claimWindowSeconds >= 30 && claimWindowSeconds <= 3600,
                "Arrival radius: 8–128; claim window: 30–3600 seconds");
        require(Set.of("contributors", "first_come").contains(claimPolicy),
                "Claim policy: contributors or first_come");
        // Arrays.asList accepts nulls, so a null message reaches require and produces its message
        // rather than failing while the list is built.
        for (String message : Arrays.asList(announce, arrivalMessage, unlockMessage)) {
            require(message != null && message.length() <= 2048,
                    "Messages must be present and at most 2048 characters");
        }
        require(features != null, "Missing cache features");
        features.validate(models);
    }

    /**
     * Shared by all checks here and in Loot.definition. It turns a false condition into
     * IllegalArgumentException carrying the message shown to the user.
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
