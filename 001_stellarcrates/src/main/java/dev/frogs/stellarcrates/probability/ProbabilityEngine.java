/*
 * Draws crate rewards from a catalog using a seeded SplittableRandom, so the same seed, catalog,
 * crate and context give the same draws. roll walks every opening unit and roll slot and calls
 * selectDiverse, which calls select; select asks candidates for the eligible weighted entries and
 * then picks either directly by weight or through selectTierFirst and tierWeights. Each pick feeds
 * back into the pity counter, the session win counts and the stock map, so later draws in the same
 * call see earlier wins. effectiveOdds repeats the candidate and tier weighting without randomness
 * to report per-reward chances, and simulate replays many single openings to measure observed
 * frequencies.
 */
package dev.frogs.stellarcrates.probability;

import dev.frogs.stellarcrates.model.CrateModels.CatalogSnapshot;
import dev.frogs.stellarcrates.model.CrateModels.CrateDefinition;
import dev.frogs.stellarcrates.model.CrateModels.PityProfile;
import dev.frogs.stellarcrates.model.CrateModels.PoolDefinition;
import dev.frogs.stellarcrates.model.CrateModels.PoolEntry;
import dev.frogs.stellarcrates.model.CrateModels.RewardDefinition;
import dev.frogs.stellarcrates.model.CrateModels.SelectionStrategy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

/**
 * Holds no instance state; the only shared object is the static SecureRandom, which is used only
 * to make seeds, never for the draws themselves.
 */
public final class ProbabilityEngine {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Returns an unpredictable seed to pass into roll, which records it in RollResult so the same
     * draws can be replayed later.
     */
    public long productionSeed() {
        return SECURE_RANDOM.nextLong();
    }

