/*
 * Converts between stored account ids of the form namespace:path and admin command targets of the
 * form stored_account/namespace/path, and limits what admins may do to such accounts. storedId
 * returns null for any other target so a caller can route it elsewhere; validateMutation permits
 * only take, or set to zero, on an account the player already holds.
 */
package dev.frogs.stellarcrates.service;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.DefinitionIds;

import java.util.Map;
import java.util.regex.Pattern;

public final class LegacyCreditAccounts {
    private static final String PREFIX = "stellar_crates:stored_account/";
    /**
     * Lowercase namespace, one colon, then a path that may contain slashes, dots and dashes.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private LegacyCreditAccounts() {
    }

    public static String commandTarget(String stableId) {
        if (stableId == null || !ID.matcher(stableId).matches()) {
            throw new IllegalArgumentException("Invalid stored credit account.");
        }
        // Only the first colon becomes a slash: stellar_crates:old/gem gives
        // stored_account/stellar_crates/old/gem.
        return "stored_account/" + stableId.replaceFirst(":", "/");
    }

    public static String storedId(String target) {
        String normalized = DefinitionIds.normalize(target);
        if (!normalized.startsWith(PREFIX)) {
            return null;
        }
        String encoded = normalized.substring(PREFIX.length());
        // The first slash splits namespace from account, so stellar_crates/old/gem decodes to
        // stellar_crates:old/gem; a missing, leading or trailing-only slash is rejected below.
        int separator = encoded.indexOf('/');
        if (separator <= 0 || separator == encoded.length() - 1) {
            throw new IllegalArgumentException("Use stored_account/<namespace>/<account> from autocomplete.");
        }
        String stableId = encoded.substring(0, separator) + ':' + encoded.substring(separator + 1);
        // The decoded pair is checked against the same pattern commandTarget uses.
        if (!ID.matcher(stableId).matches()) {
            throw new IllegalArgumentException("Invalid stored credit account.");
        }
        return stableId;
    }

    public static void validateMutation(
            String operation,
            String account,
            long amount,
            Map<String, CrateModels.Balance> balances
    ) {
        // Checks run as operation, account presence, sign, then the set-to-zero rule; the first
        // failure throws.
        if (!"take".equals(operation) && !"set".equals(operation)) {
            throw new IllegalArgumentException("Stored account recovery targets support take/set only, not grants.");
        }
        CrateModels.Balance balance = balances.get(account);
        if (balance == null) {
            throw new IllegalArgumentException("That player has no stored account " + account + ".");
        }
        if (amount < 0L) {
            throw new IllegalArgumentException("Credit amount must not be negative.");
        }
        if ("set".equals(operation) && amount != 0L) {
            throw new IllegalArgumentException("Stored account recovery supports set 0 or take <amount>. Use a configured currency to grant credits.");
        }
    }
}
