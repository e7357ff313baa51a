/*
 * Checks on a fresh SQLite store that a transfer moves credits from one player to another exactly
 * once per idempotency key, refuses a self-transfer and zero or negative amounts, and leaves the
 * ledger reconciling. The database lives in a new temp folder, is initialized before any call and
 * is closed in finally.
 */
package dev.frogs.stellarcrates.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Player-to-player transfers on SQLite: both sides move together, once per key, never to oneself. */
class CreditTransferTest {
    /**
     * Scope passed to every repository call.
     */
    static final String S = "default";
    static final String KEY = "stellar_crates:key";

    /**
     * Reads a player's available key credits from the view; a player with no balance entry reads
     * as 0 instead of failing on null.
     */
    static long available(JdbcCrateRepository db, UUID player) throws Exception {
        CrateModels.Balance balance = db.loadView(S, player, 0, 0).balances().get(KEY);
        return balance == null ? 0L : balance.available();
    }

    @Test
    void transferMovesBothSidesOncePerKeyAndRefusesSelfOrEmptyAmounts() throws Exception {
        JdbcCrateRepository db = JdbcCrateRepository.create(Files.createTempDirectory("stellar-transfer"),
                new CrateModels.StorageConfig("sqlite", "", "", "", 1, 64, 1, 5000, true, true));
        db.initialize();
        try {
            UUID from = UUID.randomUUID();
            UUID to = UUID.randomUUID();
            db.adjustBalance(S, from, KEY, 5, "GRANT", "test", "setup", "grant-1");
            // Five are granted, then two moved under "transfer-1"; the call is expected to return
            // 2.
            assertEquals(2L, db.transferBalance(S, from, to, KEY, 2, "test", "gift", "transfer-1"));
            // A replay of the same key (a retried API call) moves nothing more.
            assertEquals(2L, db.transferBalance(S, from, to, KEY, 2, "test", "gift", "transfer-1"));
            // 3 = 5 granted − 2 moved once, so the replay above charged nothing more.
            assertEquals(3L, available(db, from));
            assertEquals(2L, available(db, to));
            // Self, zero and negative requests each use a fresh key, so the refusal can't be a key
            // replay.
            assertThrows(IllegalArgumentException.class, () -> db.transferBalance(S, from, from, KEY, 1, "test", "self", "transfer-2"));
            assertThrows(IllegalArgumentException.class, () -> db.transferBalance(S, from, to, KEY, 0, "test", "none", "transfer-3"));
            assertThrows(IllegalArgumentException.class, () -> db.transferBalance(S, from, to, KEY, -3, "test", "steal", "transfer-4"));
            // Balances are unchanged after the three refused calls.
            assertEquals(3L, available(db, from));
            assertEquals(2L, available(db, to));
            // A read-only reconcile finds the accounts still matching the ledger.
            assertEquals(0, db.reconcileBalances(S, false, "test").get("mismatches"));
        } finally {
            db.close();
        }
    }
}