    /**
     * Requires a non-null catalog and crate, a quantity from 1 to the engine's maxBulk, and a
     * non-null context, because context.winCounts() is read at once. Throws IllegalStateException
     * when some slot has no eligible reward even after selectDiverse relaxes the cross-unit
     * exclusions.
     */
    public RollResult roll(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int quantity,
            int pityBefore,
            ProbabilityContext context,
            long seed
    ) {
        if (catalog == null || crate == null) {
            throw new IllegalArgumentException("Catalog and crate are required");
        }
        if (quantity < 1 || quantity > catalog.engine().maxBulk()) {
            throw new IllegalArgumentException("Invalid opening quantity");
        }

        // One random stream serves the whole call and each draw consumes from it in turn, so
        // adding, removing or reordering select calls changes every later result for the same
        // seed.
        SplittableRandom random = new SplittableRandom(seed);
        List<SelectedReward> selected = new ArrayList<>();
        int rollsPerOpening = Math.max(1, crate.rolls());
        // A negative pityBefore is treated as 0 for the draws, but RollResult still reports the
        // raw argument as pityBefore.
        int pity = Math.max(0, pityBefore);
        boolean qualifyingHit = false;
        // Starts from the caller's win counts and adds one per pick; the context rebuilt after
        // each pick carries these totals, so a reward's uniqueLimit also counts wins made earlier
        // in this same call.
        Map<String, Integer> sessionWins = new LinkedHashMap<>(context.winCounts());

        // Each pool is drawn on its own, rollsPerOpening times per unit. Example: pools [a, b],
        // rolls 2 and quantity 3 give 12 rewards, in the order a, a, b, b for each unit.
        if (crate.strategy() == SelectionStrategy.INDEPENDENT_CATEGORIES) {
            int rollIndex = 0;
            // Per pool, bulkExcludedByPool holds the rewards of all earlier units and
            // previousUnitByPool holds only the last unit; selectDiverse falls back to the latter
            // when the former leaves nothing to draw.
            Map<String, Set<String>> bulkExcludedByPool = new LinkedHashMap<>();
            Map<String, Set<String>> previousUnitByPool = new LinkedHashMap<>();
            for (int unit = 0; unit < quantity; unit++) {
                // Shared by every pool of this unit, so with replacement off, a reward or
                // duplicate group won in one pool is also barred from the other pools of the same
                // unit.
                Set<String> withoutReplacement = new LinkedHashSet<>();
                Map<String, Set<String>> unitRewardsByPool = new LinkedHashMap<>();
                for (String poolId : crate.pools()) {
                    Set<String> bulkExcluded = bulkExcludedByPool.computeIfAbsent(
                            poolId, ignored -> new LinkedHashSet<>());
                    Set<String> previousUnit = previousUnitByPool.getOrDefault(poolId, Set.of());
                    Set<String> unitRewards = unitRewardsByPool.computeIfAbsent(
                            poolId, ignored -> new LinkedHashSet<>());
                    for (int categoryRoll = 0; categoryRoll < rollsPerOpening; categoryRoll++) {
                        // Set.of(poolId) limits both the candidates and the summed tier weights to
                        // this one pool.
                        Selection selectedEntry = selectDiverse(
                                catalog, crate, pity, context, withoutReplacement, bulkExcluded,
                                previousUnit, random, Set.of(poolId));
                        if (selectedEntry == null) {
                            throw new IllegalStateException(
                                    "No eligible positive-weight rewards in independent pool "
                                            + poolId + " for crate " + crate.id());
                        }
                        RewardDefinition reward = selectedEntry.reward();
                        selected.add(new SelectedReward(
                                reward, rollIndex++, selectedEntry.effectiveWeight(), selectedEntry.poolId()));
                        sessionWins.merge(reward.id(), 1, Integer::sum);
                        // The context is immutable, so it is rebuilt after every pick with the
                        // decremented stock and the running win counts for the next draw to see.
                        context = new ProbabilityContext(
                                context.permissions(), context.recentRewardIds(), consumeStock(context, reward),
                                sessionWins, context.pokedexMultiplier(), context.catalystPools());
                        if (!crate.replacement()) {
                            exclude(withoutReplacement, reward);
                        }
                        // Recorded whether or not replacement is on, because the cross-unit
                        // exclusion for later units is built from this set.
                        exclude(unitRewards, reward);
                        // Pity advances per draw, not per opening, and resets on any qualifying
                        // tier. Example: hard pity 10, pity 8 and a miss on the first draw give
                        // pity 9, so the next draw satisfies pity + 1 >= 10 and is forced.
                        if (qualifies(crate.pity(), reward)) {
                            pity = 0;
                            qualifyingHit = true;
                        } else {
                            pity++;
                        }
                    }
                }
                // Runs only after all pools of the unit are drawn, so rewards won in this unit are
                // excluded from later units but never from the rest of this unit through the bulk
                // sets.
                unitRewardsByPool.forEach((pool, rewards) -> {
                    bulkExcludedByPool.computeIfAbsent(pool, ignored -> new LinkedHashSet<>()).addAll(rewards);
                    previousUnitByPool.put(pool, Set.copyOf(rewards));
                });
            }
        } else {
            // All of the crate's pools form one candidate list here, since an empty includedPools
            // set means no pool restriction.
            int rollIndex = 0;
            Set<String> bulkExcluded = new LinkedHashSet<>();
            Set<String> previousUnit = Set.of();
            for (int unit = 0; unit < quantity; unit++) {
                Set<String> withoutReplacement = new LinkedHashSet<>();
                Set<String> unitRewards = new LinkedHashSet<>();
                for (int unitRoll = 0; unitRoll < rollsPerOpening; unitRoll++) {
                    Selection selectedEntry = selectDiverse(
                            catalog, crate, pity, context, withoutReplacement, bulkExcluded,
                            previousUnit, random, Set.of());
                    if (selectedEntry == null) {
                        throw new IllegalStateException("No eligible positive-weight rewards for crate " + crate.id());
                    }
                    RewardDefinition reward = selectedEntry.reward();
                    selected.add(new SelectedReward(
                            reward, rollIndex++, selectedEntry.effectiveWeight(), selectedEntry.poolId()));
                    sessionWins.merge(reward.id(), 1, Integer::sum);
                    context = new ProbabilityContext(
                            context.permissions(), context.recentRewardIds(), consumeStock(context, reward),
                            sessionWins, context.pokedexMultiplier(), context.catalystPools());
                    // The WITHOUT_REPLACEMENT strategy excludes repeats within a unit even when
                    // the crate's replacement flag is set.
                    if (!crate.replacement()
                            || crate.strategy() == SelectionStrategy.WITHOUT_REPLACEMENT) {
                        exclude(withoutReplacement, reward);
                    }
                    exclude(unitRewards, reward);
                    if (qualifies(crate.pity(), reward)) {
                        pity = 0;
                        qualifyingHit = true;
                    } else {
                        pity++;
                    }
                }
                // bulkExcluded grows with every unit unless selectDiverse clears it in place, and
                // previousUnit keeps only the last unit for its first fallback.
                bulkExcluded.addAll(unitRewards);
                previousUnit = Set.copyOf(unitRewards);
            }
        }

        // The fingerprint is built from the seed, crate id and catalog revision.
        return new RollResult(
                seed, fingerprint(seed, crate.id(), catalog.revision()),
                pityBefore, pity, qualifyingHit, List.copyOf(selected));
    }

