/*
 * Holds the optional per-cache feature settings as public mutable fields with defaults, grouped
 * into nested option classes: staged encounters, co-op rewards, player scaling, corruption,
 * chained expeditions, reward selection and spawn environment. Callers fill the fields, then call
 * validate with the set of known model IDs. Validation walks every stage first, then each option
 * group, and passes every condition and its message to the statically imported require. The small
 * helpers at the end turn each kind of check (ID, choice, integer range, finite number, text
 * length) into one such require call.
 */
package dev.frogs.stellarcrates.cache;

import static dev.frogs.stellarcrates.cache.CacheDefinition.require;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Optional configurable encounter, reward and environment features for caches. */
public final class CacheFeatures {
    public boolean enabled = false;
    /**
     * Kept in run order; validate allows at most 16 entries and rejects a null list.
     */
    public List<Stage> stages = new ArrayList<>();
    public Cooperative cooperative = new Cooperative();
    public Scaling scaling = new Scaling();
    public Corruption corruption = new Corruption();
    public Expedition expedition = new Expedition();
    public Selection selection = new Selection();
    public Environment environment = new Environment();
    /**
     * Only its length is validated (at most 2,048 characters); the percent-delimited placeholders
     * are not checked.
     */
    public String stageMessage = "<gradient:#80E8FF:#A8F4DD>&lCACHE » %stage%</gradient>&r\n  &f%cache% &8· &7Stage %stage_number%/%stage_count%";
    public String qualifiedMessage = "&aYou qualified for a personal cache bundle. Return to claim it!";

