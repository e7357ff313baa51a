/*
 * Declares the storage contract for crate openings, drafts, receipts, claims, credit balances,
 * market escrow, pity, stock, vouchers, audit and maintenance. Most methods take a scope string
 * first; initialize, storageCheck, backup and diagnostics take none. The only behavior defined
 * here sits in default methods: a single-credit reserveOpening overload that forwards to the list
 * form, and two upgrade-progress methods that report empty progress unless an implementation
 * overrides them.
 */
package dev.frogs.stellarcrates.storage;

import dev.frogs.stellarcrates.api.MarketEscrow;
import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Extending AutoCloseable lets callers hold a repository in try-with-resources; close may throw
 * Exception.
 */
public interface CrateRepository extends AutoCloseable {
    void initialize() throws Exception;
    /**
     * The primary reservation takes an ordered list of credit ids and one total cost rather than a
     * single account.
     */
    CrateModels.OpeningRecord reserveOpening(String scope, UUID openingId, UUID playerId, String crateId,
                                             String crateRevision, List<String> creditIds, int quantity, long cost,
                                             String idempotencyKey, String actor, String reason) throws Exception;
    /**
     * Server-wide reservation names one sponsor and many recipients but takes a single creditId.
     */
    CrateModels.ServerAllReservation reserveServerAllOpenings(String scope, UUID groupId, UUID sponsorId,
                                                              List<UUID> recipients, String crateId,
                                                              String crateRevision, String creditId,
                                                              String idempotencyKey, String actor,
                                                              String reason) throws Exception;

    /**
     * Wraps creditId with List.of, which throws NullPointerException on null, so a null account
     * fails before reaching the list overload; revision and totalCost are passed on as
     * crateRevision and cost.
     */
    default CrateModels.OpeningRecord reserveOpening(String scope, UUID openingId, UUID playerId, String crateId,
                                                     String revision, String creditId, int quantity, long totalCost,
                                                     String idempotencyKey, String actor, String reason)
            throws Exception {
        return reserveOpening(scope, openingId, playerId, crateId, revision, List.of(creditId), quantity, totalCost,
                idempotencyKey, actor, reason);
    }
    void markRolled(String scope, UUID openingId, long seed, String resultJson, String resultSummary,
                    String rarity, Map<String, Integer> pity, Map<String, Long> initialStock,
                    Map<String, Long> consumeStock) throws Exception;
    /**
     * Battle rolls take two plans with separate pity maps but one shared pair of stock maps.
     */
    void markBattleRolled(String scope, CrateModels.RollPlan first, CrateModels.RollPlan second,
                          Map<String, Integer> firstPity, Map<String, Integer> secondPity,
                          Map<String, Long> initialStock, Map<String, Long> consumeStock) throws Exception;
    CrateModels.DraftRecord createDraft(String scope, UUID openingId, UUID playerId, String crateId,
                                        List<CrateModels.RollPlan> candidates, Map<String, Long> initialStock,
                                        long expiresAt) throws Exception;
    /**
     * Besides new candidates and expiry, a reroll carries expectedRerolls and maxRerolls along
     * with a payment credit and cost.
     */
    CrateModels.DraftRecord rerollDraft(String scope, UUID openingId, UUID playerId,
                                        List<CrateModels.RollPlan> candidates, Map<String, Long> initialStock,
                                        int expectedRerolls, int maxRerolls, String paymentCredit,
                                        long paymentCost, long newExpiresAt, String actor) throws Exception;
    /**
     * Drafts are looked up by opening id here and by player id in pendingDraft; both return
     * Optional rather than null.
     */
    Optional<CrateModels.DraftRecord> draft(String scope, UUID openingId) throws Exception;
    Optional<CrateModels.DraftRecord> pendingDraft(String scope, UUID playerId) throws Exception;
    void commitDraftChoice(String scope, UUID openingId, UUID playerId, int chosenIndex,
                           long seed, String resultJson,
                           String resultSummary, String rarity,
                           Map<String, Integer> pity, Map<String, Long> consumeStock) throws Exception;
    CrateModels.OpeningReceipt saveOpeningReceipt(String scope, CrateModels.OpeningReceipt receipt) throws Exception;
    Optional<CrateModels.OpeningReceipt> openingReceipt(String scope, UUID openingId) throws Exception;
    boolean beginReceipt(String scope, UUID openingId, String componentKey, CrateModels.RewardType rewardType,
                         String payloadJson) throws Exception;
    void finishReceipt(String scope, UUID openingId, String componentKey, CrateModels.ReceiptState state,
                       String destination, String providerReference, String error) throws Exception;
    boolean claimRewardAnnouncement(String scope, UUID openingId, String componentKey, UUID playerId,
                                    String rewardId) throws Exception;
    CrateModels.ClaimRecord createClaim(String scope, UUID playerId, UUID openingId, String componentKey,
                                        String title, CrateModels.RewardType type, String payloadJson, String error,
                                        long expiresAt) throws Exception;
    void completeOpening(String scope, UUID openingId, String ignoredCreditId, String actor) throws Exception;
    void cancelReservedOpening(String scope, UUID openingId, String ignoredCreditId, String actor,
                               String reason) throws Exception;

