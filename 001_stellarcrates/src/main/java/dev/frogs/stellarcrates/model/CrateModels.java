/*
 * Defines the immutable configuration and runtime records of a crate-opening system. Most records
 * normalize their input in a compact constructor: blank strings fall back to defaults, numbers are
 * clamped into ranges, free text is trimmed or truncated, and collections are copied into
 * unmodifiable ones. A CatalogSnapshot gathers the engine, storage and security settings with maps
 * of crates, pools, rewards, catalysts and fusions. Each CrateDefinition carries pity, upgrade and
 * feature settings, and a null for any of these becomes a disabled default. The private helpers
 * safe, bounded and clamp hold the shared normalization rules. The enum parse methods map free
 * text to a constant with a fallback instead of throwing.
 */
package dev.frogs.stellarcrates.model;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Acts only as a namespace for the nested types and the three helpers at the bottom; nothing here
 * keeps mutable state.
 */
public final class CrateModels {

    /**
     * Private so the holder class is never instantiated.
     */
    private CrateModels() {
    }

    public enum RewardType {
        ITEM,
        POKEMON,
        CURRENCY,
        COMMAND,
        PERMISSION,
        COMPOSITE,
        CUSTOM;

        /**
         * Uppercases the trimmed text with the root locale, so " item " parses to ITEM whatever
         * the JVM locale is.
         */
        public static RewardType parse(String raw) {
            try {
                // A null becomes the empty string, and valueOf rejects that with
                // IllegalArgumentException, so null, blank and unknown names all reach the catch
                // and come back as CUSTOM.
                return valueOf(raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return CUSTOM;
            }
        }
    }

    public enum SelectionStrategy {
        WEIGHTED,
        TIER_FIRST,
        WITHOUT_REPLACEMENT,
        INDEPENDENT_CATEGORIES,
        CHOICE;

        /**
         * Unlike RewardType.parse, hyphens are turned into underscores first, so "tier-first" or "
         * Without-Replacement " map to TIER_FIRST and WITHOUT_REPLACEMENT.
         */
        public static SelectionStrategy parse(String raw) {
            try {
                return valueOf(raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ex) {
                // Null, blank or unrecognised text falls back to WEIGHTED instead of failing the
                // load.
                return WEIGHTED;
            }
        }
    }

    public enum UpgradeMode {
        PERSONAL,
        SERVER;

        /**
         * Same scheme as the other parsers: null or unknown text yields PERSONAL.
         */
        public static UpgradeMode parse(String raw) {
            try {
                return valueOf(raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return PERSONAL;
            }
        }
    }

    /**
     * One step of a crate's upgrade track. The level is at least 1 and the XP requirement is at
     * least 0.
     */
    public record UpgradeLevel(int level, long xpRequired, String title, String description, List<String> pools) {
        public UpgradeLevel {
            level = Math.max(1, level);
            xpRequired = Math.max(0L, xpRequired);
            // The fallback title uses the already clamped level, so level 0 with a blank title
            // becomes "Level 1".
            title = safe(title, "Level " + level);
            description = description == null ? "" : description;
            // Null and blank pool ids are dropped; if the source is null the list becomes an empty
            // immutable list rather than staying null.
            pools = pools == null
                    ? List.of()
                    : pools.stream().filter(value -> value != null && !value.isBlank()).toList();
        }
    }

    /**
     * Describes how a crate levels up from XP gained per opening.
     */
    public record CrateUpgradeDefinition(
            boolean enabled,
            UpgradeMode mode,
            long xpPerOpening,
            List<UpgradeLevel> levels
    ) {
        public CrateUpgradeDefinition {
            mode = mode == null ? UpgradeMode.PERSONAL : mode;
            xpPerOpening = Math.max(0L, xpPerOpening);
            // Levels are sorted by level number, then by XP requirement, so levelForXp and
            // nextLevel can walk them in order; null entries are discarded first.
            List<UpgradeLevel> normalized = levels == null
                    ? List.of()
                    : levels.stream()
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparingInt(UpgradeLevel::level)
                            .thenComparingLong(UpgradeLevel::xpRequired))
                    .toList();
            // The list is never empty: with no usable levels a single level 1 at 0 XP is inserted,
            // which lets levelForXp call getFirst without a check.
            levels = normalized.isEmpty()
                    ? List.of(new UpgradeLevel(1, 0L, "Level 1", "", List.of()))
                    : normalized;
        }

        /**
         * Uses the same constructor, so even the disabled definition carries the one default
         * level.
         */
        public static CrateUpgradeDefinition disabled() {
            return new CrateUpgradeDefinition(false, UpgradeMode.PERSONAL, 0L, List.of());
        }

        /**
         * Starts from the first level and walks forward, stopping at the first level whose
         * requirement exceeds the XP; the last level passed is returned. With levels 1 at 0, 2 at
         * 100 and 3 at 250, an XP of 180 gives level 2 and 300 gives level 3. The first level is
         * returned even when its own requirement is above the XP.
         */
        public UpgradeLevel levelForXp(long xp) {
            UpgradeLevel current = levels.getFirst();
            for (UpgradeLevel candidate : levels) {
                // Negative XP is treated as 0, so it matches only levels that need 0 XP.
                if (candidate.xpRequired() > Math.max(0L, xp)) {
                    break;
                }
                current = candidate;
            }
            return current;
        }