    /**
     * Every stage carries a full puzzle, mechanic, event and challenge block whatever its type,
     * and validate checks all of them. Unused blocks must still hold in-range values.
     */
    public static final class Stage {
        public String title = "Guardian encounter";
        public String type = "combat"; public String failure = "expire";
        /**
         * Validation bounds: timeout 10–3,600 seconds, delay 0–60 seconds.
         */
        public int timeoutSeconds = 300, delaySeconds = 2;
        public CacheDefinition.Challenge challenge = new CacheDefinition.Challenge();
        public Puzzle puzzle = new Puzzle();
        public Mechanic mechanic = new Mechanic();
        public Event event = new Event();
    }
    /**
     * One settings block shared by all nine puzzle kinds. Fields irrelevant to a kind are still
     * range-checked, and the boardSize limit depends on kind.
     */
    public static final class Puzzle {
        public String kind = "sequence", title = "Seal of the sky", instruction = "", sound = "minecraft:block.note_block.chime";
        public int symbols = 6, length = 4, previewMillis = 2_500, noteMillis = 450, minimumInputMillis = 200,
                wrongCooldownSeconds = 3, maxMistakes = 5, solvesRequired = 1;
        public boolean resetOnMistake = true, distinctSolvers = true;
        /**
         * Either empty or exactly one label per symbol, each at most 12 characters; with symbols =
         * 6, five labels fail.
         */
        public List<String> symbolLabels = new ArrayList<>();
        public double soundVolume = .6, soundPitchStep = 1.0; public int difficulty = 3, boardSize = 4, scrambleMoves = 24, maxMoves = 120,
                maxAttempts = 8, maxResets = 2, revealHoldMillis = 900, timingToleranceMillis = 350;
        public boolean reverseRecall = false, musicalVisualCues = true;
    }
    public static final class Event {
        public int waves = 3, levelPerWave = 4, waveDelaySeconds = 5;
        public int zones = 3, holdSeconds = 15, minimumPlayers = 1;
        public double zoneRadius = 3.0, spreadRadius = 6.0, decayPerSecond = 1.0; public boolean continuous = false, requireCrouching = false;
        public String block = "minecraft:cyan_stained_glass", particle = "minecraft:end_rod", label = "Attunement circle";
    }
    /**
     * Builds a fresh immutable set on each call. A null type throws NullPointerException, because
     * Set.of collections reject null in contains.
     */
    public static boolean combatType(String type) { return Set.of("combat", "waves", "ritual").contains(type); }
    public static final class Mechanic {
        public String kind = "barrier", block = "minecraft:amethyst_block", label = "Seal", particle = "minecraft:enchant";
        public int nodes = 4, layers = 1, teleportSeconds = 3, mistakePenaltySeconds = 2; public double radius = 4.0, height = 1.0, hitRange = 6.0;
        /**
         * Each entry is a whitespace-separated "x y z" triple, for example "0 1.5 -3", with every
         * coordinate in −24..24.
         */
        public boolean ordered = false, resetOnMistake = false; public List<String> offsets = new ArrayList<>();
    }
    public static final class Cooperative {
        public boolean enabled = false, autoClaim = true, requirePresentAtUnlock = true;
        public int minVictories = 1, minPuzzleSolves = 0, minActiveSeconds = 15, minStages = 1, maxRecipients = 32; public double participationRadius = 32.0;
    }
    /**
     * validate requires maxPlayers to be at least minPlayers, and lockAt to be "arrival" or
     * "landing".
     */
    public static final class Scaling {
        public boolean enabled = false; public int minPlayers = 1, maxPlayers = 8, extraGuardiansPerPlayer = 1, extraLevelsPerPlayer = 3, extraTeamMembersPerPlayer = 0,
                maxGuardians = 24, maxLevel = 1_000, extraPuzzleLengthPerPlayer = 0, extraLayersPerPlayer = 0;
        public double radius = 32.0; public String lockAt = "landing";
    }
    public static final class Corruption {
        public boolean enabled = false, allowPurify = true, allowAccept = true; public double chancePercent = 10.0; public int decisionSeconds = 30,
                extraGuardians = 2, extraLevels = 10, extraTeamMembers = 0, extraPuzzleLength = 1, extraBarrierLayers = 1, rewardRolls = 2;
        public String defaultChoice = "purify", title = "Corrupted sky signal";
        public String description = "Purify for normal loot, or face stronger guardians for the listed alternate rewards.";
        /**
         * Parallel lists: index i of rewardWeights weighs index i of rewardIds. Bare IDs are
         * accepted and get the stellar_crates namespace during validation.
         */
        public List<String> rewardIds = new ArrayList<>(); public List<Double> rewardWeights = new ArrayList<>();
    }
    public static final class Expedition {
        /**
         * nextCaches must hold bare IDs without a namespace, unlike the corruption reward IDs.
         */
        public boolean enabled = false, requireClaim = true, followClaimer = true; public List<String> nextCaches = new ArrayList<>();
        public int delaySeconds = 15, maxDepth = 3, maxLinks = 1, maxEvents = 8; public double chancePercent = 100.0;
        public String clueMessage = "<gradient:#FFE3A1:#FFB778>&lEXPEDITION » NEW CLUE</gradient>&r\n  &7Another sky signal will be sought shortly. Watch for its coordinates!";
    }
    public static final class Selection {
        public boolean enabled = false, uniqueOptions = true, autoChooseOnTimeout = true; public int options = 3, timeoutSeconds = 45, maxConcurrentDisplays = 8;
        public double radius = 3.0, height = 2.0, rotationSpeed = 2.0;
        public String title = "Choose your discovery", instruction = "Inspect the floating rewards, then choose one bundle.";
    }
    public static final class Environment {
        public boolean enabled = false, requireSky = true; public List<String> biomes = new ArrayList<>(), biomeTags = new ArrayList<>(), groundBlocks = new ArrayList<>(); public List<Integer> moonPhases = new ArrayList<>();
        /**
         * timeFrom and timeUntil are each checked against 0–23,999 separately, so timeFrom may
         * exceed timeUntil.
         */
        public int timeFrom = 0, timeUntil = 23_999, minY = -64, maxY = 320; public String weather = "any";
        public List<Landmark> landmarks = new ArrayList<>(); public boolean allLandmarks = false;
    }
    public static final class Landmark { public String world = "minecraft:overworld", name = "Landmark"; public int x = 0, y = 64, z = 0, radius = 128; }

