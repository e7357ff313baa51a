/*
 * Exercises the JDBC crate repository against one SQLite database, created once in a temp folder
 * and shared by every test: grants and revokes, opening reservations over two credit accounts,
 * rolls, completion and cancellation, claims, restart recovery, stock limits, ledger
 * reconciliation and vouchers. Tests stay independent because each uses its own random player
 * UUIDs and idempotency keys built from them. The helpers wrap long signatures: funded grants
 * credits, reserve books a starter opening paid from KEY then BONUS, roll marks it rolled, and
 * reconcile runs a check without repair.
 */
package dev.frogs.stellarcrates.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.model.CrateModels.OpeningState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Credits, openings, claims and recovery on SQLite in a temp folder; each test uses its own players. */
class JdbcCrateRepositoryTest {
    private static final String S = "default";
    private static final String KEY = "stellar_crates:key";
    private static final String BONUS = "stellar_crates:bonus";
    /**
     * Kept so the tamper test can open the database file directly.
     */
    private static Path root;
    private static JdbcCrateRepository db;

    @BeforeAll
    static void open() throws Exception {
        root = Files.createTempDirectory("stellar-storage");
        // One repository for the whole class; initialize runs before any test uses it.
        db = JdbcCrateRepository.create(root, new CrateModels.StorageConfig("sqlite", "", "", "", 1, 64, 1, 5000, true, true));
        db.initialize();
    }

    @AfterAll
    static void close() {
        db.close();
    }

    /**
     * Each grant gets a random key so it always applies; a zero amount skips the call.
     */
    private static UUID funded(long key, long bonus) throws Exception {
        UUID player = UUID.randomUUID();
        if (key > 0) db.adjustBalance(S, player, KEY, key, "GRANT", "test", "setup", UUID.randomUUID().toString());
        if (bonus > 0) db.adjustBalance(S, player, BONUS, bonus, "GRANT", "test", "setup", UUID.randomUUID().toString());
        return player;
    }

    private static CrateModels.Balance balance(UUID player, String credit) throws Exception {
        return db.loadView(S, player, 10, 10).balances().get(credit);
    }

    private static CrateModels.OpeningRecord reserve(UUID player, long cost, String key) throws Exception {
        // KEY is listed before BONUS, and the first test shows the charge follows that order.
        return db.reserveOpening(S, UUID.randomUUID(), player, "stellar_crates:starter", "rev", List.of(KEY, BONUS), 1, cost, key, "test", "open");
    }

    private static void roll(UUID opening) throws Exception {
        // Rolls with empty maps, so no stock or other tracked counts are touched.
        db.markRolled(S, opening, 7L, "{}", "Gem", "rare", Map.of(), Map.of(), Map.of());
    }

    private static Map<String, Object> reconcile() throws Exception {
        return db.reconcileBalances(S, false, "test");
    }

    @Test
    void reserveChargesAccountsInOrderOnceAndCompleteSpendsTheReservation() throws Exception {
        UUID player = funded(2, 5);
        // Cost 4 against 2 KEY and 5 BONUS: KEY gives its 2 first and BONUS the other 2, leaving
        // KEY 0 available / 2 reserved and BONUS 3 / 2.
        CrateModels.OpeningRecord first = reserve(player, 4, "k-" + player);
        // The same idempotency key returns the existing opening and charges nothing further.
        CrateModels.OpeningRecord again = reserve(player, 4, "k-" + player);
        assertEquals(first.id(), again.id());
        assertEquals(0L, balance(player, KEY).available());
        assertEquals(2L, balance(player, KEY).reserved());
        assertEquals(3L, balance(player, BONUS).available());
        assertEquals(2L, balance(player, BONUS).reserved());
        roll(first.id());
        // The second completion changes nothing; the reservation is spent, shown by BONUS
        // lifetimeSpent 2 and both reserved counts at 0.
        db.completeOpening(S, first.id(), KEY, "test");
        db.completeOpening(S, first.id(), KEY, "test");
        assertEquals(0L, balance(player, KEY).reserved());
        assertEquals(0L, balance(player, BONUS).reserved());
        assertEquals(2L, balance(player, BONUS).lifetimeSpent());
        assertEquals(OpeningState.COMPLETED, db.opening(S, first.id()).orElseThrow().state());
        assertEquals(0, reconcile().get("mismatches"));
    }

    @Test
    void oneOpeningPerPlayerUntilTheFirstEnds() throws Exception {
        UUID player = funded(3, 0);
        CrateModels.OpeningRecord first = reserve(player, 1, "a-" + player);
        // A second opening under a new key is refused while the first is open and charges nothing:
        // available stays 3 − 1 = 2.
        assertThrows(JdbcCrateRepository.ConcurrentOpeningException.class, () -> reserve(player, 1, "b-" + player));
        assertEquals(2L, balance(player, KEY).available());
        // Cancelling the first opening frees the player to reserve again.
        db.cancelReservedOpening(S, first.id(), KEY, "test", "stale");
        assertEquals(OpeningState.RESERVED, reserve(player, 1, "b-" + player).state());
    }