    /**
     * Clamps iterations to the range 1 to 1,000,000 and runs single-unit openings with an empty
     * context, so stock, wins and recent rewards never carry between iterations, while pity does
     * carry so that soft and hard pity show up in the frequencies.
     */
    public SimulationReport simulate(
            CatalogSnapshot catalog, CrateDefinition crate, int iterations, long seed) {
        int safeIterations = Math.max(1, Math.min(1_000_000, iterations));
        Map<String, Long> counts = new LinkedHashMap<>();
        int pity = 0;
        for (int index = 0; index < safeIterations; index++) {
            // Derive a distinct seed for every simulated opening.
            RollResult result = roll(catalog, crate, 1, pity, ProbabilityContext.empty(),
                    seed + index * 0x9E3779B97F4A7C15L);
            pity = result.pityAfter();
            result.rewards().forEach(reward -> counts.merge(reward.reward().id(), 1L, Long::sum));
        }
        // The total counts every reward drawn, so with 2 rolls per opening and 1000 iterations it
        // is 2000 and each probability is per reward drawn, not per opening.
        long total = counts.values().stream().mapToLong(Long::longValue).sum();
        // Only rewards that were drawn at least once appear, ordered by descending observed
        // probability.
        List<SimulationEntry> entries = catalog.rewards().values().stream()
                .filter(reward -> counts.containsKey(reward.id()))
                .map(reward -> new SimulationEntry(
                        reward.id(), counts.getOrDefault(reward.id(), 0L),
                        total == 0 ? 0d : counts.getOrDefault(reward.id(), 0L) / (double) total
                ))
                .sorted(Comparator.comparingDouble(SimulationEntry::observedProbability).reversed())
                .toList();
        return new SimulationReport(seed, safeIterations, total, entries);
    }

    /**
     * Gives each reward's chance for one roll slot at the given pity, with no within-call
     * exclusions applied. For independent categories each pool's distribution sums to 1 and they
     * are added together, so a reward found in two pools with 0.25 and 0.5 is reported as 0.75,
     * and the values sum to the number of pools that have eligible rewards.
     */
    public Map<String, Double> effectiveOdds(
            CatalogSnapshot catalog, CrateDefinition crate, int pity, ProbabilityContext context) {
        Map<String, Double> odds = new LinkedHashMap<>();
        if (crate.strategy() == SelectionStrategy.INDEPENDENT_CATEGORIES) {
            for (String pool : crate.pools()) {
                // Tier-first handling is decided per pool here, the same way select decides it for
                // a single included pool.
                mergeOdds(odds, oddsFor(catalog, crate, pity, context, Set.of(pool),
                        catalog.pools().get(pool) != null
                                && catalog.pools().get(pool).strategy()
                                == SelectionStrategy.TIER_FIRST));
            }
        } else {
            mergeOdds(odds, oddsFor(catalog, crate, pity, context, Set.of(),
                    crate.strategy() == SelectionStrategy.TIER_FIRST));
        }
        return Map.copyOf(odds);
    }

