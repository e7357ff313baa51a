/*
 * Drives the reward-draft rules in storage on SQLite in a JUnit temp folder: a paid opening is
 * reserved, a draft of candidate roll plans is stored, rerolls replace the candidates for a credit
 * price up to a limit, and a commit picks one stored candidate by index and its exact JSON. Each
 * rerollDraft call carries the reroll count the caller saw, the limit, the credit and the price;
 * the tests vary these to show a replay, a refusal for lack of credits and the cap. Every test
 * uses fresh random players and openings.
 */
package dev.frogs.stellarcrates.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.model.CrateModels.DraftRecord;
import dev.frogs.stellarcrates.model.CrateModels.OpeningState;
import dev.frogs.stellarcrates.model.CrateModels.RewardType;
import dev.frogs.stellarcrates.model.CrateModels.RollPlan;
import dev.frogs.stellarcrates.model.CrateModels.RolledReward;
import dev.frogs.stellarcrates.model.CrateModels.StorageConfig;
import dev.frogs.stellarcrates.reward.RewardEngine;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What storage enforces for a reward draft: paid, limited rerolls and one commit of a stored candidate. */
class RewardDraftRulesTest {
    private static final String SCOPE = "default";
    private static final String CREDIT = "stellar_crates:draft_credit";
    @TempDir
    static Path root;
    private static JdbcCrateRepository storage;

    @BeforeAll
    static void open() throws Exception {
        storage = JdbcCrateRepository.create(root, new StorageConfig("sqlite", "", "", "", 1, 64, 1, 2000, true, false));
        storage.initialize();
    }

    @AfterAll
    static void close() {
        storage.close();
    }

    @Test
    void rerollsArePaidOnceEachAndStopAtTheLimit() throws Exception {
        UUID player = UUID.randomUUID();
        // 2 credits granted, 1 taken by the reservation, leaving 1.
        UUID opening = draft(player, 2, "iron", "gold");
        assertEquals(1L, available(player));
        // Seen count 0, limit 3, price 1: the reroll is paid, leaving 0, and the count becomes 1.
        DraftRecord rerolled = storage.rerollDraft(SCOPE, opening, player, plans(opening, player, "diamond", "iron"), Map.of(),
                0, 3, CREDIT, 1L, 0L, "test");
        assertEquals(1, rerolled.rerollsUsed());
        assertEquals(0L, available(player));
        // The same request again (the same count seen) is a replay: no second payment.
        storage.rerollDraft(SCOPE, opening, player, plans(opening, player, "gold", "gold"), Map.of(), 0, 3, CREDIT, 1L, 0L, "test");
        assertEquals(0L, available(player));
        // Seen count 1 now matches, so this is a new reroll; with 0 credits it fails and the
        // diamond candidates and count 1 stay.
        assertThrows(JdbcCrateRepository.InsufficientCreditsException.class, () -> storage.rerollDraft(SCOPE, opening, player,
                plans(opening, player, "gold", "gold"), Map.of(), 1, 3, CREDIT, 1L, 0L, "test"));
        DraftRecord kept = storage.draft(SCOPE, opening).orElseThrow();
        assertEquals(1, kept.rerollsUsed());
        assertEquals("stellar_crates:diamond", kept.candidates().getFirst().rewards().getFirst().rewardId());
        // Limit 1 with one reroll already used is refused by message, even at price 0.
        assertEquals("No reward-draft rerolls remain", assertThrows(SQLException.class, () -> storage.rerollDraft(SCOPE, opening,
                player, plans(opening, player, "gold", "gold"), Map.of(), 1, 1, CREDIT, 0L, 0L, "test")).getMessage());
        // A player other than the draft's owner can't reroll it.
        assertThrows(SQLException.class, () -> storage.rerollDraft(SCOPE, opening, UUID.randomUUID(),
                plans(opening, player, "gold", "gold"), Map.of(), 1, 3, CREDIT, 0L, 0L, "test"));
    }