        /**
         * Returns the first level, in sorted order, whose requirement is above the XP. With the
         * levels above, 180 gives level 3, and 250 or more gives null because no higher level
         * exists.
         */
        public UpgradeLevel nextLevel(long xp) {
            long safeXp = Math.max(0L, xp);
            for (UpgradeLevel candidate : levels) {
                if (candidate.xpRequired() > safeXp) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /**
     * A player's or the server's snapshot of upgrade progress for one crate. Every numeric field
     * is clamped to be non-negative, and level is at least 1.
     */
    public record UpgradeProgress(String crateId, UpgradeMode mode, long xp, int level, long nextLevelXp) {
        public UpgradeProgress {
            crateId = safe(crateId, "");
            mode = mode == null ? UpgradeMode.PERSONAL : mode;
            xp = Math.max(0L, xp);
            level = Math.max(1, level);
            nextLevelXp = Math.max(0L, nextLevelXp);
        }

        /**
         * Starting progress: no XP, level 1 and a next-level target of 0.
         */
        public static UpgradeProgress empty(String crateId, UpgradeMode mode) {
            return new UpgradeProgress(crateId, mode, 0L, 1, 0L);
        }
    }

    /**
     * Carries the opening records from a reservation together with the created flag; the list is
     * copied, so a null becomes empty.
     */
    public record ServerAllReservation(List<OpeningRecord> openings, boolean created) {
        public ServerAllReservation {
            openings = openings == null ? List.of() : List.copyOf(openings);
        }
    }

    public enum OpeningState {
        CREATED,
        RESERVED,
        ROLLED,
        DELIVERING,
        COMPLETED,
        CANCELLED,
        FAILED
    }

    public enum ReceiptState {
        DELIVERING,
        DELIVERED,
        CLAIMED,
        FAILED,
        UNCERTAIN
    }

    public enum ClaimState {
        PENDING,
        DELIVERING,
        CLAIMED,
        EXPIRED,
        ADMIN_HOLD
    }

    /**
     * Sound identifiers for the stages of a catalog screen. Any blank field falls back to the
     * grand_hotel sound of that stage.
     */
    public record ThemeSoundProfile(
            String enter,
            String select,
            String opening,
            String lock,
            String reveal
    ) {
        public ThemeSoundProfile {
            enter = safe(enter, "stellar_crates_client:catalog_enter.grand_hotel");
            select = safe(select, "stellar_crates_client:catalog_select.grand_hotel");
            opening = safe(opening, "stellar_crates_client:catalog_opening.grand_hotel");
            lock = safe(lock, "stellar_crates_client:catalog_lock.grand_hotel");
            reveal = safe(reveal, "stellar_crates_client:catalog_reveal.grand_hotel");
        }

        /**
         * Builds the five identifiers by appending the trimmed, lowercased theme to each stage
         * prefix, so " Event_Horizon " yields names ending in ".event_horizon"; a blank theme
         * gives the grand_hotel set.
         */
        public static ThemeSoundProfile included(String theme) {
            String cleanTheme = safe(theme, "grand_hotel").toLowerCase(java.util.Locale.ROOT);
            return new ThemeSoundProfile(
                    "stellar_crates_client:catalog_enter." + cleanTheme,
                    "stellar_crates_client:catalog_select." + cleanTheme,
                    "stellar_crates_client:catalog_opening." + cleanTheme,
                    "stellar_crates_client:catalog_lock." + cleanTheme,
                    "stellar_crates_client:catalog_reveal." + cleanTheme
            );
        }
    }

    /**
     * Global engine settings. The compact constructor clamps every limit and timer into a fixed
     * range and copies both sound maps.
     */
    public record EngineConfig(
            boolean enabled,
            String defaultTheme,
            String mainMenuTheme,
            boolean preferClientUi,
            boolean requireClientUi,
            boolean allowChestFallback,
            boolean animations,
            boolean sounds,
            int maxBulk,
            int maxConcurrent,
            int clickDebounceMillis,
            int claimLimit,
            String networkScope,
            boolean exactOdds,
            boolean reducedMotionDefault,
            int historyLimit,
            int staleReservationSeconds,
            int reconciliationIntervalSeconds,
            int claimExpirationDays,
            String uncertainCommandPolicy,
            boolean serverAllAnnouncementEnabled,
            String serverAllAnnouncementMessage,
            Map<String, ThemeSoundProfile> themeSoundProfiles,
            Map<String, String> raritySounds
    ) {
        public EngineConfig {
            // defaultTheme is only trimmed, while mainMenuTheme below is also lowercased.
            defaultTheme = safe(defaultTheme, "event_horizon");
            mainMenuTheme = safe(mainMenuTheme, "grand_hotel").toLowerCase(java.util.Locale.ROOT);
            // Each clamp pins out-of-range values to the nearest bound; for example, maxBulk 0
            // becomes 1 and 500 becomes 100, and clickDebounceMillis 50 becomes 100.
            maxBulk = clamp(maxBulk, 1, 100);
            maxConcurrent = clamp(maxConcurrent, 1, 256);
            clickDebounceMillis = clamp(clickDebounceMillis, 100, 10000);
            claimLimit = clamp(claimLimit, 10, 10000);
            historyLimit = clamp(historyLimit, 5, 200);
            staleReservationSeconds = clamp(staleReservationSeconds, 10, 86400);
            reconciliationIntervalSeconds = clamp(reconciliationIntervalSeconds, 10, 86400);
            claimExpirationDays = clamp(claimExpirationDays, 1, 3650);
            // The policy string is lowercased and defaults to "admin-hold" when blank.
            uncertainCommandPolicy = safe(uncertainCommandPolicy, "admin-hold").toLowerCase(java.util.Locale.ROOT);
            // The default announcement text contains the %player%, %crate% and %online%
            // placeholder tokens alongside its formatting codes.
            serverAllAnnouncementMessage = safe(
                    serverAllAnnouncementMessage,
                    "<gradient:#7DF9FF:#FFD166>%player%</gradient> &eopened &f%crate% &efor all &f%online% &eonline players!"
            );
            networkScope = safe(networkScope, "default");
            // Map.copyOf throws on null keys or values and gives no iteration order, so the copy
            // is only for lookup.
            themeSoundProfiles = themeSoundProfiles == null
                    ? Map.of()
                    : Map.copyOf(new java.util.LinkedHashMap<>(themeSoundProfiles));
            raritySounds = raritySounds == null
                    ? Map.of()
                    : Map.copyOf(new java.util.LinkedHashMap<>(raritySounds));
        }

        /**
         * A blank theme falls back to mainMenuTheme. The theme is lowercased before lookup, so
         * only lowercase keys in themeSoundProfiles can match. Without a match it builds the
         * included profile for that theme name; getOrDefault builds that default even when a
         * profile is found.
         */
        public ThemeSoundProfile themeSounds(String theme) {
            String cleanTheme = safe(theme, mainMenuTheme).toLowerCase(java.util.Locale.ROOT);
            return themeSoundProfiles.getOrDefault(cleanTheme, ThemeSoundProfile.included(cleanTheme));
        }

        /**
         * A blank rarity means "common". With no configured sound, "Epic" resolves to
         * "stellar_crates_client:rarity.epic".
         */
        public String raritySound(String rarity) {
            String cleanRarity = safe(rarity, "common").toLowerCase(java.util.Locale.ROOT);
            return raritySounds.getOrDefault(
                    cleanRarity,
                    "stellar_crates_client:rarity." + cleanRarity
            );
        }
    }

    /**
     * Database settings. The type defaults to sqlite and is lowercased; pool, queue, worker and
     * timeout values are clamped.
     */
    public record StorageConfig(
            String type,
            String jdbcUrl,
            String username,
            String password,
            int poolSize,
            int queueSize,
            int workerThreads,
            int busyTimeoutMillis,
            boolean migrate,
            boolean backupBeforeMigration
    ) {
        public StorageConfig {
            type = safe(type, "sqlite").toLowerCase(java.util.Locale.ROOT);
            jdbcUrl = safe(jdbcUrl, "");
            // The credentials are only made non-null, not trimmed, so leading or trailing spaces
            // in them are kept, unlike jdbcUrl.
            username = username == null ? "" : username;
            password = password == null ? "" : password;
            poolSize = clamp(poolSize, 1, 32);
            // The queue size is held between 64 and 65536; for example, 10 becomes 64.
            queueSize = clamp(queueSize, 64, 65536);
            workerThreads = clamp(workerThreads, 1, 16);
            busyTimeoutMillis = clamp(busyTimeoutMillis, 1000, 120000);
        }
    }

    /**
     * Security settings. Both sets are copied immutably, and the validity window is raised to at
     * least 60 seconds.
     */
    public record SecurityConfig(
            String voucherSecret,
            long maxVoucherValiditySeconds,
            Set<String> allowedCommandPrefixes,
            Set<String> webhookHostAllowlist,
            boolean hashPlayerAddresses,
            boolean requireAdminReasons
    ) {
        public SecurityConfig {
            voucherSecret = voucherSecret == null ? "" : voucherSecret;
            maxVoucherValiditySeconds = Math.max(60L, maxVoucherValiditySeconds);
            allowedCommandPrefixes = allowedCommandPrefixes == null ? Set.of() : Set.copyOf(allowedCommandPrefixes);
            webhookHostAllowlist = webhookHostAllowlist == null ? Set.of() : Set.copyOf(webhookHostAllowlist);
        }
    }

    /**
     * Pity settings for a group of crates. Counts are non-negative, and both soft values are
     * floored at 1.0, so they never drop below 1.0.
     */
    public record PityProfile(
            String group,
            int hardPity,
            int softStart,
            double softMultiplier,
            double softCap,
            Set<String> qualifyingTiers,
            boolean visible
    ) {
        public PityProfile {
            group = safe(group, "");
            hardPity = Math.max(0, hardPity);
            softStart = Math.max(0, softStart);
            softMultiplier = Math.max(1.0D, softMultiplier);
            softCap = Math.max(1.0D, softCap);
            qualifyingTiers = qualifyingTiers == null ? Set.of() : Set.copyOf(qualifyingTiers);
        }

        /**
         * The neutral profile: no group, zero thresholds, multipliers of 1.0, no qualifying tiers,
         * and hidden.
         */
        public static PityProfile none() {
            return new PityProfile("", 0, 0, 1.0D, 1.0D, Set.of(), false);
        }
    }

    /**
     * Cosmetic expedition settings. The style is limited to 48 characters and the duration to 1 to
     * 30 seconds.
     */
    public record CosmeticExpedition(
            boolean enabled,
            String style,
            List<String> stages,
            int durationMillis
    ) {
        public CosmeticExpedition {
            style = bounded(style, 48);
            // Each stage is flattened to one line and cut to 96 characters before the blank check,
            // so null or whitespace-only stages are dropped rather than failing; at most the first
            // 12 survivors are kept.
            stages = stages == null
                    ? List.of()
                    : stages.stream()
                    .map(value -> bounded(value, 96))
                    .filter(value -> !value.isBlank())
                    .limit(12L)
                    .toList();
            durationMillis = clamp(durationMillis, 1000, 30000);
        }

        public static CosmeticExpedition disabled() {
            return new CosmeticExpedition(false, "stellar_route", List.of(), 5000);
        }
    }

    /**
     * One selectable risk level.
     */
    public record RiskOption(
            String id,
            String label,
            String description,
            double costMultiplier,
            List<String> pools
    ) {
        public RiskOption {
            // The id is flattened, cut to 48 characters and lowercased; the label falls back to
            // that id when blank.
            id = bounded(id, 48).toLowerCase(java.util.Locale.ROOT);
            label = safe(bounded(label, 80), id);
            description = bounded(description, 180);
            // NaN or infinite multipliers become 1.0, and finite ones are held between 0 and 100,
            // so 250 becomes 100 and -3 becomes 0.
            costMultiplier = Double.isFinite(costMultiplier)
                    ? Math.max(0.0D, Math.min(100.0D, costMultiplier))
                    : 1.0D;
            // Pool ids are trimmed before the duplicate check, so "a" and " a " collapse into one;
            // at most 32 are kept.
            pools = pools == null
                    ? List.of()
                    : pools.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(value -> !value.isBlank())
                    .distinct()
                    .limit(32L)
                    .toList();
        }
    }

    /**
     * The set of risk options for a crate and which one applies by default.
     */
    public record RiskRevealDefinition(
            boolean enabled,
            String defaultOption,
            List<RiskOption> options
    ) {
        public RiskRevealDefinition {
            defaultOption = bounded(defaultOption, 48).toLowerCase(java.util.Locale.ROOT);
            // Only the first eight non-null options are kept.
            options = options == null ? List.of() : options.stream().filter(Objects::nonNull).limit(8L).toList();
            // A blank default takes the first remaining option's id; with no options it stays
            // blank.
            if (defaultOption.isBlank() && !options.isEmpty()) {
                defaultOption = options.getFirst().id();
            }
        }

        public static RiskRevealDefinition disabled() {
            return new RiskRevealDefinition(false, "", List.of());
        }

        /**
         * Normalizes the request the same way option ids are normalized, so " HIGH " matches an
         * option with id "high". A blank request uses defaultOption. Returns null when no option
         * has that id, including when the list is empty.
         */
        public RiskOption option(String requested) {
            String clean = bounded(requested, 48).toLowerCase(java.util.Locale.ROOT);
            if (clean.isBlank()) {
                clean = defaultOption;
            }
            String selected = clean;
            return options.stream().filter(option -> option.id().equals(selected)).findFirst().orElse(null);
        }
    }

    /**
     * Settings for drafting a reward from several rolled candidates.
     */
    public record RewardDraftDefinition(
            boolean enabled,
            int choices,
            int timeoutSeconds,
            String timeoutSelection,
            boolean allowFallback,
            int rerolls,
            String rerollCreditId,
            long rerollCost
    ) {
        public RewardDraftDefinition {
            // Choices are held between 2 and 5, the timeout between 10 and 600 seconds, and
            // rerolls between 0 and 5; for example, 1 choice becomes 2.
            choices = clamp(choices, 2, 5);
            timeoutSeconds = clamp(timeoutSeconds, 10, 600);
            // The text is bounded before safe runs, so a blank or null selection becomes "first",
            // and any other value is lowercased.
            timeoutSelection = safe(bounded(timeoutSelection, 24), "first").toLowerCase(java.util.Locale.ROOT);
            rerolls = clamp(rerolls, 0, 5);
            rerollCreditId = bounded(rerollCreditId, 160).toLowerCase(java.util.Locale.ROOT);
            rerollCost = Math.max(0L, rerollCost);
        }

        public static RewardDraftDefinition disabled() {
            return new RewardDraftDefinition(false, 3, 60, "first", true, 0, "", 0L);
        }
    }

    /**
     * Settings for granting credit on openings that miss the qualifying tiers.
     */
    public record FortuneDefinition(
            boolean enabled,
            String creditId,
            long amountPerMiss,
            Set<String> qualifyingTiers,
            String message
    ) {
        public FortuneDefinition {
            creditId = bounded(creditId, 160).toLowerCase(java.util.Locale.ROOT);
            amountPerMiss = Math.max(0L, amountPerMiss);
            // Tier names are trimmed and lowercased before collecting, so "Mythic" and " mythic "
            // merge into one entry; nulls and blanks are dropped.
            qualifyingTiers = qualifyingTiers == null
                    ? Set.of()
                    : qualifyingTiers.stream().filter(Objects::nonNull)
                    .map(value -> value.trim().toLowerCase(java.util.Locale.ROOT))
                    .filter(value -> !value.isBlank())
                    .collect(Collectors.toUnmodifiableSet());
            // The message keeps %amount% and %credit% placeholder tokens in its default, and any
            // text is cut to 240 characters.
            message = safe(bounded(message, 240), "&b+%amount% %credit% &7fortune");
        }

        /**
         * Even the disabled definition lists three qualifying tiers.
         */
        public static FortuneDefinition disabled() {
            return new FortuneDefinition(false, "", 0L, Set.of("legendary", "mythic", "jackpot"),
                    "&b+%amount% %credit% &7fortune");
        }
    }

    /**
     * Settings for the opening theatre: the style defaults to "spotlight" and is lowercased, and
     * the duration is held between 1 and 30 seconds.
     */
    public record OpeningTheatreDefinition(
            boolean enabled,
            String style,
            int durationMillis,
            boolean audienceHud
    ) {
        public OpeningTheatreDefinition {
            style = safe(bounded(style, 48), "spotlight").toLowerCase(java.util.Locale.ROOT);
            durationMillis = clamp(durationMillis, 1000, 30000);
        }

        public static OpeningTheatreDefinition disabled() {
            return new OpeningTheatreDefinition(false, "spotlight", 6000, false);
        }
    }

    /**
     * Weight multipliers keyed on missing Pokédex entries. Each is floored at 1.0, so it never
     * drops below 1.0.
     */
    public record SmartPokedexDefinition(
            boolean enabled,
            double missingSpeciesMultiplier,
            double missingFormMultiplier,
            double missingPaletteMultiplier
    ) {
        public SmartPokedexDefinition {
            missingSpeciesMultiplier = Math.max(1.0D, missingSpeciesMultiplier);
            missingFormMultiplier = Math.max(1.0D, missingFormMultiplier);
            missingPaletteMultiplier = Math.max(1.0D, missingPaletteMultiplier);
        }

        public static SmartPokedexDefinition disabled() {
            return new SmartPokedexDefinition(false, 1.0D, 1.0D, 1.0D);
        }
    }

    public record CrateEchoDefinition(boolean enabled) {
        public static CrateEchoDefinition disabled() {
            return new CrateEchoDefinition(false);
        }
    }

    /**
     * Bundles the optional per-crate features. A null component becomes its disabled() form, so
     * callers can read every feature without null checks.
     */
    public record CrateFeatureSet(
            CosmeticExpedition expedition,
            RiskRevealDefinition riskReveal,
            RewardDraftDefinition draft,
            FortuneDefinition fortune,
            OpeningTheatreDefinition theatre,
            SmartPokedexDefinition smartPokedex,
            CrateEchoDefinition echo,
            boolean verifiableReceipts
    ) {
        public CrateFeatureSet {
            expedition = expedition == null ? CosmeticExpedition.disabled() : expedition;
            riskReveal = riskReveal == null ? RiskRevealDefinition.disabled() : riskReveal;
            draft = draft == null ? RewardDraftDefinition.disabled() : draft;
            fortune = fortune == null ? FortuneDefinition.disabled() : fortune;
            theatre = theatre == null ? OpeningTheatreDefinition.disabled() : theatre;
            smartPokedex = smartPokedex == null ? SmartPokedexDefinition.disabled() : smartPokedex;
            echo = echo == null ? CrateEchoDefinition.disabled() : echo;
        }

        public static CrateFeatureSet disabled() {
            return new CrateFeatureSet(
                    CosmeticExpedition.disabled(),
                    RiskRevealDefinition.disabled(),
                    RewardDraftDefinition.disabled(),
                    FortuneDefinition.disabled(),
                    OpeningTheatreDefinition.disabled(),
                    SmartPokedexDefinition.disabled(),
                    CrateEchoDefinition.disabled(),
                    false
            );
        }
    }

    /**
     * One reward in the catalog, with its weight, tier, payload data and preview details.
     */
    public record RewardDefinition(
            String id,
            String displayName,
            String description,
            RewardType type,
            String tier,
            double weight,
            Map<String, Object> data,
            Set<String> tags,
            String duplicateGroup,
            long stock,
            int previewDex,
            boolean previewShiny,
            String previewForm,
            String previewPalette,
            int uniqueLimit,
            double battleValue
    ) {
        public RewardDefinition {
            id = safe(id, "stellar_crates:unknown");
            // The display name falls back to the already defaulted id.
            displayName = safe(displayName, id);
            description = description == null ? "" : description;
            type = type == null ? RewardType.CUSTOM : type;
            // Tiers are lowercased here, so later comparisons with lowercased tier names line up.
            tier = safe(tier, "common").toLowerCase(Locale.ROOT);
            // Non-finite or negative weights become 0.
            weight = Double.isFinite(weight) ? Math.max(0D, weight) : 0D;
            // The data map is copied; a null key or value in it makes Map.copyOf throw and fails
            // construction.
            data = data == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(data));
            tags = tags == null ? Set.of() : Set.copyOf(tags);
            duplicateGroup = duplicateGroup == null ? "" : duplicateGroup;
            // Stock values below -1 are raised to -1; everything from -1 upward is kept as given.
            stock = Math.max(-1L, stock);
            previewDex = Math.max(0, previewDex);
            previewForm = bounded(previewForm, 80);
            previewPalette = bounded(previewPalette, 80);
            uniqueLimit = Math.max(0, uniqueLimit);
        }
    }

    /**
     * A reward reference inside a pool. Its weight is cleaned like a reward weight, and the
     * permission sets are copied.
     */
    public record PoolEntry(
            String rewardId,
            double weight,
            Set<String> requiredPermissions,
            Set<String> excludedPermissions
    ) {
        public PoolEntry {
            rewardId = safe(rewardId, "");
            weight = Double.isFinite(weight) ? Math.max(0D, weight) : 0D;
            requiredPermissions = requiredPermissions == null ? Set.of() : Set.copyOf(requiredPermissions);
            excludedPermissions = excludedPermissions == null ? Set.of() : Set.copyOf(excludedPermissions);
        }
    }

    /**
     * A pool of entries with a selection strategy and optional per-tier weights; a null strategy
     * means WEIGHTED.
     */
    public record PoolDefinition(
            String id,
            SelectionStrategy strategy,
            List<PoolEntry> entries,
            Map<String, Double> tierWeights
    ) {
        public PoolDefinition {
            id = safe(id, "");
            strategy = strategy == null ? SelectionStrategy.WEIGHTED : strategy;
            entries = entries == null ? List.of() : List.copyOf(entries);
            tierWeights = tierWeights == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(tierWeights));
        }
    }