    /**
     * Mirrors select without randomness: the same candidates with nothing excluded, the same
     * hard-pity narrowing, then either a flat weight share or a tier chance times a share within
     * the tier. Example: tier weights common 90 and rare 10, with rare rewards weighted 1 and 3,
     * give the second rare reward 0.1 * 3 / 4 = 0.075.
     */
    private Map<String, Double> oddsFor(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int pity,
            ProbabilityContext context,
            Set<String> includedPools,
            boolean tierFirst) {
        List<Selection> selections = candidates(catalog, crate, pity, context, Set.of(), includedPools);
        PityProfile profile = crate.pity();
        // Uses the same pity test as select so that the reported odds match what a draw would do
        // at this pity.
        if (profile.hardPity() > 0 && pity + 1 >= profile.hardPity()) {
            List<Selection> guaranteed = selections.stream()
                    .filter(candidate -> qualifies(profile, candidate.reward()))
                    .toList();
            if (!guaranteed.isEmpty()) {
                selections = guaranteed;
            }
        }
        Map<String, Double> result = new LinkedHashMap<>();
        if (!tierFirst) {
            double total = selections.stream().mapToDouble(Selection::effectiveWeight).sum();
            if (total <= 0D) {
                return result;
            }
            for (Selection selection : selections) {
                result.merge(selection.reward().id(), selection.effectiveWeight() / total, Double::sum);
            }
            return result;
        }
        Map<String, List<Selection>> byTier = new LinkedHashMap<>();
        selections.forEach(choice -> byTier.computeIfAbsent(
                choice.reward().tier(), ignored -> new ArrayList<>()).add(choice));
        Map<String, Double> tierWeights = tierWeights(catalog, crate, pity, byTier, includedPools);
        double tierTotal = tierWeights.values().stream().mapToDouble(Double::doubleValue).sum();
        if (tierTotal <= 0D) {
            return result;
        }
        for (Map.Entry<String, List<Selection>> tier : byTier.entrySet()) {
            // Only tiers that still have candidates get a weight, so the share of a tier with no
            // eligible rewards is spread over the remaining tiers.
            double tierChance = tierWeights.getOrDefault(tier.getKey(), 0D) / tierTotal;
            double entryTotal = tier.getValue().stream().mapToDouble(Selection::effectiveWeight).sum();
            if (entryTotal <= 0D || tierChance <= 0D) {
                continue;
            }
            for (Selection selection : tier.getValue()) {
                result.merge(selection.reward().id(),
                        tierChance * selection.effectiveWeight() / entryTotal, Double::sum);
            }
        }
        return result;
    }

    /**
     * A reward missing from the map starts at its configured stock. Only positive counts are
     * decremented, and candidates skips a reward only at exactly zero, so a negative stock value
     * never runs out. Returns a new map and leaves the context's map as it was.
     */
    private static Map<String, Long> consumeStock(ProbabilityContext context, RewardDefinition reward) {
        Map<String, Long> stock = new LinkedHashMap<>(context.stockRemaining());
        long remaining = stock.getOrDefault(reward.id(), reward.stock());
        if (remaining > 0) {
            stock.put(reward.id(), remaining - 1);
        }
        return stock;
    }

    /**
     * Adds chances for rewards already present, which is how a reward drawn from several pools
     * gets its combined odds.
     */
    private static void mergeOdds(Map<String, Double> target, Map<String, Double> additions) {
        additions.forEach((reward, chance) -> target.merge(reward, chance, Double::sum));
    }

