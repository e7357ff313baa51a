/*
 * Issues opening receipts with OpeningReceiptService and verifies them after changing one input at
 * a time. The inputs changed are the record's fields, the scope string, the receipt's algorithm or
 * signature, and the configured secrets. Keys and the security config factory come from
 * VoucherServiceTest, so both tests sign with the same secret strings.
 */
package dev.frogs.stellarcrates.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.model.CrateModels.OpeningReceipt;
import dev.frogs.stellarcrates.model.CrateModels.OpeningRecord;
import dev.frogs.stellarcrates.model.CrateModels.OpeningState;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Opening receipts: a receipt holds while the signed fields of its opening are untouched. */
class OpeningReceiptServiceTest {
    /**
     * Security settings holding only the old secret, used to issue and verify by default.
     */
    static final CrateModels.SecurityConfig OLD = VoucherServiceTest.security(VoucherServiceTest.OLD);

    /**
     * Fixes player, crate, revision and credit so each test varies only id, seed, result, state
     * and updated time.
     */
    static OpeningRecord opening(UUID id, long seed, String result, OpeningState state, long updatedAt) {
        return new OpeningRecord(id, VoucherServiceTest.ALICE, "stellar_crates:starter", "rev1", "stellar_crates:key",
                1, 1L, state, seed, result, 1000L, updatedAt, "");
    }

    @Test
    void receiptFailsWhenASignedFieldScopeOrReceiptChanges() {
        UUID id = UUID.randomUUID();
        OpeningRecord rolled = opening(id, 7L, "{\"gem\":1}", OpeningState.ROLLED, 1000L);
        OpeningReceipt receipt = OpeningReceiptService.issue(OLD, "default", rolled);
        assertTrue(OpeningReceiptService.verify(OLD, "default", rolled, receipt));
        // state, updatedAt and failure move on after signing and are not signed.
        OpeningRecord completed = new OpeningRecord(id, rolled.playerId(), rolled.crateId(), rolled.crateRevision(),
                rolled.creditId(), 1, 1L, OpeningState.COMPLETED, 7L, rolled.resultJson(), 1000L, 9000L, "late");
        // The later state, updated time and failure text differ from the rolled record, yet the
        // receipt still verifies.
        assertTrue(OpeningReceiptService.verify(OLD, "default", completed, receipt));

        // A changed seed, scope or opening id each breaks the receipt.
        assertFalse(OpeningReceiptService.verify(OLD, "default", opening(id, 8L, rolled.resultJson(), OpeningState.ROLLED, 1000L), receipt));
        assertFalse(OpeningReceiptService.verify(OLD, "other", rolled, receipt));
        assertFalse(OpeningReceiptService.verify(OLD, "default", opening(UUID.randomUUID(), 7L, rolled.resultJson(),
                OpeningState.ROLLED, 1000L), receipt));
        // Only the algorithm name changes to "SHA-256", and the receipt fails.
        assertFalse(OpeningReceiptService.verify(OLD, "default", rolled, new OpeningReceipt(id, receipt.canonicalHash(),
                receipt.signature(), "SHA-256", receipt.createdAt())));
        // Swaps every occurrence of the first signature character for 'a', or for 'b' when it
        // already is 'a', so the signature always differs.
        assertFalse(OpeningReceiptService.verify(OLD, "default", rolled, new OpeningReceipt(id, receipt.canonicalHash(),
                receipt.signature().replace(receipt.signature().charAt(0), receipt.signature().charAt(0) == 'a' ? 'b' : 'a'),
                receipt.algorithm(), receipt.createdAt())));
    }

    @Test
    void receiptsSurviveSecretRotationButNotTheSecretsRemoval() {
        OpeningRecord rolled = opening(UUID.randomUUID(), 7L, "{}", OpeningState.DELIVERING, 1000L);
        OpeningReceipt receipt = OpeningReceiptService.issue(OLD, "default", rolled);
        String rotated = VoucherServiceTest.NEW + ";" + VoucherServiceTest.OLD;
        // Verification accepts a receipt signed with any secret in the "NEW;OLD" list, not only
        // the first.
        assertTrue(OpeningReceiptService.verify(VoucherServiceTest.security(rotated), "default", rolled, receipt));
        assertFalse(OpeningReceiptService.verify(VoucherServiceTest.security(VoucherServiceTest.NEW), "default", rolled, receipt));
        // Once the signing secret is gone, or no secret is set, the receipt fails, and issuing
        // with a short secret throws instead of signing.
        assertFalse(OpeningReceiptService.verify(VoucherServiceTest.security(""), "default", rolled, receipt));
        assertThrows(IllegalStateException.class, () -> OpeningReceiptService.issue(VoucherServiceTest.security("short"), "default", rolled));
    }
}
