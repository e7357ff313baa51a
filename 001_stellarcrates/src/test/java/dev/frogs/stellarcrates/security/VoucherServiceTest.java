/*
 * Issues and verifies "~"-separated vouchers through VoucherService under different secret lists,
 * players and expiry times. The security() and signed() helpers, the two secrets and the player
 * ids are also used by OpeningReceiptServiceTest. signed() builds a token by hand: UUID, credit,
 * amount 1, audience "*" and expiry, followed by the base64url HMAC of that text. This allows
 * expired tokens, and tokens under a weak secret, that issue() would not create.
 */
package dev.frogs.stellarcrates.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.frogs.stellarcrates.model.CrateModels;

import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Signed vouchers: who may redeem them, until when, and under which secrets. */
class VoucherServiceTest {
    /**
     * Both secrets are 38 characters, above the 32-character minimum these tests show.
     */
    static final String OLD = "old-secret-0123456789-abcdefghijklmnop";
    static final String NEW = "new-secret-0123456789-abcdefghijklmnop";
    static final UUID ALICE = UUID.randomUUID();
    static final UUID BOB = UUID.randomUUID();

    static CrateModels.SecurityConfig security(String secret) {
        // The 3600 here is the longest validity issue accepts; issue also accepts 60 seconds but
        // refuses 59.
        return new CrateModels.SecurityConfig(secret, 3600, Set.of(), Set.of(), true, true);
    }

    static String refused(String secret, String token, UUID redeemer) {
        return assertThrows(IllegalArgumentException.class,
                () -> VoucherService.verify(security(secret), token, redeemer)).getMessage();
    }

    static String signed(String secret, long expiresAt) {
        String body = String.join("~", UUID.randomUUID().toString(), "stellar_crates:gem", "1", "*", Long.toString(expiresAt));
        // Unpadded base64url keeps the signature free of "=" characters.
        return body + "~" + Base64.getUrlEncoder().withoutPadding().encodeToString(VoucherService.hmac(secret, body));
    }

    @Test
    void voucherRedeemsOnlyForItsPlayerAndUntilItExpires() {
        String token = VoucherService.issue(security(OLD), "stellar_crates:gem", 4, ALICE, 60);
        // Spaces around the token are ignored.
        VoucherService.Voucher voucher = VoucherService.verify(security(OLD), "  " + token + " ", ALICE);
        assertEquals("stellar_crates:gem", voucher.creditId());
        assertEquals(4L, voucher.amount());
        // The voucher id is the token's first 36 characters, the length of a UUID string.
        assertEquals(token.substring(0, 36), voucher.id());
        // Surrounding whitespace does not change payloadHash either.
        assertEquals(VoucherService.payloadHash(token), VoucherService.payloadHash(" " + token + "\n"));
        assertEquals("That voucher was issued to another player.", refused(OLD, token, BOB));

        // A null audience gives an open voucher that any player may redeem.
        String open = VoucherService.issue(security(OLD), "stellar_crates:gem", 1, null, 60);
        assertNull(VoucherService.verify(security(OLD), open, BOB).audience());

        // Expired one second ago, so it is refused whoever redeems it.
        assertEquals("That voucher has expired.", refused(OLD, signed(OLD, System.currentTimeMillis() - 1000), BOB));
    }

    @Test
    void tamperedOrMalformedTokensAreRefused() {
        String token = VoucherService.issue(security(OLD), "stellar_crates:gem", 4, ALICE, 60);
        String invalid = "That voucher's signature is not valid.";
        // Raising the amount, or swapping the audience for "*", breaks the signature.
        assertEquals(invalid, refused(OLD, token.replace("~4~", "~400~"), ALICE));
        assertEquals(invalid, refused(OLD, token.replace(ALICE.toString(), "*"), BOB));
        // A seventh field makes the token malformed, and so does null.
        assertEquals("That is not a valid voucher.", refused(OLD, token + "~extra", ALICE));
        assertEquals("That is not a valid voucher.", refused(OLD, null, ALICE));
    }

    @Test
    void rotatedSecretsKeepOldVouchersValidAndShortSecretsCountAsNone() {
        String token = VoucherService.issue(security(OLD), "stellar_crates:gem", 2, ALICE, 60);
        // The secret list is split on ";" with spaces trimmed, and the old voucher still verifies
        // under its second entry.
        assertEquals(2L, VoucherService.verify(security(NEW + "; " + OLD), token, ALICE).amount());
        assertEquals("That voucher's signature is not valid.", refused(NEW, token, ALICE));
        // A new voucher is signed with the first secret, so it outlives the old one's removal.
        String fresh = VoucherService.issue(security(NEW + ";" + OLD), "stellar_crates:gem", 2, ALICE, 60);
        assertEquals(2L, VoucherService.verify(security(NEW), fresh, ALICE).amount());
        // A secret under 32 characters is ignored, so a token signed with it is refused.
        assertEquals("That voucher's signature is not valid.", refused("weak-secret;" + OLD, signed("weak-secret", Long.MAX_VALUE), BOB));
        // With only a short secret there is nothing to sign with, and issue throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> VoucherService.issue(security("too-short"), "stellar_crates:gem", 1, null, 60));
    }

    @Test
    void issueRefusesEmptyAmountsAndValidityOutsideTheConfiguredWindow() {
        assertThrows(IllegalArgumentException.class, () -> VoucherService.issue(security(OLD), "stellar_crates:gem", 0, null, 60));
        assertThrows(IllegalArgumentException.class, () -> VoucherService.issue(security(OLD), "stellar_crates:gem", 1, null, 59));
        assertThrows(IllegalArgumentException.class, () -> VoucherService.issue(security(OLD), "stellar_crates:gem", 1, null, 3601));
        // A token issued at the maximum validity has six fields.
        assertEquals(6, VoucherService.issue(security(OLD), "stellar_crates:gem", 1, null, 3600).split("~").length);
    }
}