    /**
     * Returns null when no candidate is eligible or the total weight is not positive and finite;
     * roll and selectDiverse treat null as an exhausted pool.
     */
    private Selection select(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int pity,
            ProbabilityContext context,
            Set<String> excluded,
            SplittableRandom random,
            Set<String> includedPools) {
        List<Selection> candidates = candidates(catalog, crate, pity, context, excluded, includedPools);
        if (candidates.isEmpty()) {
            return null;
        }
        PityProfile profile = crate.pity();
        // At hard pity only qualifying candidates remain, as long as at least one exists;
        // otherwise the full list is used unchanged.
        if (profile.hardPity() > 0 && pity + 1 >= profile.hardPity()) {
            List<Selection> guaranteed = candidates.stream()
                    .filter(candidate -> qualifies(profile, candidate.reward()))
                    .toList();
            if (!guaranteed.isEmpty()) {
                candidates = guaranteed;
            }
        }
        // Because && binds tighter than ||, this reads as TIER_FIRST, or INDEPENDENT_CATEGORIES
        // with an included pool whose own strategy is TIER_FIRST.
        boolean tierFirst = crate.strategy() == SelectionStrategy.TIER_FIRST
                || crate.strategy() == SelectionStrategy.INDEPENDENT_CATEGORIES
                && includedPools.stream()
                .map(catalog.pools()::get)
                .filter(Objects::nonNull)
                .anyMatch(pool -> pool.strategy() == SelectionStrategy.TIER_FIRST);
        if (tierFirst) {
            return selectTierFirst(catalog, crate, pity, candidates, random);
        }

        double total = candidates.stream().mapToDouble(Selection::effectiveWeight).sum();
        if (total <= 0D || !Double.isFinite(total)) {
            return null;
        }
        // Picks the first candidate whose running weight reaches the cursor drawn from [0, total).
        // Example: weights 2, 3 and 5 with cursor 4.2 go to 2.2, then to -0.8, so the second is
        // chosen.
        double cursor = random.nextDouble(total);
        for (Selection candidate : candidates) {
            cursor -= candidate.effectiveWeight();
            if (cursor <= 0D) {
                return candidate;
            }
        }
        // Covers floating-point rounding that leaves a tiny positive cursor after the last
        // subtraction.
        return candidates.getLast();
    }

    /**
     * Selects a whole bulk without allowing an item from one aggregated unit
     * to be pulled again in another unit. If the finite candidate set is
     * exhausted, the unit-internal exclusion is preserved and only cross-unit
     * diversity is relaxed.
     */
    private Selection selectDiverse(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int pity,
            ProbabilityContext context,
            Set<String> unitExcluded,
            Set<String> bulkExcluded,
            Set<String> previousUnit,
            SplittableRandom random,
            Set<String> includedPools) {
        // The first attempt excludes both this unit's picks and every earlier unit's picks.
        Set<String> excluded = combined(unitExcluded, bulkExcluded);
        Selection selection = select(catalog, crate, pity, context, excluded, random, includedPools);
        if (selection == null && !bulkExcluded.isEmpty()) {
            // Clears and refills the caller's own set rather than a copy, so the relaxed exclusion
            // carries over to all later draws and units of the call.
            bulkExcluded.clear();
            bulkExcluded.addAll(previousUnit);
            selection = select(catalog, crate, pity, context, combined(unitExcluded, bulkExcluded), random, includedPools);
            // The last attempt keeps only the within-unit exclusion; if even that yields nothing,
            // null reaches roll, which throws.
            if (selection == null && !bulkExcluded.isEmpty()) {
                bulkExcluded.clear();
                selection = select(catalog, crate, pity, context, unitExcluded, random, includedPools);
            }
        }
        return selection;
    }

    /**
     * Returns one of the inputs itself when the other is empty, so the result may be a caller's
     * live set; candidates only reads it.
     */
    private static Set<String> combined(Set<String> first, Set<String> second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        Set<String> combined = new LinkedHashSet<>(first);
        combined.addAll(second);
        return combined;
    }