    @Test
    void insufficientCreditsChargeNothingAndHoldNoLease() throws Exception {
        UUID player = funded(1, 1);
        // Cost 3 exceeds the 1 + 1 held, so neither account is charged; the later cost-2 reserve
        // succeeding shows nothing was left holding the player.
        assertThrows(JdbcCrateRepository.InsufficientCreditsException.class, () -> reserve(player, 3, "x-" + player));
        assertEquals(1L, balance(player, KEY).available());
        assertEquals(1L, balance(player, BONUS).available());
        assertEquals(OpeningState.RESERVED, reserve(player, 2, "y-" + player).state());
    }

    @Test
    void cancelReturnsCreditsOnlyBeforeTheRoll() throws Exception {
        UUID player = funded(2, 0);
        CrateModels.OpeningRecord opening = reserve(player, 2, "c-" + player);
        // Cancel can repeat; the 2 credits return to available only once.
        db.cancelReservedOpening(S, opening.id(), KEY, "test", "released");
        db.cancelReservedOpening(S, opening.id(), KEY, "test", "released");
        assertEquals(2L, balance(player, KEY).available());
        assertEquals(0L, balance(player, KEY).reserved());
        CrateModels.OpeningRecord rolled = reserve(player, 2, "d-" + player);
        roll(rolled.id());
        // After a roll, cancel is refused; completing the already cancelled opening is refused
        // too, and the rolled opening's 2 stay reserved.
        assertThrows(Exception.class, () -> db.cancelReservedOpening(S, rolled.id(), KEY, "test", "late"));
        assertThrows(Exception.class, () -> db.completeOpening(S, opening.id(), KEY, "test"));
        assertEquals(2L, balance(player, KEY).reserved());
    }

    @Test
    void balancesNeverGoNegativeAndKeysApplyOnce() throws Exception {
        UUID player = funded(3, 0);
        // Revoking 4 from 3 would go negative and is refused with no change.
        assertThrows(JdbcCrateRepository.InsufficientCreditsException.class,
                () -> db.adjustBalance(S, player, KEY, -4, "REVOKE", "test", "take", "t-" + player));
        assertEquals(3L, balance(player, KEY).available());
        // 3 − 2 = 1; the replay with the same key returns 1 again and takes nothing more.
        assertEquals(1L, db.adjustBalance(S, player, KEY, -2, "REVOKE", "test", "take", "t-" + player));
        assertEquals(1L, db.adjustBalance(S, player, KEY, -2, "REVOKE", "test", "take", "t-" + player));
        // Setting −5 is expected to report 0, and a second set to 9 under the same key still
        // reports 0, so the key applies once.
        assertEquals(0L, db.setBalance(S, player, KEY, -5, "test", "set", "s-" + player));
        assertEquals(0L, db.setBalance(S, player, KEY, 9, "test", "set", "s-" + player));
        // With 0 available, a transfer of 1 fails for lack of credits.
        assertThrows(JdbcCrateRepository.InsufficientCreditsException.class,
                () -> db.transferBalance(S, player, UUID.randomUUID(), KEY, 1, "test", "gift", "g-" + player));
        assertEquals(0, reconcile().get("mismatches"));
    }

    @Test
    void claimsAreCreatedOnceReassignedAndLeaveTheMailboxWhenClaimed() throws Exception {
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        UUID opening = UUID.randomUUID();
        // Claim for component c0 of an opening; creating it again for the same opening and
        // component returns the same id despite a different reason.
        CrateModels.ClaimRecord claim = db.createClaim(S, owner, opening, "c0", "Gem", CrateModels.RewardType.ITEM, "{}", "Inventory is full", 0L);
        assertEquals(claim.id(), db.createClaim(S, owner, opening, "c0", "Gem", CrateModels.RewardType.ITEM, "{}", "again", 0L).id());
        assertEquals(List.of(claim.id()), db.loadView(S, owner, 5, 5).claims().stream().map(CrateModels.ClaimRecord::id).toList());
        // Reassigning moves the claim: it leaves the owner's mailbox and the owner's lookup finds
        // nothing.
        db.reassignClaim(S, claim.id(), other, "test", "wrong account");
        assertTrue(db.loadView(S, owner, 5, 5).claims().isEmpty());
        assertTrue(db.claim(S, owner, claim.id()).isEmpty());
        assertEquals(CrateModels.ClaimState.PENDING, db.claim(S, other, claim.id()).orElseThrow().state());
        // Once CLAIMED it no longer appears in the new holder's mailbox.
        db.updateClaim(S, claim.id(), CrateModels.ClaimState.CLAIMED.name(), 1, "");
        assertTrue(db.loadView(S, other, 5, 5).claims().isEmpty());
        // Reassigning an unknown claim id throws.
        assertThrows(IllegalArgumentException.class, () -> db.reassignClaim(S, UUID.randomUUID(), other, "test", "none"));
    }

