/*
 * Immutable escrow record for credits locked behind a market listing. It holds the states a
 * listing can be in and a check for finished ones.
 */
package dev.frogs.stellarcrates.api;

import java.util.UUID;

public record MarketEscrow(String marketplace, String listingId, UUID sellerId, String sellerName, String creditId,
        long amount, State state, UUID buyerId, String purchaseId, long createdAt, long expiresAt, long updatedAt,
        String payoutId) {
    public enum State {
        ACTIVE,
        PURCHASE_PENDING,
        PAYMENT_RECORDED,
        SOLD,
        CANCELLED,
        PAYOUT_CLAIMED
    }

    /**
     * Only SOLD, CANCELLED and PAYOUT_CLAIMED count as terminal.
     */
    public boolean terminal() {
        return state == State.SOLD || state == State.CANCELLED || state == State.PAYOUT_CLAIMED;
    }
}
