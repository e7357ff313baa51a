package dev.frogs.stellarcrates.storage;

import dev.frogs.stellarcrates.api.MarketEscrow;
import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * This is the storage contract. Nearly every operation is keyed by scope, and only diagnostics()
 * declares no checked exception. Close it as AutoCloseable.
 */
public interface CrateRepository extends AutoCloseable {
    void initialize() throws Exception;
    /**
     * Opening reservations take a list of credit ids. Callers with a single id use the overload
     * below.
     */
    CrateModels.OpeningRecord reserveOpening(String scope, UUID openingId, UUID playerId, String crateId,
                                             String revision, List<String> creditIds, int quantity, long totalCost,
                                             String idempotencyKey, String actor, String reason) throws Exception;
    CrateModels.ServerAllReservation reserveServerAllOpenings(String scope, UUID batchId, UUID leader,
                                                              List<UUID> participantIds, String crateId,
                                                              String creditId, String crateRevision, String key,
                                                              String itemKey, String origin) throws Exception;

    default CrateModels.OpeningRecord reserveOpening(String scope, UUID openingId, UUID playerId, String crateId,
                                                     String revision, String creditId, int quantity, long totalCost,
                                                     String idempotencyKey, String actor, String reason)
            throws Exception {
        // List.of rejects null, so a null creditId throws NullPointerException here before
        // reaching the list-based method.
        return reserveOpening(scope, openingId, playerId, crateId, revision, List.of(creditId), quantity, totalCost,
                idempotencyKey, actor, reason);
    }
    void markRolled(String scope, UUID openingId, long seed, String catalogRevision, String poolRevision,
                    String activeOutcome, Map<String, Integer> masteryId, Map<String, Long> masteryXp,
                    Map<String, Long> reservedItems) throws Exception;
    void markBattleRolled(String scope, CrateModels.RollPlan player, CrateModels.RollPlan opponent,
                          Map<String, Integer> events, Map<String, Integer> upgradeLevels,
                          Map<String, Long> upgradeXp, Map<String, Long> upgradeNextXp) throws Exception;
    CrateModels.DraftRecord createDraft(String scope, UUID owner, UUID target, String crateId,
                                        List<CrateModels.RollPlan> rolls, Map<String, Long> pity,
                                        long seed) throws Exception;
    CrateModels.DraftRecord rerollDraft(String scope, UUID draft, UUID owner, List<CrateModels.RollPlan> rolls,
                                        Map<String, Long> pity, int count, int maxCount, String creditId,
                                        long cost, long next, String rollId) throws Exception;
    Optional<CrateModels.DraftRecord> draft(String scope, UUID draft) throws Exception;
    Optional<CrateModels.DraftRecord> pendingDraft(String scope, UUID worker) throws Exception;
    void commitDraftChoice(String scope, UUID draft, UUID worker, int selected,
                           long claims, String selectedKey,
                           String menuKey, String itemKey,
                           Map<String, Integer> events, Map<String, Long> reservedItems) throws Exception;
    CrateModels.OpeningReceipt saveOpeningReceipt(String scope, CrateModels.OpeningReceipt receipt) throws Exception;
    Optional<CrateModels.OpeningReceipt> openingReceipt(String scope, UUID openingId) throws Exception;
    boolean beginReceipt(String scope, UUID openingId, String transactionId, CrateModels.RewardType type,
                         String reference) throws Exception;
    void finishReceipt(String scope, UUID openingId, String transactionId, CrateModels.ReceiptState status,
                       String failureCode, String closeKey, String closeItemKey) throws Exception;
    boolean claimRewardAnnouncement(String scope, UUID openingId, String rewardId, UUID reservedEvent,
                                    String activeEvent) throws Exception;
    CrateModels.ClaimRecord createClaim(String scope, UUID transaction, UUID openingId, String closeItemKey,
                                        String event, CrateModels.RewardType type, String value, String digest,
                                        long now) throws Exception;
    void completeOpening(String scope, UUID openingId, String transactionId, String closeKey) throws Exception;
    void cancelReservedOpening(String scope, UUID openingId, String transactionId, String closeKey,
                               String reason) throws Exception;

