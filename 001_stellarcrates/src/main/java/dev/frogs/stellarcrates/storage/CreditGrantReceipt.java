/*
 * Holds one credit grant event with the balance that followed it, and classifies ledger operations
 * as income.
 */
package dev.frogs.stellarcrates.storage;

import java.util.Set;
import java.util.UUID;

public record CreditGrantReceipt(
        String eventId,
        String scope,
        UUID playerId,
        String creditId,
        long amount,
        long balanceAfter,
        String source
) {
    private static final Set<String> INCOME = Set.of(
            "GRANT",
            "SET",
            "TRANSFER_IN",
            "VOUCHER",
            "MARKET_ESCROW_IN",
            "REWARD",
            "FORTUNE"
    );

    /**
     * Needs a listed operation, a positive available change and no reserved change: GRANT with +50
     * and 0 qualifies; GRANT with +50 and -50 reserved does not.
     */
    public static boolean isIncome(String operation, long availableDelta, long reservedDelta) {
        return availableDelta > 0L && reservedDelta == 0L && INCOME.contains(operation);
    }
}
