/*
 * Builds a small catalog of rewards, pools and crates in a temporary folder, validates it once
 * through ConfigManager.validate and reuses the candidate snapshot in every test. Each test passes
 * a crate definition, a pity counter, a ProbabilityContext and sometimes a seed to one shared
 * ProbabilityEngine. It checks either effectiveOdds for exact fractions or roll and simulate for
 * drawn rewards. From its use here, ProbabilityContext holds in order: granted permissions, a set
 * left empty, per-reward remaining stock, per-reward earlier wins, a value left null, and
 * replacement pool ids.
 */
package dev.frogs.stellarcrates.probability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.model.CrateModels.CatalogSnapshot;
import dev.frogs.stellarcrates.model.CrateModels.CrateDefinition;
import dev.frogs.stellarcrates.model.CrateModels.ValidationReport;
import dev.frogs.stellarcrates.probability.ProbabilityEngine.ProbabilityContext;
import dev.frogs.stellarcrates.probability.ProbabilityEngine.RollResult;
import dev.frogs.stellarcrates.probability.ProbabilityEngine.SelectedReward;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Odds, pity and the exclusion rules every opening, draft and server-wide roll rests on. */
class ProbabilityEngineTest {
    /**
     * The engine is stateless as used here, so all tests share one instance.
     */
    private static final ProbabilityEngine ENGINE = new ProbabilityEngine();
    /**
     * An empty context: no permissions, stock or win records and no catalyst pools.
     */
    private static final ProbabilityContext NONE = ProbabilityContext.empty();
    @TempDir
    static Path root;
    private static CatalogSnapshot catalog;

    @BeforeAll
    static void loadCatalog() throws IOException {
        // Written as server owners write them; ids default to the file names.
        for (String tier : List.of("common1:common", "common2:common", "rare:rare", "legend:legendary", "grouped1:common",
                "grouped2:common", "vip:common", "limited:common")) {
            String[] reward = tier.split(":");
            // The two grouped rewards share duplicate-group g, and limited gets unique-limit 1;
            // the others carry only their tier.
            write("rewards/" + reward[0] + ".yml", "tier: " + reward[1] + (reward[0].startsWith("grouped") ? "\nduplicate-group: g"
                    : reward[0].equals("limited") ? "\nunique-limit: 1" : ""));
        }
        // Weights 3 and 1 give common1 0.75 and legend 0.25, the figures asserted for the plain
        // crate.
        write("pools/main.yml", "entries: [{reward: common1, weight: 3}, {reward: legend, weight: 1}]");
        write("pools/other.yml", "entries: [rare]");
        // Tier-first picks common with weight 3 or rare with weight 1, then an entry inside that
        // tier by its own weight.
        write("pools/tiers.yml", "strategy: tier-first\ntier-weights: {common: 3, rare: 1}\n"
                + "entries: [{reward: common1, weight: 2}, {reward: common2, weight: 6}, {reward: rare, weight: 5}]");
        // vip appears only with the vip permission, and rare disappears for exactly those players.
        write("pools/perms.yml", "entries: [common1, {reward: vip, require-permissions: [vip]}, {reward: rare, exclude-permissions: [vip]}]");
        write("pools/trio.yml", "entries: [common1, common2, rare]");
        write("pools/group.yml", "entries: [grouped1, grouped2, common1]");
        write("pools/limits.yml", "entries: [limited, common1]");
        write("crates/plain.yml", "pools: [main]");
        // With hard-pity 4, the fourth draw in a row without a legendary is forced to be one.
        write("crates/hard.yml", "pools: [main]\npity: {hard-pity: 4, qualifying-tiers: [legendary]}");
        // The soft-pity numbers behind softPityMultipliesQualifyingWeightUpToTheCap.
        write("crates/soft.yml", "pools: [main]\npity: {soft-start: 2, soft-multiplier: 2, soft-cap: 3, qualifying-tiers: [legendary]}");
        write("crates/tiered.yml", "pools: [tiers]\nopening: {strategy: tier-first}");
        write("crates/perm.yml", "pools: [perms]");
        // Three rolls without replacement from a three-entry pool must draw each entry once.
        write("crates/norepl.yml", "pools: [trio]\nopening: {rolls: 3, replacement: false}");
        write("crates/grouped.yml", "pools: [group]\nopening: {rolls: 2, replacement: false}");
        write("crates/limit.yml", "pools: [limits]");
        write("crates/indep.yml", "pools: [main, other]\nopening: {strategy: independent-categories}");
        ValidationReport report = ConfigManager.validate(root);
        // The error list is printed if the handwritten YAML fails validation.
        assertTrue(report.valid(), report.errors().toString());
        // The candidate catalog is used directly, with no reload into ConfigManager.
        catalog = report.candidate();
    }

