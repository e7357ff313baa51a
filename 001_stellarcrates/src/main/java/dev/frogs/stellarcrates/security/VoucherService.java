package dev.frogs.stellarcrates.security;

import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed credit vouchers. A token reads "id~credit~amount~audience~expiresAt~signature": the id is
 * a UUID (what "/crates admin voucher invalidate" takes), audience is a player UUID or "*", expiry
 * is epoch milliseconds, and the signature is base64url HMAC-SHA256 over everything before it.
 * Single use is enforced by storage, not here.
 */
public final class VoucherService {
    private static final String ANYONE = "*";

    private VoucherService() {
    }

    public record Voucher(String id, String creditId, long amount, UUID audience, long expiresAt) {
    }

    /** Signs with the first configured secret. Throws when no secret of 32+ characters exists. */
    public static String issue(CrateModels.SecurityConfig security, String creditId, long amount,
                               UUID audience, long validSeconds) {
        if (amount <= 0L) {
            throw new IllegalArgumentException("Voucher amount must be positive");
        }
        if (validSeconds < 60L || validSeconds > security.maxVoucherValiditySeconds()) {
            throw new IllegalArgumentException("Voucher validity must be 60–"
                    + security.maxVoucherValiditySeconds() + " seconds (security.yml max-voucher-validity-seconds)");
        }
        List<String> secrets = secrets(security);
        if (secrets.isEmpty()) {
            throw new IllegalStateException("security.yml has no 32+ character voucher-secret");
        }
        String body = String.join("~", UUID.randomUUID().toString(), creditId, Long.toString(amount),
                audience == null ? ANYONE : audience.toString(),
                Long.toString(System.currentTimeMillis() + validSeconds * 1000L));
        return body + "~" + Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(secrets.get(0), body));
    }

    /** Every rejection is an IllegalArgumentException whose message is shown to the player. */
    public static Voucher verify(CrateModels.SecurityConfig security, String token, UUID redeemer) {
        String clean = token == null ? "" : token.trim();
        String[] parts = clean.split("~", -1);
        if (parts.length != 6) {
            throw new IllegalArgumentException("That is not a valid voucher.");
        }
        String body = clean.substring(0, clean.lastIndexOf('~'));
        byte[] signature = parts[5].getBytes(StandardCharsets.US_ASCII);
        // Any configured secret is accepted, so secrets can be rotated.
        if (secrets(security).stream().noneMatch(secret -> MessageDigest.isEqual(signature,
                Base64.getUrlEncoder().withoutPadding().encode(hmac(secret, body))))) {
            throw new IllegalArgumentException("That voucher's signature is not valid.");
        }
        // NumberFormatException and UUID.fromString failures are IllegalArgumentExceptions too.
        long amount = Long.parseLong(parts[2]);
        long expiresAt = Long.parseLong(parts[4]);
        UUID audience = ANYONE.equals(parts[3]) ? null : UUID.fromString(parts[3]);
        if (expiresAt < System.currentTimeMillis()) {
            throw new IllegalArgumentException("That voucher has expired.");
        }
        if (audience != null && !audience.equals(redeemer)) {
            throw new IllegalArgumentException("That voucher was issued to another player.");
        }
        return new Voucher(parts[0], parts[1], amount, audience, expiresAt);
    }

    /** SHA-256 hex of the trimmed token, 64 characters. */
    public static String payloadHash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((token == null ? "" : token.trim()).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** voucher-secret holds one or more secrets separated by ';'; those under 32 characters are ignored. */
    static List<String> secrets(CrateModels.SecurityConfig security) {
        return Arrays.stream(security.voucherSecret().split(";")).map(String::trim)
                .filter(secret -> secret.length() >= 32).toList();
    }

    static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