    /**
     * A crate as loaded from the catalog. The two shorter constructors fill in the trailing
     * fields, and all three paths meet in the compact constructor below.
     */
    public record CrateDefinition(
            String id,
            String title,
            String description,
            String category,
            String theme,
            String icon,
            String creditId,
            long cost,
            boolean enabled,
            int sortPriority,
            SelectionStrategy strategy,
            int rolls,
            boolean replacement,
            List<String> pools,
            PityProfile pity,
            int cooldownSeconds,
            int dailyLimit,
            long availableFrom,
            long availableUntil,
            Set<String> permissions,
            int confirmationThreshold,
            boolean previewOdds,
            String animation,
            CrateUpgradeDefinition upgrades,
            CrateFeatureSet features
    ) {
        /**
         * For definitions without upgrades or features; both are filled with their disabled forms.
         */
        public CrateDefinition(
                String id,
                String title,
                String description,
                String category,
                String theme,
                String icon,
                String creditId,
                long cost,
                boolean enabled,
                int sortPriority,
                SelectionStrategy strategy,
                int rolls,
                boolean replacement,
                List<String> pools,
                PityProfile pity,
                int cooldownSeconds,
                int dailyLimit,
                long availableFrom,
                long availableUntil,
                Set<String> permissions,
                int confirmationThreshold,
                boolean previewOdds,
                String animation
        ) {
            this(
                    id,
                    title,
                    description,
                    category,
                    theme,
                    icon,
                    creditId,
                    cost,
                    enabled,
                    sortPriority,
                    strategy,
                    rolls,
                    replacement,
                    pools,
                    pity,
                    cooldownSeconds,
                    dailyLimit,
                    availableFrom,
                    availableUntil,
                    permissions,
                    confirmationThreshold,
                    previewOdds,
                    animation,
                    CrateUpgradeDefinition.disabled(),
                    CrateFeatureSet.disabled()
            );
        }

        /**
         * For definitions with upgrades but no features; the feature set is disabled.
         */
        public CrateDefinition(
                String id,
                String title,
                String description,
                String category,
                String theme,
                String icon,
                String creditId,
                long cost,
                boolean enabled,
                int sortPriority,
                SelectionStrategy strategy,
                int rolls,
                boolean replacement,
                List<String> pools,
                PityProfile pity,
                int cooldownSeconds,
                int dailyLimit,
                long availableFrom,
                long availableUntil,
                Set<String> permissions,
                int confirmationThreshold,
                boolean previewOdds,
                String animation,
                CrateUpgradeDefinition upgrades
        ) {
            this(
                    id,
                    title,
                    description,
                    category,
                    theme,
                    icon,
                    creditId,
                    cost,
                    enabled,
                    sortPriority,
                    strategy,
                    rolls,
                    replacement,
                    pools,
                    pity,
                    cooldownSeconds,
                    dailyLimit,
                    availableFrom,
                    availableUntil,
                    permissions,
                    confirmationThreshold,
                    previewOdds,
                    animation,
                    upgrades,
                    CrateFeatureSet.disabled()
            );
        }

        /**
         * Order matters here: title and creditId fall back to the defaulted id, and animation
         * falls back to the defaulted theme, so a crate with a blank theme and animation gets
         * "event_horizon" for both.
         */
        public CrateDefinition {
            id = safe(id, "");
            title = safe(title, id);
            description = description == null ? "" : description;
            category = safe(category, "featured");
            theme = safe(theme, "event_horizon");
            icon = safe(icon, "minecraft:chest");
            creditId = safe(creditId, id);
            cost = Math.max(0L, cost);
            strategy = strategy == null ? SelectionStrategy.WEIGHTED : strategy;
            // Rolls are held between 1 and 100, so 0 becomes 1 and 250 becomes 100.
            rolls = clamp(rolls, 1, 100);
            // List.copyOf throws on null elements, so a pool list containing null fails
            // construction.
            pools = pools == null ? List.of() : List.copyOf(pools);
            pity = pity == null ? PityProfile.none() : pity;
            cooldownSeconds = Math.max(0, cooldownSeconds);
            dailyLimit = Math.max(0, dailyLimit);
            permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
            // The confirmation threshold is at least 1.
            confirmationThreshold = Math.max(1, confirmationThreshold);
            animation = safe(animation, theme);
            upgrades = upgrades == null ? CrateUpgradeDefinition.disabled() : upgrades;
            features = features == null ? CrateFeatureSet.disabled() : features;
        }

        /**
         * Uses the crate's own pools when upgrades are off or no progress is supplied. Otherwise
         * it finds the level reached by the progress XP, not by the stored level number, and uses
         * that level's pools when it lists any. With levels 1 at 0 XP and no pools and 2 at 100 XP
         * with pool "rare", progress of 120 XP yields ["rare"], and 50 XP yields the base pools.
         */
        public List<String> poolsForUpgrade(UpgradeProgress progress) {
            if (!upgrades.enabled() || progress == null) {
                return pools;
            }
            UpgradeLevel level = upgrades.levelForXp(progress.xp());
            return level.pools().isEmpty() ? pools : level.pools();
        }

        /**
         * Builds the copy through the canonical constructor, so the replacement list is copied
         * again and a null becomes empty; every other field is already normalized and passes
         * through unchanged.
         */
        public CrateDefinition withPools(List<String> replacementPools) {
            return new CrateDefinition(
                    id,
                    title,
                    description,
                    category,
                    theme,
                    icon,
                    creditId,
                    cost,
                    enabled,
                    sortPriority,
                    strategy,
                    rolls,
                    replacement,
                    replacementPools,
                    pity,
                    cooldownSeconds,
                    dailyLimit,
                    availableFrom,
                    availableUntil,
                    permissions,
                    confirmationThreshold,
                    previewOdds,
                    animation,
                    upgrades,
                    features
            );
        }

        /**
         * Same as withPools but also swaps the cost, which is clamped to non-negative on the way
         * in.
         */
        public CrateDefinition withPoolsAndCost(List<String> replacementPools, long replacementCost) {
            return new CrateDefinition(
                    id,
                    title,
                    description,
                    category,
                    theme,
                    icon,
                    creditId,
                    replacementCost,
                    enabled,
                    sortPriority,
                    strategy,
                    rolls,
                    replacement,
                    replacementPools,
                    pity,
                    cooldownSeconds,
                    dailyLimit,
                    availableFrom,
                    availableUntil,
                    permissions,
                    confirmationThreshold,
                    previewOdds,
                    animation,
                    upgrades,
                    features
            );
        }

        /**
         * A value of 0 or less on either bound leaves that side open, and both bounds are
         * inclusive. With from 1000 and until 2000, times 1000 and 2000 pass and 2001 fails; a
         * disabled crate is never available.
         */
        public boolean availableAt(long epochMillis) {
            return enabled
                    && (availableFrom <= 0L || epochMillis >= availableFrom)
                    && (availableUntil <= 0L || epochMillis <= availableUntil);
        }
    }