    @Test
    void onlyAStoredCandidateCanBeCommittedAndOnlyOnce() throws Exception {
        UUID player = UUID.randomUUID();
        UUID opening = UUID.randomUUID();
        storage.adjustBalance(SCOPE, player, CREDIT, 1L, "GRANT", "test", "grant", "grant:" + player);
        storage.reserveOpening(SCOPE, opening, player, "stellar_crates:draft", "r1", List.of(CREDIT), 1, 1L, "key:" + opening, "test", "draft");
        // A one-candidate draft is refused, while the three-candidate draft below is accepted for
        // the same opening.
        assertThrows(SQLException.class, () -> storage.createDraft(SCOPE, opening, player, "stellar_crates:draft",
                plans(opening, player, "iron"), Map.of(), Long.MAX_VALUE));
        List<RollPlan> candidates = plans(opening, player, "iron", "gold", "diamond");
        storage.createDraft(SCOPE, opening, player, "stellar_crates:draft", candidates, Map.of(), Long.MAX_VALUE);
        // A plan built the same way but absent from the stored candidates is rejected by message.
        String forged = RewardEngine.GSON.toJson(plans(opening, player, "netherite").getFirst());
        assertEquals("Draft result does not match the server-generated candidate", assertThrows(SQLException.class,
                () -> commit(opening, player, 1, forged)).getMessage());
        String gold = RewardEngine.GSON.toJson(candidates.get(1));
        // Committing index 1 with gold's exact JSON moves the opening to ROLLED and clears the
        // pending draft.
        commit(opening, player, 1, gold);
        assertEquals(OpeningState.ROLLED, storage.opening(SCOPE, opening).orElseThrow().state());
        assertTrue(storage.pendingDraft(SCOPE, player).isEmpty());
        // The same index and JSON again pass as a replay; another index is refused, as is a reroll
        // after the commit.
        commit(opening, player, 1, gold);
        assertEquals("Reward draft was already selected", assertThrows(SQLException.class,
                () -> commit(opening, player, 2, RewardEngine.GSON.toJson(candidates.get(2)))).getMessage());
        assertThrows(SQLException.class, () -> storage.rerollDraft(SCOPE, opening, player, plans(opening, player, "iron", "gold"),
                Map.of(), 0, 3, CREDIT, 0L, 0L, "test"));
    }

    /** A reserved draft opening paid from a fresh account of (cost + balance) credits. */
    private static UUID draft(UUID player, long credits, String... rewards) throws Exception {
        UUID opening = UUID.randomUUID();
        storage.adjustBalance(SCOPE, player, CREDIT, credits, "GRANT", "test", "grant", "grant:" + player);
        // Costs 1 credit of the grant, so the player keeps credits − 1.
        storage.reserveOpening(SCOPE, opening, player, "stellar_crates:draft", "r1", List.of(CREDIT), 1, 1L, "key:" + opening, "test", "draft");
        storage.createDraft(SCOPE, opening, player, "stellar_crates:draft", plans(opening, player, rewards), Map.of(), Long.MAX_VALUE);
        return opening;
    }

    private static void commit(UUID opening, UUID player, int index, String json) throws Exception {
        // Every commit shares the remaining arguments, so calls differ only in index and candidate
        // JSON.
        storage.commitDraftChoice(SCOPE, opening, player, index, 1L, json, "Gold", "common", Map.of(), Map.of());
    }

    private static List<RollPlan> plans(UUID opening, UUID player, String... rewards) {
        // Each name gives a one-reward plan with id "stellar_crates:" + name, e.g. "gold" gives
        // stellar_crates:gold; the name's hashCode fills a plan field, so equal names build equal
        // plans.
        return java.util.Arrays.stream(rewards).map(reward -> new RollPlan(opening, player, "stellar_crates:draft", "r1", reward.hashCode(), "",
                List.of(new RolledReward(opening + ":0", "stellar_crates:" + reward, reward, "", "common", RewardType.ITEM, "{}", 0, false, "", "", 0)),
                "", 0, 1)).toList();
    }

    private static long available(UUID player) throws Exception {
        // Assumes a CREDIT entry exists; every caller grants credits first.
        return storage.loadView(SCOPE, player, 5, 10).balances().get(CREDIT).available();
    }
}
