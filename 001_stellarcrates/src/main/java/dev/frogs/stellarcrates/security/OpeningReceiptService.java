/*
 * Issues and checks opening receipts, with both paths sharing two steps: canonicalHash turns the
 * opening into one SHA-256 hex string, and sign HMACs that string with a voucher secret through
 * VoucherService. issue signs with the first usable secret, while verify recomputes the hash from
 * the current record and accepts a receipt only when its id, algorithm label, hash and signature
 * all match.
 */
package dev.frogs.stellarcrates.security;

import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/**
 * Verifiable opening receipts: SHA-256 over the fields of an opening that stay fixed once it is
 * rolled, signed with HMAC-SHA256 under the voucher secret. state, updatedAt and failure are left
 * out because they change after the receipt is issued.
 */
public final class OpeningReceiptService {
    /**
     * Stored in each receipt and compared by verify; the MAC itself is computed by
     * VoucherService.hmac with HmacSHA256.
     */
    private static final String ALGORITHM = "HMAC-SHA256";

    private OpeningReceiptService() {
    }

    public static CrateModels.OpeningReceipt issue(CrateModels.SecurityConfig security, String scope,
                                                   CrateModels.OpeningRecord opening) {
        // Secrets shorter than 32 characters are already filtered out, so a config with only short
        // secrets throws here.
        List<String> secrets = VoucherService.secrets(security);
        if (secrets.isEmpty()) {
            throw new IllegalStateException("security.yml has no 32+ character voucher-secret");
        }
        String hash = canonicalHash(scope, opening);
        // The timestamp records issue time only; it is not part of the hash, so verify ignores it.
        return new CrateModels.OpeningReceipt(opening.id(), hash, sign(secrets.get(0), hash), ALGORITHM,
                System.currentTimeMillis());
    }

    /** Any configured secret is accepted, so secrets can be rotated. */
    public static boolean verify(CrateModels.SecurityConfig security, String scope,
                                 CrateModels.OpeningRecord opening, CrateModels.OpeningReceipt receipt) {
        String hash = canonicalHash(scope, opening);
        // Receipt fields that are null turn into empty bytes via bytes, so they fail the
        // comparison instead of throwing.
        return opening.id().equals(receipt.openingId())
                && ALGORITHM.equals(receipt.algorithm())
                && MessageDigest.isEqual(bytes(hash), bytes(receipt.canonicalHash()))
                && VoucherService.secrets(security).stream()
                .anyMatch(secret -> MessageDigest.isEqual(bytes(sign(secret, hash)), bytes(receipt.signature())));
    }

    private static String canonicalHash(String scope, CrateModels.OpeningRecord opening) {
        // Field order and the "\n" separator are part of every hash; changing either makes all
        // existing receipts fail verify.
        String canonical = String.join("\n", scope, String.valueOf(opening.id()), String.valueOf(opening.playerId()),
                opening.crateId(), opening.crateRevision(), opening.creditId(), Integer.toString(opening.quantity()),
                Long.toString(opening.cost()), Long.toString(opening.seed()), Long.toString(opening.createdAt()),
                opening.resultJson());
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes(canonical)));
        } catch (GeneralSecurityException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    private static String sign(String secret, String hash) {
        return HexFormat.of().formatHex(VoucherService.hmac(secret, hash));
    }

    private static byte[] bytes(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }
}
