/*
 * Wraps a crate repository so that every storage operation runs on a small, bounded pool of
 * background threads and hands back a CompletableFuture, so callers never wait on the database
 * directly. The public methods only pass their arguments through to the matching repository call.
 * Each one goes through submit, which queues the work and completes the future with the result or
 * the thrown exception. open builds and initializes a JDBC repository from the current
 * configuration before the pool exists. close stops the pool and then closes the repository.
 * diagnostics merges repository figures with live pool figures and a count of rejected
 * submissions.
 */
package dev.frogs.stellarcrates.storage;

import dev.frogs.stellarcrates.api.MarketEscrow;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.model.CrateModels;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class StorageManager implements AutoCloseable {
    /**
     * Every public method delegates here, and only worker threads call it; diagnostics and
     * creditObserver are the exceptions and run on the caller's thread.
     */
    private final CrateRepository repository;
    /**
     * Fixed-size pool with a bounded queue; once both are full, new work fails rather than
     * waiting.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Counts every submission the executor refused. It is read by diagnostics and never reset.
     */
    private final AtomicLong rejected = new AtomicLong();

    /**
     * The configuration is read once here. The same storage snapshot sizes the pool, and later
     * config changes do not resize it. If initialize throws, no executor is created, so there are
     * no threads to shut down.
     */
    public static StorageManager open() throws Exception {
        CrateModels.StorageConfig config = ConfigManager.snapshot().storage();
        JdbcCrateRepository repository = JdbcCrateRepository.create(ConfigManager.root(), config);
        repository.initialize();
        return new StorageManager(repository, config);
    }

    private StorageManager(CrateRepository repository, CrateModels.StorageConfig config) {
        this.repository = repository;
        // Core and maximum size are both workerThreads, so the pool never grows. The 30-second
        // keep-alive has no effect unless core threads are allowed to time out. The executor
        // rejects workerThreads below 1 and ArrayBlockingQueue rejects queueSize below 1, both
        // with IllegalArgumentException. For example, 4 workers and queueSize 100 hold at most 4
        // running plus 100 waiting tasks, and a 105th concurrent submission is rejected.
        this.executor = new ThreadPoolExecutor(
                config.workerThreads(), config.workerThreads(), 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(config.queueSize()),
                runnable -> {
                    // All workers share one name, so thread dumps can't tell them apart.
                    Thread thread = new Thread(runnable, "StellarCrates-Storage");
                    // Daemon threads do not keep the JVM alive, so work still queued at exit is
                    // lost unless close runs first.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * The observer is registered only when the repository is the JDBC implementation; for any
     * other repository the call does nothing. open always builds the JDBC one.
     */
    public void creditObserver(Consumer<CreditGrantReceipt> observer) {
        if (repository instanceof JdbcCrateRepository jdbc) jdbc.creditObserver(observer);
    }

    /**
     * Single-credit form of the list overload below.
     */
    public CompletableFuture<CrateModels.OpeningRecord> reserve(String scope, UUID opening, UUID player, String crate,
            String revision, String credit, int quantity, long price, String idempotencyKey, String actor,
            String reason) {
        // List.of throws NullPointerException for a null credit, and it does so on the caller's
        // thread before anything is queued, so the caller gets an exception instead of a failed
        // future.
        return reserve(scope, opening, player, crate, revision, List.of(credit), quantity, price, idempotencyKey,
                actor, reason);
    }

    /**
     * The quantity, price and credits are passed through unchanged. Any check on them happens in the
     * repository inside the worker.
     */
    public CompletableFuture<CrateModels.OpeningRecord> reserve(String scope, UUID opening, UUID player, String crate,
            String revision, List<String> credits, int quantity, long price, String idempotencyKey, String actor,
            String reason) {
        return submit(() -> repository.reserveOpening(scope, opening, player, crate, revision, credits, quantity, price,
                idempotencyKey, actor, reason));
    }

    public CompletableFuture<CrateModels.ServerAllReservation> reserveServerAll(String scope, UUID groupId,
            UUID sponsorId, List<UUID> players, String crate, String revision, String credit, String idempotencyKey,
            String actor, String reason) {
        return submit(() -> repository.reserveServerAllOpenings(scope, groupId, sponsorId, players, crate, revision,
                credit, idempotencyKey, actor, reason));
    }

    /**
     * Returns null inside the lambda because StorageWork must yield a value; the future completes
     * with null once markRolled returns.
     */
    public CompletableFuture<Void> rolled(String scope, UUID opening, long seed, String resultJson, String resultSummary,
            String rarity, Map<String, Integer> updates, Map<String, Long> baseline, Map<String, Long> consumeStock) {
        return submit(() -> { repository.markRolled(scope, opening, seed, resultJson, resultSummary, rarity,
                updates, baseline, consumeStock); return null; });
    }

    /**
     * Both plans and both update maps are handed to one repository call, so whether they are
     * stored together depends on that method.
     */
    public CompletableFuture<Void> battleRolled(String scope, CrateModels.RollPlan first,
            CrateModels.RollPlan second, Map<String, Integer> firstUpdate, Map<String, Integer> secondUpdate,
            Map<String, Long> baseline, Map<String, Long> consumeStock) {
        return submit(() -> { repository.markBattleRolled(scope, first, second, firstUpdate, secondUpdate,
                baseline, consumeStock); return null; });
    }

    public CompletableFuture<CrateModels.DraftRecord> createDraft(String scope, UUID openingId, UUID player,
            String crate, List<CrateModels.RollPlan> candidates, Map<String, Long> stock, long expiresAt) {
        return submit(() -> repository.createDraft(scope, openingId, player, crate, candidates, stock, expiresAt));
    }

    /**
     * expectedGeneration, maximum and cost are passed through untouched; any generation check or
     * payment happens inside rerollDraft on the worker.
     */
    public CompletableFuture<CrateModels.DraftRecord> rerollDraft(String scope, UUID openingId, UUID player,
            List<CrateModels.RollPlan> candidates, Map<String, Long> stock, int expectedGeneration, int maximum,
            String paymentCredit, long cost, long expiresAt, String actor) {
        return submit(() -> repository.rerollDraft(scope, openingId, player, candidates, stock, expectedGeneration,
                maximum, paymentCredit, cost, expiresAt, actor));
    }

    public CompletableFuture<Optional<CrateModels.DraftRecord>> draft(String scope, UUID openingId) {
        return submit(() -> repository.draft(scope, openingId));
    }

    public CompletableFuture<Optional<CrateModels.DraftRecord>> pendingDraft(String scope, UUID player) {
        return submit(() -> repository.pendingDraft(scope, player));
    }

    /**
     * Void result: the future signals only completion or the exception thrown by
     * commitDraftChoice.
     */
    public CompletableFuture<Void> commitDraft(String scope, UUID opening, UUID player, int index, long seed,
            String resultJson, String resultSummary, String rarity, Map<String, Integer> updates,
            Map<String, Long> consumeStock) {
        return submit(() -> { repository.commitDraftChoice(scope, opening, player, index, seed, resultJson,
                resultSummary, rarity, updates, consumeStock); return null; });
    }

    public CompletableFuture<CrateModels.OpeningReceipt> saveReceipt(String scope, CrateModels.OpeningReceipt receipt) {
        return submit(() -> repository.saveOpeningReceipt(scope, receipt));
    }

    public CompletableFuture<Optional<CrateModels.OpeningReceipt>> receipt(String scope, UUID opening) {
        return submit(() -> repository.openingReceipt(scope, opening));
    }

    /**
     * The Boolean comes straight from beginReceipt; this method adds no meaning of its own to it.
     */
    public CompletableFuture<Boolean> beginReceipt(String scope, UUID opening, String key, CrateModels.RewardType type,
            String payloadJson) {
        return submit(() -> repository.beginReceipt(scope, opening, key, type, payloadJson));
    }

    public CompletableFuture<Void> finishReceipt(String scope, UUID opening, String key, CrateModels.ReceiptState state,
            String destination, String providerReference, String error) {
        return submit(() -> { repository.finishReceipt(scope, opening, key, state, destination, providerReference,
                error); return null; });
    }

    public CompletableFuture<Boolean> claimRewardAnnouncement(String scope, UUID opening, String key, UUID player,
            String rewardId) {
        return submit(() -> repository.claimRewardAnnouncement(scope, opening, key, player, rewardId));
    }

    public CompletableFuture<List<String>> committedItemOrigins(String scope, UUID player, List<String> candidates) {
        return submit(() -> repository.committedItemOrigins(scope, player, candidates));
    }

    public CompletableFuture<CrateModels.ClaimRecord> createClaim(String scope, UUID player, UUID opening, String key,
            String title, CrateModels.RewardType type, String payload, String error, long expiresAt) {
        return submit(() -> repository.createClaim(scope, player, opening, key, title, type, payload, error, expiresAt));
    }

    /**
     * The credit id argument is forwarded to completeOpening as given.
     */
    public CompletableFuture<Void> complete(String scope, UUID opening, String ignoredCreditId, String actor) {
        return submit(() -> { repository.completeOpening(scope, opening, ignoredCreditId, actor); return null; });
    }

    /**
     * Like complete, this forwards its credit id argument to the repository unchanged.
     */
    public CompletableFuture<Void> cancel(String scope, UUID opening, String ignoredCreditId, String requester,
            String reason) {
        return submit(() -> { repository.cancelReservedOpening(scope, opening, ignoredCreditId, requester,
                reason); return null; });
    }

    /**
     * The Long result is whatever adjustBalance returns. Duplicate idempotency keys are handled,
     * if at all, by the repository.
     */
    public CompletableFuture<Long> adjust(String scope, UUID player, String currency, long delta, String entryType,
            String actor, String note, String idempotencyKey) {
        return submit(() -> repository.adjustBalance(scope, player, currency, delta, entryType, actor, note,
                idempotencyKey));
    }

    public CompletableFuture<Long> set(String scope, UUID player, String currency, long value, String actor,
            String note, String idempotencyKey) {
        return submit(() -> repository.setBalance(scope, player, currency, value, actor, note, idempotencyKey));
    }

    public CompletableFuture<Long> transfer(String scope, UUID source, UUID target, String currency, long amount,
            String actor, String note, String idempotencyKey) {
        return submit(() -> repository.transferBalance(scope, source, target, currency, amount, actor, note,
                idempotencyKey));
    }

    /**
     * Market escrow methods share one shape: scope, provider and listing identify the escrow, and
     * each step is one repository call queued on the pool.
     */
    public CompletableFuture<MarketEscrow> createMarketEscrow(String scope, String provider, String listing,
            UUID seller, String sellerName, String currency, long amount, long expiresAt, String actor) {
        return submit(() -> repository.createMarketEscrow(scope, provider, listing, seller, sellerName, currency,
                amount, expiresAt, actor));
    }

    public CompletableFuture<MarketEscrow> beginMarketPurchase(String scope, String provider, String listing,
            UUID buyer, String purchaseId, String actor) {
        return submit(() -> repository.beginMarketPurchase(scope, provider, listing, buyer, purchaseId, actor));
    }

    public CompletableFuture<MarketEscrow> recordMarketPayment(String scope, String provider, String listing,
            UUID buyer, String purchaseId, String actor) {
        return submit(() -> repository.recordMarketPayment(scope, provider, listing, buyer, purchaseId, actor));
    }

    public CompletableFuture<MarketEscrow> settleMarketPurchase(String scope, String provider, String listing,
            UUID buyer, String purchaseId, String actor) {
        return submit(() -> repository.settleMarketPurchase(scope, provider, listing, buyer, purchaseId, actor));
    }

    public CompletableFuture<MarketEscrow> releaseMarketPurchase(String scope, String provider, String listing,
            UUID buyer, String purchaseId, String actor, String reason) {
        return submit(() -> repository.releaseMarketPurchase(scope, provider, listing, buyer, purchaseId, actor, reason));
    }

    public CompletableFuture<MarketEscrow> cancelMarketEscrow(String scope, String provider, String listing,
            UUID seller, String actor, String reason) {
        return submit(() -> repository.cancelMarketEscrow(scope, provider, listing, seller, actor, reason));
    }

    public CompletableFuture<Optional<MarketEscrow>> marketEscrow(String scope, String provider, String listing) {
        return submit(() -> repository.marketEscrow(scope, provider, listing));
    }

    public CompletableFuture<MarketEscrow> claimMarketPayout(String scope, String provider, String listing,
            String payout, String actor) {
        return submit(() -> repository.claimMarketPayout(scope, provider, listing, payout, actor));
    }

    public CompletableFuture<Void> setPity(String scope, UUID player, String key, int value, String actor, String note) {
        return submit(() -> { repository.setPity(scope, player, key, value, actor, note); return null; });
    }

    public CompletableFuture<CrateModels.UpgradeProgress> upgradeProgress(String scope, String crate, UUID player,
            CrateModels.UpgradeMode mode) {
        return submit(() -> repository.loadUpgradeProgress(scope, crate, player, mode));
    }

    public CompletableFuture<CrateModels.UpgradeProgress> addUpgradeXp(String scope, String crate, UUID player,
            CrateModels.UpgradeMode mode, long amount, int newLevel, long nextLevelXp, String opening, String actor,
            String reason) {
        return submit(() -> repository.addUpgradeXp(scope, crate, player, mode, amount, newLevel, nextLevelXp,
                opening, actor, reason));
    }

    public CompletableFuture<Long> setStock(String scope, String rewardId, long stock, String actor, String reason) {
        return submit(() -> repository.setStock(scope, rewardId, stock, actor, reason));
    }

    public CompletableFuture<CrateModels.PlayerView> view(String scope, UUID player, int openings, int claims) {
        return submit(() -> repository.loadView(scope, player, openings, claims));
    }

    public CompletableFuture<Map<String, Long>> stock(String scope, Map<String, Long> configured) {
        return submit(() -> repository.loadStock(scope, configured));
    }

    public CompletableFuture<Optional<CrateModels.OpeningRecord>> opening(String scope, UUID opening) {
        return submit(() -> repository.opening(scope, opening));
    }

    public CompletableFuture<List<CrateModels.OpeningRecord>> recoverable(String scope, long olderThan, int limit) {
        return submit(() -> repository.recoverableOpenings(scope, olderThan, limit));
    }

    public CompletableFuture<Optional<CrateModels.ClaimRecord>> claim(String scope, UUID player, UUID claim) {
        return submit(() -> repository.claim(scope, player, claim));
    }

    public CompletableFuture<Void> updateClaim(String scope, UUID claim, String state, int attempts, String error) {
        return submit(() -> { repository.updateClaim(scope, claim, state, attempts, error); return null; });
    }

    public CompletableFuture<Boolean> redeemVoucher(String scope, String code, UUID player, String currency, long amount,
            String payloadHash, String actor) {
        return submit(() -> repository.redeemVoucher(scope, code, player, currency, amount, payloadHash, actor));
    }

    public CompletableFuture<Void> invalidateVoucher(String scope, String code, String actor, String reason) {
        return submit(() -> { repository.invalidateVoucher(scope, code, actor, reason); return null; });
    }

    public CompletableFuture<Void> reassignClaim(String scope, UUID claim, UUID player, String actor, String reason) {
        return submit(() -> { repository.reassignClaim(scope, claim, player, actor, reason); return null; });
    }

    public CompletableFuture<Map<String, Object>> reconcileBalances(String scope, boolean repair, String actor) {
        return submit(() -> repository.reconcileBalances(scope, repair, actor));
    }

    public CompletableFuture<Map<String, Object>> storageCheck() {
        // Method reference works because storageCheck takes no arguments and matches StorageWork's
        // run.
        return submit(repository::storageCheck);
    }

    public CompletableFuture<String> backup() {
        // The backup root is read when the task runs on the worker, not when backup is called.
        return submit(() -> repository.backup(ConfigManager.root()));
    }

    public CompletableFuture<Void> audit(String scope, String actor, String category, String target, String reason,
            String oldValue, String newValue, String correlationId) {
        // Audit writes compete for the same queue as everything else, so under load they can be
        // rejected too.
        return submit(() -> { repository.audit(scope, actor, category, target, reason, oldValue, newValue, correlationId);
            return null; });
    }

    /**
     * Runs on the caller's thread, so it still answers when the queue is full or the pool is busy.
     */
    public Map<String, Object> diagnostics() {
        // Copied into a mutable map first, because the repository's map may be read-only and three
        // keys are added to it.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>(repository.diagnostics());
        // Pool keys are written last, so they replace any repository entries with the same names.
        values.put("queueDepth", executor.getQueue().size());
        // ThreadPoolExecutor documents getActiveCount as approximate; treat it as a snapshot.
        values.put("activeThreads", executor.getActiveCount());
        values.put("rejected", rejected.get());
        // Map.copyOf returns an unmodifiable map with no defined iteration order, and it throws
        // NullPointerException if any repository key or value is null.
        return Map.copyOf(values);
    }

    /**
     * Bridges the executor to a CompletableFuture by hand. Each task completes the future itself,
     * so the caller always gets a future back, even when the task never runs.
     */
    private <T> CompletableFuture<T> submit(StorageWork<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // work.run executes on the worker thread. Its return value, null included,
                    // becomes the future's result.
                    future.complete(work.run());
                } catch (Exception exception) {
                    // Catching Exception covers both checked repository failures and runtime ones,
                    // so callers see them through the future rather than losing them on the
                    // worker.
                    future.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            // The bounded queue is full; count it and fail the future instead of blocking the caller.
            rejected.incrementAndGet();
            // AbortPolicy also throws here after close has called shutdown, so submissions made
            // during or after close are counted and failed the same way as queue-full ones.
            future.completeExceptionally(exception);
        }
        return future;
    }

    @Override
    public void close() throws Exception {
        // shutdown refuses new work but lets tasks already queued run to completion against the
        // still-open repository.
        executor.shutdown();
        // After 10 seconds shutdownNow interrupts running workers and drops queued tasks that have
        // not started. The futures of dropped tasks are never completed.
        if (!executor.awaitTermination(10, TimeUnit.SECONDS)) executor.shutdownNow();
        // The repository is closed only after the pool has stopped or been forced to stop, so
        // queued work can finish first.
        repository.close();
    }

    /**
     * Like Callable but local to this class. It lets the lambdas call repository methods that
     * declare checked exceptions without wrapping them.
     */
    @FunctionalInterface
    private interface StorageWork<T> {
        T run() throws Exception;
    }
}