    /**
     * Checks values only, never mutates them. A failing check goes to require with a message
     * naming the expected range or choices.
     */
    public void validate(Set<String> models) {
        require(stages != null && stages.size() <= 16, "Up to 16 ordered encounter stages");
        require(cooperative != null && scaling != null && corruption != null && expedition != null && selection != null && environment != null, "Missing encounter options");
        for (Stage s : stages) {
            require(s != null && s.challenge != null && s.puzzle != null && s.mechanic != null && s.event != null, "Incomplete encounter stage");
            text(s.title, 160); one(s.type, "combat", "barrier", "puzzle", "waves", "capture", "ritual"); one(s.failure, "expire", "retry");
            range(s.timeoutSeconds, 10, 3_600); range(s.delaySeconds, 0, 60);
            // Reuses CacheDefinition's own validation for the stage challenge by wrapping it in a
            // throwaway definition. The model is any member of models, or "" when the set is
            // empty, and one default Loot fills the rewards. Only the challenge comes from the
            // stage.
            CacheDefinition d = new CacheDefinition(); d.model = models.stream().findFirst().orElse(""); d.challenge = s.challenge; d.rewards.add(new CacheDefinition.Loot()); d.validate(models);
            Puzzle p = s.puzzle; one(p.kind, "sequence", "rotating_lock", "musical", "constellation", "memory", "rune_grid", "pipe_network", "sliding_tiles", "cipher"); text(p.title, 160); text(p.instruction, 1_024); id(p.sound);
            range(p.symbols, 2, 12); range(p.length, 1, 12); range(p.previewMillis, 500, 15_000); range(p.minimumInputMillis, 100, 5_000); range(p.wrongCooldownSeconds, 0, 60); range(p.maxMistakes, 1, 100); range(p.solvesRequired, 1, 128);
            range(p.noteMillis, 100, 2_000); require(p.symbolLabels != null && (p.symbolLabels.isEmpty() || p.symbolLabels.size() == p.symbols), "Supply one label per puzzle symbol, or leave labels empty");
            // boardSize tops out at 4 for sliding_tiles and at 6 for every other kind, so 5 fails
            // only for sliding tiles.
            for (String label : p.symbolLabels) text(label, 12); finite(p.soundVolume, 0, 1); finite(p.soundPitchStep, .25, 2.0); range(p.difficulty, 1, 5); range(p.boardSize, 3, p.kind.equals("sliding_tiles") ? 4 : 6);
            range(p.scrambleMoves, 4, 200); range(p.maxMoves, 16, 1_000); range(p.maxAttempts, 1, 32); range(p.maxResets, 0, 10); range(p.revealHoldMillis, 400, 3_000);
            // For musical puzzles the input cooldown must fit inside one note; the defaults pass
            // because 200 ≤ 450.
            range(p.timingToleranceMillis, 100, 1_500); require(!p.kind.equals("musical") || p.minimumInputMillis <= p.noteMillis,
                    "Musical input cooldown must not exceed the beat interval");
            Event e = s.event; range(e.waves, 1, 5); range(e.levelPerWave, 0, 50); range(e.waveDelaySeconds, 1, 60); range(e.zones, 1, 8); range(e.holdSeconds, 3, 120); range(e.minimumPlayers, 1, 16);
            finite(e.zoneRadius, 1, 6); finite(e.spreadRadius, 3, 16); finite(e.decayPerSecond, 0, 5); id(e.block); id(e.particle); text(e.label, 160);
            Mechanic m = s.mechanic; one(m.kind, "barrier", "rocket_lockdown", "mimikyu_decoys", "minior_shells", "abra_teleport"); id(m.block); id(m.particle); text(m.label, 160);
            // Ordered nodes are rejected only for the decoy and teleport kinds; the other three
            // may set ordered.
            require(!m.ordered || !Set.of("mimikyu_decoys", "abra_teleport").contains(m.kind), "Decoy / teleport mechanics use the active target, not fixed node order");
            range(m.nodes, 1, 12); range(m.layers, 1, 12); range(m.teleportSeconds, 1, 60); range(m.mistakePenaltySeconds, 0, 60); finite(m.radius, 1, 24); finite(m.height, .25, 8); finite(m.hitRange, 1, 8);
            require(m.offsets != null && (m.offsets.isEmpty() || m.offsets.size() == m.nodes), "Supply one x/y/z offset per node, or leave offsets empty");
            // Trimming first stops leading spaces from producing an empty first token. A
            // non-numeric part such as "a" throws NumberFormatException from parseDouble instead
            // of failing a require check.
            for (String offset : m.offsets) { String[] xyz = offset.trim().split("\\s+"); require(xyz.length == 3, "Offsets use x y z triples"); for (String v : xyz) finite(Double.parseDouble(v), -24, 24); }
        }
        Cooperative c = cooperative; range(c.minVictories, 0, 384); range(c.minPuzzleSolves, 0, 32); range(c.minActiveSeconds, 0, 3_600); range(c.minStages, 0, 16); range(c.maxRecipients, 1, 128); finite(c.participationRadius, 8, 128);
        // maxPlayers is bounded below by minPlayers, so minPlayers 4 with maxPlayers 2 fails here.
        Scaling sc = scaling; range(sc.minPlayers, 1, 128); range(sc.maxPlayers, sc.minPlayers, 128); range(sc.extraGuardiansPerPlayer, 0, 12); range(sc.extraLevelsPerPlayer, 0, 100); range(sc.maxGuardians, 1, 24); range(sc.maxLevel, 1, 1_000); finite(sc.radius, 8, 128); one(sc.lockAt, "arrival", "landing");
        // Also finishes the scaling team, puzzle-length and layer checks alongside the corruption
        // bounds.
        Corruption cor = corruption; finite(cor.chancePercent, 0, 100); range(cor.decisionSeconds, 5, 300); range(cor.extraGuardians, 0, 12); range(cor.extraLevels, 0, 500); range(cor.rewardRolls, 1, 16); one(cor.defaultChoice, "purify", "accept"); range(sc.extraTeamMembersPerPlayer, 0, 5); range(cor.extraTeamMembers, 0, 5); range(sc.extraPuzzleLengthPerPlayer, 0, 4); range(sc.extraLayersPerPlayer, 0, 4); range(cor.extraPuzzleLength, 0, 8); range(cor.extraBarrierLayers, 0, 8);
        require(!cor.enabled || cor.allowPurify || cor.allowAccept, "Allow at least one corruption decision");
        // Runs after one() has limited defaultChoice to purify or accept, so the ternary covers
        // both cases. Enabled with default "purify" and allowPurify false fails.
        require(!cor.enabled || (cor.defaultChoice.equals("purify") ? cor.allowPurify : cor.allowAccept), "Default corruption decision must be allowed");
        text(cor.title, 160); text(cor.description, 1_024);
        // Must run before the emptiness check below, which would otherwise dereference a null
        // rewardIds.
        require(cor.rewardIds != null && cor.rewardWeights != null && cor.rewardIds.size() <= 64 && cor.rewardIds.size() == cor.rewardWeights.size(), "Corruption rewards need matching IDs and weights (up to 64)");
        require(!cor.enabled || !cor.allowAccept || !cor.rewardIds.isEmpty(), "Accepting corruption requires an explicit alternate reward pool");
        // canonical runs before id, so "gem" is checked as "stellar_crates:gem" and passes.
        // Weights must be at least 1e-6, so zero weights are rejected; a null weight throws on
        // unboxing.
        for (String value : cor.rewardIds) id(canonical(value)); for (Double weight : cor.rewardWeights) finite(weight, 1e-6, 1_000_000_000.0);
        Expedition e = expedition; require(e.nextCaches != null && e.nextCaches.size() <= 16, "Up to 16 possible next expedition caches");
        for (String value : e.nextCaches) require(value.matches("[a-z0-9_-]{1,64}"), "Use bare cache IDs for expedition links");
        range(e.delaySeconds, 1, 3_600); range(e.maxDepth, 1, 8); range(e.maxLinks, 1, 3); finite(e.chancePercent, 0, 100); text(e.clueMessage, 2_048);
        // maxEvents is checked regardless of whether expeditions are enabled.
        require(!e.enabled || !e.nextCaches.isEmpty(), "Choose the next expedition caches"); range(e.maxEvents, 1, 16);
        Selection sel = selection; range(sel.options, 2, 5); range(sel.timeoutSeconds, 10, 300); range(sel.maxConcurrentDisplays, 0, 16); finite(sel.radius, 1, 6); finite(sel.height, .5, 6); finite(sel.rotationSpeed, 0, 10);
        text(sel.title, 160); text(sel.instruction, 1_024);
        Environment env = environment; require(env.biomes != null && env.biomeTags != null && env.groundBlocks != null && env.moonPhases != null && env.landmarks != null, "Missing environment lists");
        require(env.biomes.size() <= 64 && env.biomeTags.size() <= 32 && env.groundBlocks.size() <= 64 && env.landmarks.size() <= 32 && env.moonPhases.size() <= 8, "Too many environment rules");
        // Moon phases are limited to 0–7; a null entry throws on unboxing in the int loop.
        for (String v : env.biomes) id(v); for (String v : env.biomeTags) id(v); for (String v : env.groundBlocks) id(v); for (int v : env.moonPhases) range(v, 0, 7);
        // minY stops at 2,031 so maxY, which ranges from minY to 2,032, always has at least two
        // legal values.
        range(env.timeFrom, 0, 23_999); range(env.timeUntil, 0, 23_999); range(env.minY, -2_032, 2_031); range(env.maxY, env.minY, 2_032); one(env.weather, "any", "clear", "rain", "thunder");
        // Horizontal coordinates stay within ±29,999,000. Landmark y uses the same 2,032 bound as
        // maxY but reaches down to −2,032.
        for (Landmark l : env.landmarks) { require(l != null, "Null landmark"); id(l.world); text(l.name, 160); range(l.x, -29_999_000, 29_999_000); range(l.z, -29_999_000, 29_999_000); range(l.y, -2_032, 2_032); range(l.radius, 8, 8_192); }
        text(stageMessage, 2_048); text(qualifiedMessage, 2_048);
    }
    /**
     * Any value containing a colon is returned unchanged; otherwise the stellar_crates namespace
     * is prefixed, so "gem" becomes "stellar_crates:gem". A null id throws NullPointerException.
     */
    public static String canonical(String id) { return id.contains(":") ? id : "stellar_crates:" + id; }
    /**
     * Requires exactly one namespace, a colon, then a path that may contain slashes. Uppercase
     * letters or a second colon fail.
     */
    private static void id(String v) { require(v != null && v.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"), "Expected namespaced ID: " + v); }
    private static void one(String v, String... options) { require(v != null && List.of(options).contains(v), "Choose one of " + String.join(", ", options)); }
    private static void range(int n, int min, int max) { require(n >= min && n <= max, "Expected integer " + min + "–" + max + ", got " + n); }
    /**
     * Double.isFinite rejects NaN and both infinities before the bounds are compared.
     */
    private static void finite(double n, double min, double max) { require(Double.isFinite(n) && n >= min && n <= max, "Expected finite number " + min + "–" + max); }
    /**
     * Null fails; an empty string passes, since only the upper length is bounded.
     */
    private static void text(String v, int max) { require(v != null && v.length() <= max, "Text exceeds " + max + " characters"); }
}