    long adjustBalance(String scope, UUID target, String creditId, long amount, String kind, String reason,
                       String key, String itemKey) throws Exception;
    long setBalance(String scope, UUID target, String creditId, long available, String reason, String key,
                    String itemKey) throws Exception;
    long transferBalance(String scope, UUID actor, UUID target, String creditId, long amount, String reference,
                         String key, String itemKey) throws Exception;
    MarketEscrow createMarketEscrow(String scope, String listing, String transaction, UUID escrow,
                                    String itemKey, String currency, long payout, long now,
                                    String reservedEvent) throws Exception;
    MarketEscrow beginMarketPurchase(String scope, String escrow, String transaction, UUID buyer,
                                     String tax, String commitKey) throws Exception;
    MarketEscrow recordMarketPayment(String scope, String escrow, String tax, UUID staff, String outcome,
                                     String closeKey) throws Exception;
    MarketEscrow settleMarketPurchase(String scope, String escrow, String tax, UUID buyer,
                                      String payoutKey, String earnKey) throws Exception;
    MarketEscrow releaseMarketPurchase(String scope, String escrow, String tax, UUID buyer,
                                       String failure, String reason, String releaseKey) throws Exception;
    MarketEscrow cancelMarketEscrow(String scope, String escrow, String transaction, UUID seller,
                                    String reason, String releaseKey) throws Exception;
    Optional<MarketEscrow> marketEscrow(String scope, String listing, String transaction) throws Exception;
    MarketEscrow claimMarketPayout(String scope, String listing, String transaction, String key,
                                   String eventKey) throws Exception;
    void setPity(String scope, UUID target, String crateId, int minimum, String reason, String key) throws Exception;
    /**
     * By default progress is never stored. Every call returns empty progress for the given crate
     * and mode.
     */
    default CrateModels.UpgradeProgress loadUpgradeProgress(
            String scope,
            String crateId,
            UUID playerId,
            CrateModels.UpgradeMode mode
    ) throws Exception {
        return CrateModels.UpgradeProgress.empty(crateId, mode);
    }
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
        // By default the amount, level, next-level XP and audit arguments are ignored and nothing
        // is recorded. Only empty progress is returned.
        return CrateModels.UpgradeProgress.empty(crateId, mode);
    }
    long setStock(String scope, String crateId, long minimum, String reason, String key) throws Exception;
    CrateModels.PlayerView loadView(String scope, UUID target, int balanceLimit, int openingLimit) throws Exception;
    Map<String, Long> loadStock(String scope, Map<String, Long> limits) throws Exception;
    Optional<CrateModels.OpeningRecord> opening(String scope, UUID opening) throws Exception;
    List<CrateModels.OpeningRecord> recoverableOpenings(String scope, long now, int limit) throws Exception;
    List<String> committedItemOrigins(String scope, UUID target, List<String> origins) throws Exception;
    Optional<CrateModels.ClaimRecord> claim(String scope, UUID claim, UUID owner) throws Exception;
    void updateClaim(String scope, UUID claim, String status, int attempts, String reason) throws Exception;
    boolean redeemVoucher(String scope, String voucher, UUID target, String crateId, long amount,
                          String reference, String itemKey) throws Exception;
    void invalidateVoucher(String scope, String voucher, String itemKey, String reason) throws Exception;
    void reassignClaim(String scope, UUID claim, UUID target, String itemKey, String reason) throws Exception;
    Map<String, Object> reconcileBalances(String scope, boolean repair, String itemKey) throws Exception;
    Map<String, Object> storageCheck() throws Exception;
    String backup(Path directory) throws Exception;
    void audit(String scope, String category, String key, String actor, String target, String itemId,
               String reference, String details) throws Exception;
    /**
     * There is no throws clause, so callers can read diagnostics without handling exceptions.
     */
    Map<String, Object> diagnostics();
}