    /**
     * Balance mutations return a long and take an idempotencyKey; transferBalance names both
     * players for one credit id.
     */
    long adjustBalance(String scope, UUID playerId, String creditId, long delta, String entryType, String actor,
                       String reason, String idempotencyKey) throws Exception;
    long setBalance(String scope, UUID playerId, String creditId, long amount, String actor, String reason,
                    String idempotencyKey) throws Exception;
    long transferBalance(String scope, UUID fromPlayer, UUID toPlayer, String creditId, long amount, String actor,
                         String reason, String idempotencyKey) throws Exception;
    /**
     * Every escrow method addresses a listing by scope, marketplace and listingId and returns a
     * MarketEscrow; only the marketEscrow lookup wraps it in Optional.
     */
    MarketEscrow createMarketEscrow(String scope, String marketplace, String listingId, UUID sellerId,
                                    String sellerName, String creditId, long amount, long expiresAt,
                                    String actor) throws Exception;
    MarketEscrow beginMarketPurchase(String scope, String marketplace, String listingId, UUID buyerId,
                                     String purchaseId, String actor) throws Exception;
    MarketEscrow recordMarketPayment(String scope, String marketplace, String listingId, UUID buyerId,
                                     String purchaseId, String actor) throws Exception;
    MarketEscrow settleMarketPurchase(String scope, String marketplace, String listingId, UUID buyerId,
                                      String purchaseId, String actor) throws Exception;
    MarketEscrow releaseMarketPurchase(String scope, String marketplace, String listingId, UUID buyerId,
                                       String purchaseId, String actor, String reason) throws Exception;
    MarketEscrow cancelMarketEscrow(String scope, String marketplace, String listingId, UUID sellerId,
                                    String actor, String reason) throws Exception;
    Optional<MarketEscrow> marketEscrow(String scope, String marketplace, String listingId) throws Exception;
    MarketEscrow claimMarketPayout(String scope, String marketplace, String listingId, String payoutId,
                                   String actor) throws Exception;
    void setPity(String scope, UUID playerId, String pityGroup, int value, String actor, String reason) throws Exception;
    /**
     * The default ignores scope and playerId and returns empty progress for the given crate and
     * mode, so an implementation that does not override it reports a fresh start for every player.
     */
    default CrateModels.UpgradeProgress loadUpgradeProgress(
            String scope,
            String crateId,
            UUID playerId,
            CrateModels.UpgradeMode mode
    ) throws Exception {
        return CrateModels.UpgradeProgress.empty(crateId, mode);
    }
    /**
     * The default body stores nothing, discards amount, resultingLevel, nextLevelXp and the source
     * and audit fields, and returns the same empty progress as loadUpgradeProgress.
     */
    default CrateModels.UpgradeProgress addUpgradeXp(
            String scope,
            String crateId,
            UUID playerId,
            CrateModels.UpgradeMode mode,
            long amount,
            int resultingLevel,
            long nextLevelXp,
            String sourceId,
            String actor,
            String reason
    ) throws Exception {
        return CrateModels.UpgradeProgress.empty(crateId, mode);
    }
    long setStock(String scope, String rewardId, long value, String actor, String reason) throws Exception;
    CrateModels.PlayerView loadView(String scope, UUID playerId, int historyLimit, int claimLimit) throws Exception;
    Map<String, Long> loadStock(String scope, Map<String, Long> initialStock) throws Exception;
    Optional<CrateModels.OpeningRecord> opening(String scope, UUID openingId) throws Exception;
    List<CrateModels.OpeningRecord> recoverableOpenings(String scope, long olderThan, int limit) throws Exception;
    List<String> committedItemOrigins(String scope, UUID playerId, List<String> origins) throws Exception;
    Optional<CrateModels.ClaimRecord> claim(String scope, UUID playerId, UUID claimId) throws Exception;
    void updateClaim(String scope, UUID claimId, String state, int attempts, String error) throws Exception;
    boolean redeemVoucher(String scope, String voucherId, UUID playerId, String creditId, long amount,
                          String payloadHash, String actor) throws Exception;
    void invalidateVoucher(String scope, String voucherId, String actor, String reason) throws Exception;
    void reassignClaim(String scope, UUID claimId, UUID newOwner, String actor, String reason) throws Exception;
    /**
     * reconcileBalances and storageCheck, like diagnostics, return loosely typed maps keyed by
     * string.
     */
    Map<String, Object> reconcileBalances(String scope, boolean repair, String actor) throws Exception;
    Map<String, Object> storageCheck() throws Exception;
    String backup(Path configRoot) throws Exception;
    void audit(String scope, String actor, String action, String target, String reason, String before,
               String after, String correlationId) throws Exception;
    /**
     * The only method in the interface that declares no checked exception.
     */
    Map<String, Object> diagnostics();
}