    @Test
    void weightsGiveTheOddsAndTheSameSeedGivesTheSameRoll() {
        assertEquals(Map.of(id("common1"), 0.75, id("legend"), 0.25), ENGINE.effectiveOdds(catalog, crate("plain"), 0, NONE));
        // 20,000 seeded draws should land within 0.02 of the 0.25 computed above.
        ProbabilityEngine.SimulationReport report = ENGINE.simulate(catalog, crate("plain"), 20_000, 7L);
        double legend = report.entries().stream().filter(entry -> entry.rewardId().equals(id("legend")))
                .findFirst().orElseThrow().observedProbability();
        assertEquals(0.25, legend, 0.02);
        // Rolls with the same seed, quantity and pity must give the same rewards and the same seed
        // fingerprint.
        RollResult first = ENGINE.roll(catalog, crate("plain"), 5, 0, NONE, 99L);
        RollResult again = ENGINE.roll(catalog, crate("plain"), 5, 0, NONE, 99L);
        assertEquals(ids(first), ids(again));
        assertEquals(first.seedFingerprint(), again.seedFingerprint());
    }

    @Test
    void hardPityForcesAQualifyingRewardAndResetsTheCounter() {
        // At pity 3 the next draw would be the fourth without a legendary, so legend is certain.
        assertEquals(Map.of(id("legend"), 1.0), ENGINE.effectiveOdds(catalog, crate("hard"), 3, NONE));
        for (long seed = 0; seed < 200; seed++) {
            RollResult result = ENGINE.roll(catalog, crate("hard"), 10, 3, NONE, seed);
            // Pity 3 of 4: the first draw qualifies, and no run of non-qualifying draws reaches 4.
            assertEquals(id("legend"), result.rewards().getFirst().reward().id());
            int streak = 0;
            for (SelectedReward reward : result.rewards()) {
                // Counts draws since the last legendary; the assertion below keeps every such run
                // under 4.
                streak = reward.reward().tier().equals("legendary") ? 0 : streak + 1;
                assertTrue(streak < 4, "seed " + seed + ": " + ids(result));
            }
            // pityAfter is the run of non-qualifying draws left after the last reward.
            assertEquals(streak, result.pityAfter());
            assertTrue(result.qualifyingHit());
        }
    }

    @Test
    void softPityMultipliesQualifyingWeightUpToTheCap() {
        // Below soft-start legend keeps weight 1 of 4; at pity 2 it weighs 2 of 5 and at pity 3 it
        // weighs 3 of 6.
        assertEquals(0.25, ENGINE.effectiveOdds(catalog, crate("soft"), 1, NONE).get(id("legend")), 1e-9);
        assertEquals(2.0 / 5, ENGINE.effectiveOdds(catalog, crate("soft"), 2, NONE).get(id("legend")), 1e-9);
        assertEquals(3.0 / 6, ENGINE.effectiveOdds(catalog, crate("soft"), 3, NONE).get(id("legend")), 1e-9);
        // The cap holds legend at weight 3, so pity 40 gives the same 3/6 as pity 3.
        assertEquals(3.0 / 6, ENGINE.effectiveOdds(catalog, crate("soft"), 40, NONE).get(id("legend")), 1e-9);
    }

    @Test
    void tierFirstPicksTheTierByTierWeightThenTheEntry() {
        Map<String, Double> odds = ENGINE.effectiveOdds(catalog, crate("tiered"), 0, NONE);
        // Common's 0.75 share is split 2:6 inside the tier, giving 0.1875 and 0.5625; rare alone
        // keeps the full 0.25, whatever its entry weight of 5.
        assertEquals(0.75 * 2 / 8, odds.get(id("common1")), 1e-9);
        assertEquals(0.75 * 6 / 8, odds.get(id("common2")), 1e-9);
        assertEquals(0.25, odds.get(id("rare")), 1e-9);
        long rare = ENGINE.simulate(catalog, crate("tiered"), 20_000, 3L).entries().stream()
                .filter(entry -> entry.rewardId().equals(id("rare"))).findFirst().orElseThrow().observedCount();
        assertEquals(0.25, rare / 20_000.0, 0.02);
    }

    @Test
    void poolPermissionsAddAndRemoveEntries() {
        // Without permissions vip is hidden and rare stays, so the two remaining entries split 0.5
        // each.
        assertEquals(Map.of(id("common1"), 0.5, id("rare"), 0.5), ENGINE.effectiveOdds(catalog, crate("perm"), 0, NONE));
        ProbabilityContext vip = new ProbabilityContext(Set.of("vip"), Set.of(), Map.of(), Map.of(), null, null);
        // With vip, rare is excluded and vip takes its place at 0.5.
        assertEquals(Map.of(id("common1"), 0.5, id("vip"), 0.5), ENGINE.effectiveOdds(catalog, crate("perm"), 0, vip));
    }