    /**
     * An item that replaces the pools of the listed crates; both lists are copied immutably.
     */
    public record CatalystDefinition(
            String id,
            String item,
            List<String> targetCrates,
            List<String> replacedPools
    ) {
        public CatalystDefinition {
            id = safe(id, "");
            item = safe(item, "");
            targetCrates = targetCrates == null ? List.of() : List.copyOf(targetCrates);
            replacedPools = replacedPools == null ? List.of() : List.copyOf(replacedPools);
        }
    }

    /**
     * A fusion recipe mapping input ids to counts and naming the resulting crate.
     */
    public record FusionRecipeDefinition(
            String id,
            Map<String, Integer> inputs,
            String resultCrateId
    ) {
        public FusionRecipeDefinition {
            id = safe(id, "");
            inputs = inputs == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(inputs));
            resultCrateId = safe(resultCrateId, "");
        }
    }

    /**
     * One loaded catalog. Every map and list is copied immutably, so the snapshot cannot change
     * after construction.
     */
    public record CatalogSnapshot(
            String revision,
            Instant loadedAt,
            EngineConfig engine,
            StorageConfig storage,
            SecurityConfig security,
            Map<String, CrateDefinition> crates,
            Map<String, PoolDefinition> pools,
            Map<String, RewardDefinition> rewards,
            Map<String, Map<String, Object>> pokemonTemplates,
            Map<String, CatalystDefinition> catalysts,
            Map<String, FusionRecipeDefinition> fusions,
            List<String> themes
    ) {
        public CatalogSnapshot {
            revision = safe(revision, "unloaded");
            // A null load time is replaced by the time of construction, so two snapshots built
            // from the same data can differ here.
            loadedAt = loadedAt == null ? Instant.now() : loadedAt;
            // Security falls back to a fixed default, while engine and storage are kept as given
            // and can stay null.
            security = security == null ? new SecurityConfig("", 604800L, Set.of(), Set.of(), true, true) : security;
            crates = crates == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(crates));
            pools = pools == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(pools));
            rewards = rewards == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(rewards));
            catalysts = catalysts == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(catalysts));
            fusions = fusions == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(fusions));
            // Templates are copied two levels deep: each inner map is copied on its own, with null
            // inner maps becoming empty, before the outer map is copied.
            if (pokemonTemplates == null) {
                pokemonTemplates = Map.of();
            } else {
                Map<String, Map<String, Object>> immutable = new LinkedHashMap<>();
                pokemonTemplates.forEach(
                        (id, data) -> immutable.put(id, data == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(data)))
                );
                pokemonTemplates = Map.copyOf(immutable);
            }
            themes = themes == null ? List.of() : List.copyOf(themes);
        }
    }

    /**
     * A single rolled reward ready for delivery.
     */
    public record RolledReward(
            String componentKey,
            String rewardId,
            String displayName,
            String description,
            String tier,
            RewardType type,
            String payloadJson,
            int previewDex,
            boolean previewShiny,
            String previewForm,
            String previewPalette,
            int rollIndex
    ) {
        public RolledReward {
            componentKey = safe(componentKey, "");
            rewardId = safe(rewardId, "");
            displayName = safe(displayName, rewardId);
            description = description == null ? "" : description;
            tier = safe(tier, "common");
            type = type == null ? RewardType.CUSTOM : type;
            // A null payload becomes an empty JSON object, so consumers always get parseable text.
            payloadJson = payloadJson == null ? "{}" : payloadJson;
            previewDex = Math.max(0, previewDex);
            previewForm = bounded(previewForm, 80);
            previewPalette = bounded(previewPalette, 80);
            // Roll indexes are non-negative.
            rollIndex = Math.max(0, rollIndex);
        }
    }

    /**
     * The full outcome of one opening, with its seed, rewards and pity counters before and after;
     * only the reward list and the string fields are normalized.
     */
    public record RollPlan(
            UUID openingId,
            UUID playerId,
            String crateId,
            String crateRevision,
            long seed,
            String seedFingerprint,
            List<RolledReward> rewards,
            String pityGroup,
            int pityBefore,
            int pityAfter
    ) {
        public RollPlan {
            rewards = rewards == null ? List.of() : List.copyOf(rewards);
            seedFingerprint = safe(seedFingerprint, "");
            pityGroup = pityGroup == null ? "" : pityGroup;
        }
    }

    /**
     * A credit balance. It has no compact constructor, so values are stored exactly as passed.
     */
    public record Balance(
            String creditId,
            long available,
            long reserved,
            long lifetimeGranted,
            long lifetimeSpent
    ) {
    }

    /**
     * A claim for a reward awaiting delivery. No field is normalized, so nulls pass through.
     */
    public record ClaimRecord(
            UUID id,
            UUID playerId,
            UUID openingId,
            String componentKey,
            String title,
            RewardType type,
            String payloadJson,
            ClaimState state,
            int attempts,
            long createdAt,
            long expiresAt,
            String supportCode,
            String lastError
    ) {
    }

    /**
     * One line of a player's opening history, stored as passed.
     */
    public record HistoryRecord(
            UUID openingId,
            String crateId,
            String crateTitle,
            String rewardSummary,
            String rarity,
            OpeningState state,
            int quantity,
            long createdAt,
            String reference
    ) {
    }

    /**
     * Everything shown to one player: balances, pity counters, claims, history and upgrade
     * progress.
     */
    public record PlayerView(
            Map<String, Balance> balances,
            Map<String, Integer> pity,
            List<ClaimRecord> claims,
            List<HistoryRecord> history,
            Map<String, UpgradeProgress> upgrades
    ) {
        /**
         * Omits upgrade progress by passing an empty map.
         */
        public PlayerView(
                Map<String, Balance> balances,
                Map<String, Integer> pity,
                List<ClaimRecord> claims,
                List<HistoryRecord> history
        ) {
            this(balances, pity, claims, history, Map.of());
        }

        /**
         * Each collection is copied, so a null becomes empty and null map values make construction
         * fail.
         */
        public PlayerView {
            balances = balances == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(balances));
            pity = pity == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(pity));
            claims = claims == null ? List.of() : List.copyOf(claims);
            history = history == null ? List.of() : List.copyOf(history);
            upgrades = upgrades == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(upgrades));
        }

        /**
         * Goes through the four-argument constructor, so upgrades end up empty as well.
         */
        public static PlayerView empty() {
            return new PlayerView(Map.of(), Map.of(), List.of(), List.of());
        }
    }

    /**
     * A stored opening with its state, seed and serialized result. No field is normalized.
     */
    public record OpeningRecord(
            UUID id,
            UUID playerId,
            String crateId,
            String crateRevision,
            String creditId,
            int quantity,
            long cost,
            OpeningState state,
            long seed,
            String resultJson,
            long createdAt,
            long updatedAt,
            String failure
    ) {
    }

    /**
     * An open or finished reward draft holding the candidate roll plans and the stock seen when
     * the draft started.
     */
    public record DraftRecord(
            UUID openingId,
            UUID playerId,
            String crateId,
            List<RollPlan> candidates,
            Map<String, Long> initialStock,
            long expiresAt,
            int chosenIndex,
            int rerollsUsed
    ) {
        public DraftRecord {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            initialStock = initialStock == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(initialStock));
            // chosenIndex is not clamped, so negative values keep the pending meaning.
            rerollsUsed = Math.max(0, rerollsUsed);
        }

        /**
         * A draft is pending while no candidate index has been chosen, meaning the index is below
         * 0.
         */
        public boolean pending() {
            return chosenIndex < 0;
        }
    }

    /**
     * A signed receipt for an opening, stored as passed.
     */
    public record OpeningReceipt(
            UUID openingId,
            String canonicalHash,
            String signature,
            String algorithm,
            long createdAt
    ) {
    }

    /**
     * The result of checking a candidate catalog: its errors, its warnings and the snapshot built.
     */
    public record ValidationReport(
            List<String> errors,
            List<String> warnings,
            CatalogSnapshot candidate
    ) {
        public ValidationReport {
            errors = errors == null ? List.of() : List.copyOf(errors);
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }

        /**
         * Warnings do not affect validity; the report is valid only with no errors and a built
         * candidate.
         */
        public boolean valid() {
            return errors.isEmpty() && candidate != null;
        }
    }

    /**
     * Trims non-blank input and returns the fallback unchanged for null or blank input, so a blank
     * fallback stays as given.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Flattens line breaks into spaces, trims, then cuts to maxLength. Cutting after trimming can
     * leave a trailing space: "ab cd" with a limit of 3 gives "ab ". Null yields an empty string,
     * never the fallback of safe.
     */
    private static String bounded(String value, int maxLength) {
        String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(maxLength, clean.length()));
    }

    /**
     * Pins the value into the range from min to max, which expects min not to exceed max; for
     * example, clamp(0, 1, 100) gives 1 and clamp(500, 1, 100) gives 100.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