    /**
     * Draws in two stages: a tier by tierWeights, then a reward inside that tier by effective
     * weight. Example: tier weights common 90 and rare 10 give rare a 10% chance, and rare rewards
     * weighted 1 and 3 then split it 25% and 75%.
     */
    private Selection selectTierFirst(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int pity,
            List<Selection> candidates,
            SplittableRandom random) {
        PityProfile profile = crate.pity();
        Map<String, List<Selection>> byTier = new LinkedHashMap<>();
        candidates.forEach(candidate -> byTier
                .computeIfAbsent(candidate.reward().tier(), ignored -> new ArrayList<>())
                .add(candidate));
        // Tier weights are summed only over pools that still have a candidate, so a pool emptied
        // by exclusions adds no configured tier weight.
        Set<String> candidatePools = candidates.stream()
                .map(Selection::poolId)
                .collect(Collectors.toSet());
        Map<String, Double> tierWeights = tierWeights(catalog, crate, pity, byTier, candidatePools);
        String tier = weightedKey(tierWeights, random);
        if (tier == null) {
            return null;
        }
        List<Selection> tierCandidates = byTier.getOrDefault(tier, List.of());
        double total = tierCandidates.stream().mapToDouble(Selection::effectiveWeight).sum();
        // Written as !(total > 0) so that a NaN total is also rejected.
        if (!(total > 0D)) {
            return null;
        }
        double cursor = random.nextDouble(total);
        for (Selection candidate : tierCandidates) {
            cursor -= candidate.effectiveWeight();
            if (cursor <= 0D) {
                return candidate;
            }
        }
        return tierCandidates.getLast();
    }

    /**
     * Sums each tier's configured weight across the crate's pools, limited to includedPools when
     * that set is not empty, with negative values floored at 0. Example: pool a gives rare 10 and
     * pool b gives rare 5, so rare weighs 15. At hard pity, non-qualifying tiers drop to 0; from
     * softStart on, qualifying tiers are multiplied by min(softCap, softMultiplier^(pity -
     * softStart + 1)).
     */
    private Map<String, Double> tierWeights(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int pity,
            Map<String, List<Selection>> byTier,
            Set<String> includedPools) {
        PityProfile profile = crate.pity();
        Map<String, Double> weights = new LinkedHashMap<>();
        for (String tier : byTier.keySet()) {
            double configured = 0D;
            for (String poolId : crate.pools()) {
                if (!includedPools.isEmpty() && !includedPools.contains(poolId)) {
                    continue;
                }
                PoolDefinition pool = catalog.pools().get(poolId);
                if (pool != null) {
                    configured += Math.max(
                            0D, pool.tierWeights().getOrDefault(tier, 0D));
                }
            }
            // Fall back to the summed entry weights when no tier weight is configured.
            weights.put(tier, configured > 0D ? configured
                    : byTier.get(tier).stream().mapToDouble(Selection::effectiveWeight).sum());
        }
        if (profile.hardPity() > 0 && pity + 1 >= profile.hardPity()) {
            weights.replaceAll((tierName, weight) -> profile.qualifyingTiers().contains(tierName)
                    ? weight : 0D);
        } else if (profile.softStart() > 0 && pity >= profile.softStart()) {
            // Example: softStart 50, multiplier 1.5 and cap 10 give a boost of 1.5^3 = 3.375 at
            // pity 52, while pity 60 would give 1.5^11, about 86.5, so it is capped at 10.
            double boost = Math.min(profile.softCap(), Math.pow(
                    profile.softMultiplier(), pity - profile.softStart() + 1));
            weights.replaceAll((tierName, weight) -> profile.qualifyingTiers().contains(tierName)
                    ? weight * boost : weight);
        }
        return weights;
    }