    @Test
    void withoutReplacementAndDuplicateGroupsNeverRepeatWithinAnOpening() {
        for (long seed = 0; seed < 100; seed++) {
            // Every seed yields all three trio rewards, one each.
            assertEquals(Set.of(id("common1"), id("common2"), id("rare")), Set.copyOf(ids(ENGINE.roll(catalog, crate("norepl"), 1, 0, NONE, seed))));
            List<String> pair = ids(ENGINE.roll(catalog, crate("grouped"), 1, 0, NONE, seed));
            // At most one member of duplicate-group g appears per opening, so the second of two
            // draws is always common1.
            assertFalse(pair.contains(id("grouped1")) && pair.contains(id("grouped2")), pair.toString());
            assertTrue(pair.contains(id("common1")), pair.toString());
        }
    }

    @Test
    void uniqueLimitsAndEmptyStockTakeRewardsOut() {
        ProbabilityContext wonOnce = new ProbabilityContext(Set.of(), Set.of(), Map.of(), Map.of(id("limited"), 1), null, null);
        // A reward already won once with unique-limit 1 is removed, leaving common1 certain.
        assertEquals(Map.of(id("common1"), 1.0), ENGINE.effectiveOdds(catalog, crate("limit"), 0, wonOnce));
        for (long seed = 0; seed < 100; seed++) {
            // Wins earlier in the same bulk count too.
            assertEquals(1, ids(ENGINE.roll(catalog, crate("limit"), 10, 0, NONE, seed)).stream().filter(id("limited")::equals).count());
        }
        ProbabilityContext lastOne = new ProbabilityContext(Set.of(), Set.of(), Map.of(id("legend"), 1L), Map.of(), null, null);
        for (long seed = 0; seed < 100; seed++) {
            // A draw takes from the stock the later draws of the same opening see.
            assertTrue(ids(ENGINE.roll(catalog, crate("plain"), 10, 0, lastOne, seed)).stream().filter(id("legend")::equals).count() <= 1);
        }
        ProbabilityContext soldOut = new ProbabilityContext(Set.of(), Set.of(), Map.of(id("legend"), 0L), Map.of(), null, null);
        // Zero stock removes legend from the odds.
        assertEquals(Map.of(id("common1"), 1.0), ENGINE.effectiveOdds(catalog, crate("plain"), 0, soldOut));
        ProbabilityContext nothing = new ProbabilityContext(Set.of(), Set.of(), Map.of(id("legend"), 0L, id("common1"), 0L), Map.of(), null, null);
        // When every entry is out of stock there is nothing to draw, and roll throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ENGINE.roll(catalog, crate("plain"), 1, 0, nothing, 1L));
    }

    @Test
    void independentCategoriesDrawFromEveryPoolAndCatalystsReplacePools() {
        RollResult result = ENGINE.roll(catalog, crate("indep"), 2, 0, NONE, 5L);
        // Quantity 2 with independent categories draws once from each pool per unit, in pool
        // order: main, other, main, other.
        assertEquals(List.of("stellar_crates:main", "stellar_crates:other", "stellar_crates:main", "stellar_crates:other"),
                result.rewards().stream().map(SelectedReward::poolId).toList());
        // rollIndex counts across the whole opening, not within each pool.
        assertEquals(List.of(0, 1, 2, 3), result.rewards().stream().map(SelectedReward::rollIndex).toList());
        ProbabilityContext catalyst = new ProbabilityContext(Set.of(), Set.of(), Map.of(), Map.of(), null, List.of("stellar_crates:other"));
        // The catalyst pool replaces plain's main pool, so all three draws come from other's
        // single entry, rare.
        assertEquals(List.of(id("rare"), id("rare"), id("rare")), ids(ENGINE.roll(catalog, crate("plain"), 3, 0, catalyst, 5L)));
    }

    @Test
    void quantityMustStayWithinOneAndMaxBulk() {
        assertThrows(IllegalArgumentException.class, () -> ENGINE.roll(catalog, crate("plain"), 0, 0, NONE, 1L));
        // Quantity must lie from 1 to the catalog's maxBulk inclusive; 0 and maxBulk + 1 are both
        // refused.
        assertThrows(IllegalArgumentException.class, () -> ENGINE.roll(catalog, crate("plain"), catalog.engine().maxBulk() + 1, 0, NONE, 1L));
    }

    private static CrateDefinition crate(String name) {
        return catalog.crates().get(id(name));
    }

    private static String id(String name) {
        // Catalog ids are the file names under the stellar_crates namespace.
        return "stellar_crates:" + name;
    }

    private static List<String> ids(RollResult result) {
        return result.rewards().stream().map(reward -> reward.reward().id()).toList();
    }

    private static void write(String relative, String yaml) throws IOException {
        Files.createDirectories(root.resolve(relative).getParent());
        Files.writeString(root.resolve(relative), yaml);
    }
}