    @Test
    void interruptedOpeningsAreRecoverableAndDeliverEachComponentOnce() throws Exception {
        UUID player = funded(2, 0);
        CrateModels.OpeningRecord reserved = reserve(player, 1, "r-" + player);
        // A just-reserved opening is not listed when the cutoff is its own updatedAt.
        assertTrue(db.recoverableOpenings(S, reserved.updatedAt(), 500).stream().noneMatch(o -> o.id().equals(reserved.id())));
        roll(reserved.id());
        // The first beginReceipt for c0 returns true; the repeat below returns false, so each
        // component is started once.
        assertTrue(db.beginReceipt(S, reserved.id(), "c0", CrateModels.RewardType.ITEM, "{}"));
        // The server stops here; after the restart the opening is still found, DELIVERING.
        CrateModels.OpeningRecord found = db.recoverableOpenings(S, System.currentTimeMillis() + 1, 500).stream()
                .filter(o -> o.id().equals(reserved.id())).findFirst().orElseThrow();
        assertEquals(OpeningState.DELIVERING, found.state());
        assertFalse(db.beginReceipt(S, reserved.id(), "c0", CrateModels.RewardType.ITEM, "{}"));
        // Completion takes it off the recoverable list and spends the credit: available is 2 − 1 =
        // 1.
        db.completeOpening(S, reserved.id(), KEY, "reconciler");
        assertTrue(db.recoverableOpenings(S, System.currentTimeMillis() + 1, 500).stream().noneMatch(o -> o.id().equals(reserved.id())));
        assertEquals(1L, balance(player, KEY).available());
    }

    @Test
    void exhaustedStockRollsBackTheWholeRoll() throws Exception {
        UUID player = funded(1, 0);
        CrateModels.OpeningRecord opening = reserve(player, 1, "st-" + player);
        // Only 1 gem is in stock, so the roll's stock maps can't be met and markRolled throws; the
        // state stays RESERVED, stock stays 1 and no pity entry is written.
        db.setStock(S, "stellar_crates:gem", 1, "test", "restock");
        assertThrows(JdbcCrateRepository.StockExhaustedException.class, () -> db.markRolled(S, opening.id(), 1L, "{}", "Gem", "rare",
                Map.of("stellar_crates:starter", 3), Map.of("stellar_crates:gem", 5L), Map.of("stellar_crates:gem", 2L)));
        assertEquals(OpeningState.RESERVED, db.opening(S, opening.id()).orElseThrow().state());
        assertEquals(Map.of("stellar_crates:gem", 1L), db.loadStock(S, Map.of("stellar_crates:gem", 5L)));
        assertTrue(db.loadView(S, player, 5, 5).pity().isEmpty());
    }

    @Test
    void ledgerReconcileFindsAndRepairsTamperedAccounts() throws Exception {
        UUID player = funded(4, 0);
        // Edits the account row directly, bypassing the ledger, so available reads 9 while the
        // ledger says 4.
        try (var sql = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("data/stellar_crates.db"));
                var update = sql.prepareStatement("UPDATE sc_credit_accounts SET available=9 WHERE player_uuid=?")) {
            update.setString(1, player.toString());
            update.executeUpdate();
        }
        Map<String, Object> report = reconcile();
        assertEquals(1, report.get("mismatches"));
        // Gap 5 = 9 − 4; the sample line names player, credit and both gaps.
        assertEquals(List.of(player + "/" + KEY + " availableGap=5 reservedGap=0"), report.get("samples"));
        // Repair fixes the one account, a rerun finds no mismatch, and available still reads 9.
        assertEquals(1, db.reconcileBalances(S, true, "test").get("repaired"));
        assertEquals(0, reconcile().get("mismatches"));
        assertEquals(9L, balance(player, KEY).available());
    }

    @Test
    void vouchersRedeemOnceAndRevokedOnesNever() throws Exception {
        UUID player = UUID.randomUUID();
        // The first redeem of v1 grants 3 and returns true; the second returns false and grants
        // nothing.
        assertTrue(db.redeemVoucher(S, "v1", player, KEY, 3, "hash", "test"));
        assertFalse(db.redeemVoucher(S, "v1", player, KEY, 3, "hash", "test"));
        // Invalidation can repeat; redeeming the invalidated v2 throws, so the balance is the
        // single 3.
        db.invalidateVoucher(S, "v2", "test", "leaked");
        db.invalidateVoucher(S, "v2", "test", "leaked");
        assertThrows(IllegalArgumentException.class, () -> db.redeemVoucher(S, "v2", player, KEY, 3, "hash", "test"));
        assertEquals(3L, balance(player, KEY).available());
    }
}