    /**
     * Produces one Selection per eligible pool entry, so a reward listed in two pools appears
     * twice. An entry is dropped when its reward is missing, excluded directly or by its duplicate
     * group, recently won, blocked by permissions, at its unique limit, or out of stock. The
     * weight is the entry weight times the reward weight, times the pokedex multiplier when that
     * feature is on, times the pity boost for non-tier-first pools.
     */
    private List<Selection> candidates(
            CatalogSnapshot catalog,
            CrateDefinition crate,
            int pity,
            ProbabilityContext context,
            Set<String> excluded,
            Set<String> includedPools) {
        List<Selection> candidates = new ArrayList<>();
        // A non-empty catalyst pool list replaces the crate's pools entirely for candidate
        // building, while tierWeights still reads the crate's own pools.
        List<String> activePools = context.catalystPools().isEmpty()
                ? crate.pools()
                : context.catalystPools();
        for (String poolId : activePools) {
            if (!includedPools.isEmpty() && !includedPools.contains(poolId)) {
                continue;
            }
            PoolDefinition pool = catalog.pools().get(poolId);
            if (pool == null) {
                continue;
            }
            boolean tierFirstPool = crate.strategy() == SelectionStrategy.TIER_FIRST
                    || crate.strategy() == SelectionStrategy.INDEPENDENT_CATEGORIES
                    && pool.strategy() == SelectionStrategy.TIER_FIRST;
            for (PoolEntry entry : pool.entries()) {
                RewardDefinition reward = catalog.rewards().get(entry.rewardId());
                // Duplicate groups share the exclusion set with reward ids under a "group:"
                // prefix, so winning one member bars every reward in the same group.
                if (reward == null || excluded.contains(reward.id())
                        || !reward.duplicateGroup().isBlank()
                        && excluded.contains("group:" + reward.duplicateGroup())) {
                    continue;
                }
                if (context.recentRewardIds().contains(reward.id())
                        || !reward.duplicateGroup().isBlank()
                        && context.recentRewardIds().contains("group:" + reward.duplicateGroup())) {
                    continue;
                }
                // Every required permission must be held, and holding any excluded permission
                // drops the entry.
                if (!context.permissions().containsAll(entry.requiredPermissions())
                        || entry.excludedPermissions().stream().anyMatch(context.permissions()::contains)) {
                    continue;
                }
                if (reward.uniqueLimit() > 0
                        && context.winCounts().getOrDefault(reward.id(), 0) >= reward.uniqueLimit()) {
                    continue;
                }
                long remaining = context.stockRemaining().getOrDefault(reward.id(), reward.stock());
                if (remaining == 0) {
                    continue;
                }
                double weight = entry.weight() * reward.weight();
                if (crate.features().smartPokedex().enabled()) {
                    weight *= context.pokedexMultiplier().applyAsDouble(reward);
                }
                // Tier-first pools are boosted in tierWeights instead, so pity is never applied
                // twice to the same entry.
                if (!tierFirstPool && qualifies(crate.pity(), reward)) {
                    PityProfile profile = crate.pity();
                    if (profile.hardPity() > 0 && pity + 1 >= profile.hardPity()) {
                        // Effectively forces a qualifying reward at hard pity.
                        weight *= 1_000_000_000D;
                    } else if (profile.softStart() > 0 && pity >= profile.softStart()) {
                        weight *= Math.min(profile.softCap(),
                                Math.pow(profile.softMultiplier(), pity - profile.softStart() + 1));
                    }
                }
                // Entries whose weight ends up zero, negative, NaN or infinite are left out, which
                // keeps every later total positive and finite unless the sum itself overflows.
                if (weight > 0D && Double.isFinite(weight)) {
                    candidates.add(new Selection(poolId, reward, weight));
                }
            }
        }
        return candidates;
    }

    /**
     * Records the reward id and, when the reward has one, its duplicate-group key, in the same
     * format that candidates checks.
     */
    private static void exclude(Set<String> excluded, RewardDefinition reward) {
        excluded.add(reward.id());
        if (!reward.duplicateGroup().isBlank()) {
            excluded.add("group:" + reward.duplicateGroup());
        }
    }

    /**
     * Compares the lower-cased tier, so the configured qualifying tiers match only if written in
     * lower case. A null profile or an empty tier set never qualifies, which leaves pity counting
     * up without ever resetting.
     */
    private static boolean qualifies(PityProfile profile, RewardDefinition reward) {
        return profile != null && !profile.qualifyingTiers().isEmpty()
                && profile.qualifyingTiers().contains(reward.tier().toLowerCase(Locale.ROOT));
    }

    /**
     * Uses the same cursor walk as select but skips non-positive and non-finite weights, both in
     * the total and in the walk. Returns null only when no weight is positive.
     */
    private static String weightedKey(Map<String, Double> weights, SplittableRandom random) {
        double total = weights.values().stream().filter(Double::isFinite)
                .filter(value -> value > 0D).mapToDouble(Double::doubleValue).sum();
        if (!(total > 0D)) {
            return null;
        }
        double cursor = random.nextDouble(total);
        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            if (entry.getValue() <= 0D || !Double.isFinite(entry.getValue())) {
                continue;
            }
            cursor -= entry.getValue();
            if (cursor <= 0D) {
                return entry.getKey();
            }
        }
        // The rounding fallback returns the last key in map order whose weight is positive.
        return weights.keySet().stream()
                .filter(key -> weights.get(key) > 0D)
                .reduce((first, second) -> second)
                .orElse(null);
    }

    /**
     * Hashes the seed as 8 big-endian bytes, followed by the crate id and revision in UTF-8, with
     * SHA-256, and keeps the first 16 hex characters, which is 64 bits of the digest.
     */
    private static String fingerprint(long seed, String crateId, String revision) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(seed).array());
            digest.update(crateId.getBytes(StandardCharsets.UTF_8));
            digest.update(revision.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to fingerprint RNG seed", exception);
        }
    }

    /**
     * Immutable input for one draw: held permissions, recently won reward ids or group keys, stock
     * left per reward id, wins per reward id, the pokedex weight multiplier, and optional catalyst
     * pools that replace the crate's pools.
     */
    public record ProbabilityContext(
            Set<String> permissions,
            Set<String> recentRewardIds,
            Map<String, Long> stockRemaining,
            Map<String, Integer> winCounts,
            ToDoubleFunction<RewardDefinition> pokedexMultiplier,
            List<String> catalystPools) {

        /**
         * Replaces null arguments with empty collections and a multiplier of 1, and copies every
         * collection, so later changes to the caller's maps cannot alter a draw.
         */
        public ProbabilityContext {
            permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
            recentRewardIds = recentRewardIds == null ? Set.of() : Set.copyOf(recentRewardIds);
            stockRemaining = stockRemaining == null ? Map.of() : Map.copyOf(stockRemaining);
            winCounts = winCounts == null ? Map.of() : Map.copyOf(winCounts);
            pokedexMultiplier = pokedexMultiplier == null ? ignored -> 1D : pokedexMultiplier;
            catalystPools = catalystPools == null ? List.of() : List.copyOf(catalystPools);
        }

        public static ProbabilityContext empty() {
            return new ProbabilityContext(Set.of(), Set.of(), Map.of(), Map.of(), null, null);
        }
    }

    /**
     * rollIndex numbers the picks 0, 1, 2 and so on across the whole call; effectiveWeight is the
     * candidate weight after every multiplier, not a probability; poolId names the pool the entry
     * came from.
     */
    public record SelectedReward(
            RewardDefinition reward, int rollIndex, double effectiveWeight, String poolId) {}

    /**
     * pityAfter is the counter after the last draw; qualifyingHit is true if any draw in the call
     * reached a qualifying tier.
     */
    public record RollResult(
            long seed,
            String seedFingerprint,
            int pityBefore,
            int pityAfter,
            boolean qualifyingHit,
            List<SelectedReward> rewards) {}

    public record SimulationEntry(String rewardId, long observedCount, double observedProbability) {}

    /**
     * totalRewards is the sum of every entry's observedCount, the denominator of each
     * observedProbability.
     */
    public record SimulationReport(
            long seed, int iterations, long totalRewards, List<SimulationEntry> entries) {}

    /**
     * One candidate pool entry, with its weight after the permission, pokedex and pity adjustments
     * made in candidates.
     */
    private record Selection(String poolId, RewardDefinition reward, double effectiveWeight) {}
}
