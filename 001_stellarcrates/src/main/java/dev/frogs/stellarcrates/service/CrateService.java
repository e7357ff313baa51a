/*
 * Runs the server side of crate openings, reward drafts, server-wide openings, sky cache awards,
 * mailbox claims and credit operations, on top of StorageManager, whose calls return
 * CompletableFutures. A player request first passes cheap synchronous checks. The player then
 * takes an entry in the shared IN_FLIGHT set and a slot in the ACTIVE counter, and storage
 * reserves the cost. Rewards are rolled on the server thread and committed with rolled(), then
 * each reward goes through deliverAll before the receipt, fortune, completion, upgrade XP and item
 * finalisation steps run. Clients see results through sendState, which rebuilds a
 * CrateStatePayload from storage and records the menu in MENU_SESSIONS. start must run before any
 * storage call, and reconcile, driven by tick and by login recovery, resumes or releases openings
 * left in the RESERVED, ROLLED or DELIVERING states.
 */
package dev.frogs.stellarcrates.service;

import com.google.gson.JsonSyntaxException;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.api.MarketEscrow;
import dev.frogs.stellarcrates.api.event.CrateEvents;
import dev.frogs.stellarcrates.cache.CacheDefinition;
import dev.frogs.stellarcrates.cache.CacheMessages;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.PixelmonBallDefinition;
import dev.frogs.stellarcrates.config.RewardAnnouncementPolicy;
import dev.frogs.stellarcrates.config.UiCustomizationService;
import dev.frogs.stellarcrates.integration.IntegrationRegistry;
import dev.frogs.stellarcrates.integration.ItemPreviewSupport;
import dev.frogs.stellarcrates.integration.PixelmonBridge;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.ClaimSummary;
import dev.frogs.stellarcrates.network.CrateActionPayload;
import dev.frogs.stellarcrates.network.CrateFeatureSummary;
import dev.frogs.stellarcrates.network.CrateStatePayload;
import dev.frogs.stellarcrates.network.CrateSummary;
import dev.frogs.stellarcrates.network.DraftChoiceSummary;
import dev.frogs.stellarcrates.network.DraftSummary;
import dev.frogs.stellarcrates.network.HistorySummary;
import dev.frogs.stellarcrates.network.OpeningRewardSummary;
import dev.frogs.stellarcrates.network.OpeningSummary;
import dev.frogs.stellarcrates.network.RewardSummary;
import dev.frogs.stellarcrates.network.RiskOptionSummary;
import dev.frogs.stellarcrates.operations.StellarMetrics;
import dev.frogs.stellarcrates.operations.WebhookDispatcher;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.probability.ProbabilityEngine;
import dev.frogs.stellarcrates.reward.RewardEngine;
import dev.frogs.stellarcrates.security.OpeningReceiptService;
import dev.frogs.stellarcrates.security.VoucherService;
import dev.frogs.stellarcrates.storage.StorageManager;
import dev.frogs.stellarcrates.ui.CrateOpener;
import dev.frogs.stellarcrates.util.ColorTranslator;
import dev.frogs.stellarcrates.util.DefinitionIds;
import dev.frogs.stellarcrates.util.ItemPreviewToken;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CrateService {
    /**
     * Protocol number placed first in the CrateStatePayload that payload() builds, which is the
     * only place the payload is constructed.
     */
    public static final int PROTOCOL = 19;
    /**
     * Records which connected clients are compatible. hasCompatible decides between sending menu
     * state and opening OPENER's fallback view, and logout removes the entry.
     */
    private static final ClientTracker CLIENTS = new ClientTracker();
    private static final ProbabilityEngine PROBABILITY = new ProbabilityEngine();
    private static final RewardEngine REWARDS = new RewardEngine();
    private static final CrateOpener OPENER = new CrateOpener();
    /**
     * Players with an opening, draft step, battle, server-wide delivery or cache award running. A
     * failed add() means the player is busy, so each path checks it before touching storage, and
     * finishFlight or a whenComplete removes the entry again.
     */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Time in milliseconds of each player's last accepted state-changing action.
     * handleClientAction compares it with clickDebounceMillis.
     */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();
    /**
     * Last non-zero nonce seen per player. A packet that repeats it is dropped before any other
     * work.
     */
    private static final Map<UUID, Long> LAST_NONCE = new ConcurrentHashMap<>();
    /**
     * Latest opening summary per player. It is shown again when a request is debounced, refused,
     * refreshed or fails, so the menu does not lose the last result.
     */
    private static final Map<UUID, OpeningSummary> LAST_OPENING = new ConcurrentHashMap<>();
    /**
     * View and crate last sent to each player. Credit notifications and refreshOpenMenu read it,
     * and a close action or logout removes it.
     */
    private static final Map<UUID, MenuSession> MENU_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Number of transactions holding a capacity slot, compared against maxConcurrent. finishFlight
     * lowers it with a floor of zero, and stop resets it.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    /**
     * Set by start and cleared by stop. While it is null, serverExecute drops its task and the
     * credit observer ignores receipts.
     */
    private static MinecraftServer server;
    /**
     * Open storage backend. requireStorage throws while it is null, so every storage-backed path
     * fails fast after stop.
     */
    private static StorageManager storage;
    /**
     * Server ticks counted since start. tick uses it to time reconciliation.
     */
    private static long ticks;

    private CrateService() {
    }

    /**
     * Opens storage, registers the credit observer, starts webhooks and runs one reconciliation.
     * Storage is assigned before the observer is registered, so an early receipt already finds the
     * server field set.
     */
    public static void start(MinecraftServer minecraftServer) throws Exception {
        server = minecraftServer;
        storage = StorageManager.open();
        // The callback reads no players itself. It hands its work to the server thread through
        // execute, because player lists and menu sessions are read there.
        storage.creditObserver(receipt -> {
            MinecraftServer current = server;
            if (current == null) {
                return;
            }
            current.execute(() -> {
                // The captured server is compared with the current one, so a callback queued
                // before a stop or restart does nothing. Receipts from another network scope are
                // ignored.
                if (current != server
                        || !receipt.scope().equals(ConfigManager.snapshot().engine().networkScope())) {
                    return;
                }
                ServerPlayer player = current.getPlayerList().getPlayer(receipt.playerId());
                if (player == null || player.hasDisconnected()) {
                    return;
                }
                try {
                    MenuSession session = MENU_SESSIONS.get(player.getUUID());
                    // The crate selected in an open menu is passed along to the notification. With
                    // no menu session, an empty string is sent.
                    CreditNotifications.deliver(player, receipt, session == null
                            ? "" : session.selectedCrate());
                } catch (RuntimeException error) {
                    // The credit is already committed in storage when this runs, so a failing
                    // notification is only logged and does not undo anything.
                    StellarCrates.LOGGER.warn(
                            "Credit {} was committed, but its cosmetic notification failed",
                            receipt.eventId(), error);
                }
            });
        });
        WebhookDispatcher.start(ConfigManager.snapshot().security());
        ticks = 0L;
        StellarCrates.LOGGER.info("StellarCrates service started with {}", storage.diagnostics());
        // One reconciliation runs immediately, so openings interrupted before a shutdown are
        // resumed or released without waiting for the first tick interval.
        reconcile();
    }

    /**
     * Clears all in-memory tracking before closing storage. storage and server become null last,
     * after which requireStorage throws and serverExecute drops work.
     */
    public static void stop() {
        CrateBattleManager.clear();
        CrateCeremonies.clear();
        CLIENTS.clear();
        IN_FLIGHT.clear();
        LAST_ACTION.clear();
        LAST_NONCE.clear();
        LAST_OPENING.clear();
        MENU_SESSIONS.clear();
        WebhookDispatcher.stop();
        ACTIVE.set(0);
        // A failure while closing is logged, and the fields are still cleared below.
        if (storage != null) {
            try {
                storage.close();
            } catch (Exception error) {
                StellarCrates.LOGGER.error("Unable to close StellarCrates storage", error);
            }
        }
        storage = null;
        server = null;
    }

    /**
     * Advances battles and ceremonies every tick, and triggers reconciliation on a configurable
     * interval.
     */
    public static void tick() {
        CrateBattleManager.tick();
        CrateCeremonies.tick();
        // Interval in ticks at 20 ticks per second, with a floor of 200. For example, 30 seconds
        // gives 600 ticks, while 5 seconds gives 100 and is raised to 200.
        long interval = Math.max(200L, ConfigManager.snapshot().engine().reconciliationIntervalSeconds() * 20L);
        // The counter is pre-incremented, so the first periodic reconciliation after start runs
        // when the count reaches the interval, not on the first tick.
        if (++ticks % interval == 0L) {
            reconcile();
        }
    }

    public static ClientTracker clients() {
        return CLIENTS;
    }

    public static CrateOpener opener() {
        return OPENER;
    }

    /**
     * Throws IllegalStateException while the service is stopped, via requireStorage.
     */
    public static StorageManager storage() {
        return requireStorage();
    }

    /**
     * Claims both battle players and two capacity slots together. If the second player is busy,
     * the first is released by hand. If the doubled count exceeds maxConcurrent, both go through
     * finishFlight, which returns one slot each. Returns true only when both players are held, and
     * endBattle releases them later.
     */
    static boolean beginBattle(ServerPlayer first, ServerPlayer second) {
        if (!IN_FLIGHT.add(first.getUUID())) {
            return false;
        }
        if (!IN_FLIGHT.add(second.getUUID())) {
            IN_FLIGHT.remove(first.getUUID());
            return false;
        }
        if (ACTIVE.addAndGet(2) > ConfigManager.snapshot().engine().maxConcurrent()) {
            finishFlight(first);
            finishFlight(second);
            return false;
        }
        return true;
    }

    static void endBattle(ServerPlayer first, ServerPlayer second) {
        finishFlight(first);
        finishFlight(second);
    }

    /**
     * Preview token for a ceremony display, built from the configured reward without any rolled
     * payload.
     */
    static String ceremonyPreview(CrateModels.RewardDefinition reward) {
        return rewardPreviewIcon(reward);
    }

    /**
     * Pays out one player's side of a battle. The opening and the plan must both belong to this
     * player and to each other, or the future fails before anything is delivered. After every
     * reward is delivered or queued as a claim, the receipt is ensured, the opening is completed
     * under the actor "crate-battle", upgrade XP is awarded for the opening's quantity, and
     * committed items are finalised. No fortune is awarded on this path.
     */
    static CompletableFuture<Void> deliverBattle(
            ServerPlayer player, CrateModels.OpeningRecord opening,
            CrateModels.RollPlan plan, CrateModels.CrateDefinition crate) {
        if (!opening.playerId().equals(player.getUUID())
                || !plan.playerId().equals(player.getUUID())
                || !opening.id().equals(plan.openingId())) {
            return CompletableFuture.failedFuture(new IllegalStateException("Battle payout identity mismatch"));
        }
        return deliverAll(player, opening, plan, 0, DeliveryAggregate.start(plan))
                .thenCompose(aggregate -> ensureOpeningReceipt(crate, opening.id())
                        .thenCompose(ignored -> requireStorage().complete(
                                scope(), opening.id(), opening.creditId(), "crate-battle"))
                        .thenCompose(ignored -> awardUpgradeXp(
                                player, crate, opening.quantity(), opening.id()))
                        .thenCompose(ignored -> finalizeCommittedItems(player, aggregate)))
                .thenApply(ignored -> null);
    }

    /**
     * Normalises leftover item markers first, then resumes this player's own unfinished openings.
     */
    public static void playerLoggedIn(ServerPlayer player) {
        if (player == null) {
            return;
        }
        cleanupLegacyCommittedItemMarkers(player);
        recoverFor(player);
    }

    /**
     * Finds item origins the inventory still marks as transactional and asks storage which of them
     * belong to committed openings. Those are finalised on the server thread. When the inventory
     * holds no such origins, storage is not queried, and lookup errors are only logged.
     */
    private static void cleanupLegacyCommittedItemMarkers(ServerPlayer player) {
        List<String> origins = REWARDS.transactionalItemOrigins(player);
        if (origins.isEmpty()) {
            return;
        }
        requireStorage().committedItemOrigins(scope(), player.getUUID(), origins)
                .thenAccept(committed -> serverExecute(() -> {
                    // The lookup is asynchronous, so a player who left in the meantime is skipped.
                    if (player.hasDisconnected()) {
                        return;
                    }
                    committed.forEach(origin -> REWARDS.finalizeCommittedItemDelivery(player, origin));
                }))
                .exceptionally(error -> {
                    StellarCrates.LOGGER.warn(
                            "Unable to normalize committed item rewards for {}",
                            player.getGameProfile().getName(), unwrap(error));
                    return null;
                });
    }

    /**
     * Drops per-player runtime state. IN_FLIGHT and LAST_OPENING are not touched here, so a
     * running transaction still ends through its own finishFlight.
     */
    public static void playerLoggedOut(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CinematicProtectionService.release(player);
        CLIENTS.remove(player.getUUID());
        LAST_ACTION.remove(player.getUUID());
        LAST_NONCE.remove(player.getUUID());
        MENU_SESSIONS.remove(player.getUUID());
        UiCustomizationService.close(player);
    }

    /**
     * Entry point for menu packets. It drops repeated nonces, debounces actions that start work,
     * then dispatches on the lower-cased action name. Null players, payloads or actions are
     * ignored.
     */
    public static void handleClientAction(ServerPlayer player, CrateActionPayload payload) {
        if (player == null || payload == null || payload.action() == null) {
            return;
        }
        // Trimmed and lower-cased with Locale.ROOT, so " OPEN " is handled as "open".
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // A repeated non-zero nonce is a duplicate packet and is dropped.
        if (payload.nonce() != 0L) {
            // put stores the new nonce and returns the one it replaced in a single map call. The
            // comparison therefore sees the previous value, and a nonce of zero skips this check
            // entirely.
            Long previous = LAST_NONCE.put(player.getUUID(), payload.nonce());
            if (previous != null && previous == payload.nonce()) {
                return;
            }
        }
        // Only these actions change state or start work, so only they are debounced. Catalog
        // views, refresh and close always pass straight through.
        if (Set.of("open", "open_risk", "server_all", "claim", "draft_pick", "draft_reroll")
                .contains(action)) {
            long prior = LAST_ACTION.getOrDefault(player.getUUID(), 0L);
            // Example: with clickDebounceMillis at 250, a second open sent 120 ms after the first
            // gets the wait message and no opening.
            if (now - prior < ConfigManager.snapshot().engine().clickDebounceMillis()) {
                // A debounced claim is answered with the claims view, every other action with the
                // opening view of the crate (a risk lane's target is crate|lane).
                sendState(player, Set.of(
                        "open", "open_risk", "server_all", "draft_pick", "draft_reroll").contains(action)
                        ? "opening" : "claims", payload.target().split("\\|", 2)[0], LAST_OPENING.getOrDefault(
                        player.getUUID(), OpeningSummary.EMPTY),
                        "Please wait a moment before sending another request.");
                return;
            }
            // The timestamp is stored only when an action passes, so a stream of rejected clicks
            // does not keep extending the wait.
            LAST_ACTION.put(player.getUUID(), now);
        }
        switch (action) {
            // Pure view requests send state with an empty opening summary and no message.
            case "catalog", "crate", "detail", "claims", "history"
                    -> sendState(player, action, payload.target(), OpeningSummary.EMPTY, "");
            // The nonce becomes part of the idempotency source. Nonce 0 yields "client:0", which
            // safeIdempotency replaces with the fresh opening id so that each request stays
            // distinct.
            case "open" -> open(player, payload.target(), payload.amount(), "client:" + payload.nonce());
            case "open_risk" -> {
                // The target "crate|lane" splits into at most two parts. With no bar, the
                // requested lane is the empty string.
                String[] selection = payload.target().split("\\|", 2);
                open(player, selection[0], payload.amount(), "client:" + payload.nonce(),
                        selection.length > 1 ? selection[1] : "");
            }
            case "server_all" -> openForServer(player, payload.target(), "client:" + payload.nonce());
            // A client pick passes timeout as false, so an unexpired draft uses the index the
            // player chose.
            case "draft_pick" -> selectDraft(player, payload.target(), payload.amount(), false);
            case "draft_reroll" -> rerollDraft(player, payload.target());
            case "claim" -> claim(player, payload.target());
            case "refresh" -> sendState(player, "catalog", payload.target(),
                    LAST_OPENING.getOrDefault(player.getUUID(), OpeningSummary.EMPTY), "");
            // Forgetting the session means later refreshOpenMenu calls send nothing to this
            // player.
            case "close" -> MENU_SESSIONS.remove(player.getUUID());
            default -> player.sendSystemMessage(ColorTranslator.translate("&cUnknown StellarCrates client action."));
        }
    }

    /**
     * Opens without a risk lane by passing an empty lane string to the private overload.
     */
    public static void open(ServerPlayer player, String rawCrateId, int requestedQuantity, String idempotencySource) {
        open(player, rawCrateId, requestedQuantity, idempotencySource, "");
    }

    /**
     * Full opening pipeline. Synchronous checks run first, cheapest first. The player then takes
     * IN_FLIGHT and an ACTIVE slot, storage reserves the cost, and rewards are rolled, committed,
     * delivered one by one and completed. Any failure after the slot is taken ends in the
     * exceptionally branch, and the trailing whenComplete releases the slot in every outcome.
     */
    private static void open(ServerPlayer player, String rawCrateId, int requestedQuantity,
            String idempotencySource, String requestedRisk) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        // Raw ids are normalised through DefinitionIds before the lookup. The error message echoes
        // the raw text instead, after clean().
        String crateId = namespaced(rawCrateId);
        CrateModels.CrateDefinition crate = catalog.crates().get(crateId);
        if (crate == null) {
            message(player, "&cUnknown crate: &f" + clean(rawCrateId));
            return;
        }
        // A risk lane is resolved only for crates with risk reveal enabled. Otherwise risk stays
        // null, which riskCost and activeCrate treat as having no lane.
        CrateModels.RiskOption risk = crate.features().riskReveal().enabled()
                ? crate.features().riskReveal().option(requestedRisk) : null;
        if (crate.features().riskReveal().enabled() && risk == null) {
            message(player, "&cThat risk lane is not available for this crate.");
            return;
        }
        // Start time for the completion metric, taken before the remaining checks.
        long openingStartedNanos = System.nanoTime();
        StellarMetrics.requested();
        if (!catalog.engine().enabled()) {
            message(player, "&cStellarCrates is currently disabled.");
            return;
        }
        if (!CratePermissions.has(player, CratePermissions.OPEN)
                || !CratePermissions.hasAll(player, crate.permissions())) {
            message(player, "&cYou do not have permission to open this crate.");
            return;
        }
        // A requested quantity of zero or below is treated as one.
        int quantity = Math.max(1, requestedQuantity);
        if (quantity > 1 && !CratePermissions.has(player, CratePermissions.BULK)) {
            message(player, "&cYou do not have permission for bulk openings.");
            return;
        }
        if (quantity > catalog.engine().maxBulk()) {
            message(player, "&cBulk openings are limited to &f" + catalog.engine().maxBulk() + "&c.");
            return;
        }
        if (!crate.availableAt(System.currentTimeMillis())) {
            message(player, "&cThat crate is not currently available.");
            return;
        }
        IntegrationRegistry.EligibilityResult eligibility = IntegrationRegistry.evaluate(player, crate);
        if (!eligibility.allowed()) {
            message(player, "&cYou are not eligible for this crate: &f" + clean(eligibility.reason()));
            return;
        }
        UUID openingId = UUID.randomUUID();
        // Other mods can cancel through the PreRequest event before anything is reserved. They
        // receive the same fresh openingId that reserve uses later.
        CrateEvents.PreRequest pre = new CrateEvents.PreRequest(openingId, player, crate, quantity);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) {
            message(player, "&cOpening cancelled: &f" + clean(pre.denialReason()));
            return;
        }
        // Draft crates branch off here. Their IN_FLIGHT, ACTIVE and idempotency handling happens
        // in beginDraft.
        if (crate.features().draft().enabled()) {
            if (quantity != 1) {
                message(player, "&cReward-draft crates open one at a time so every choice remains unambiguous.");
                return;
            }
            beginDraft(player, crate, risk, idempotencySource, openingId, openingStartedNanos);
            return;
        }
        // IN_FLIGHT is taken before the capacity slot, so a busy player is refused without
        // consuming ACTIVE.
        if (!IN_FLIGHT.add(player.getUUID())) {
            String notice = "An opening is already being processed for you.";
            message(player, "&e" + notice);
            sendState(player, "opening", crate.id(),
                    LAST_OPENING.getOrDefault(player.getUUID(), OpeningSummary.EMPTY), notice);
            return;
        }
        // The slot is taken optimistically. On overflow, both the slot and the IN_FLIGHT entry are
        // given back here by hand.
        if (ACTIVE.incrementAndGet() > catalog.engine().maxConcurrent()) {
            ACTIVE.decrementAndGet();
            IN_FLIGHT.remove(player.getUUID());
            message(player, "&eThe observatory is at capacity. Try again in a moment.");
            return;
        }
        // The lane becomes part of the key, so the same client nonce on a different lane produces
        // a different reservation.
        String idempotency = safeIdempotency(player, crateId
                + (risk == null ? "" : ":risk:" + risk.id()), quantity, idempotencySource, openingId);
        long cost;
        try {
            // Total cost is the lane cost times the quantity, with overflow detection; for example
            // a lane cost of 13 times 4 gives 52. Overflow releases the flight and stops before
            // storage is touched.
            cost = Math.multiplyExact(riskCost(crate.cost(), risk), quantity);
        } catch (ArithmeticException exception) {
            finishFlight(player);
            message(player, "&cConfigured crate cost overflows the safe range.");
            return;
        }
        // Configured stock per reward id, with the first definition kept on duplicate ids. A
        // negative value counts as unlimited in cacheLootAvailable and payload.
        Map<String, Long> configuredStock = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        // Holds the id storage actually used, which can differ from openingId when reserve returns
        // an earlier record. The failure branch logs, reports and cancels by this id.
        AtomicReference<UUID> committedId = new AtomicReference<>(openingId);
        // The player view and stock load in parallel. Upgrade progress then loads and replaces the
        // empty placeholder.
        CompletableFuture<PlayerAndStock> preparation = requireStorage()
                .view(scope(), player.getUUID(), catalog.engine().historyLimit(), catalog.engine().claimLimit())
                .thenCombine(requireStorage().stock(scope(), configuredStock),
                        (view, stock) -> new PlayerAndStock(view, stock,
                                CrateModels.UpgradeProgress.empty(crate.id(), crate.upgrades().mode())))
                .thenCompose(state -> requireStorage().upgradeProgress(
                                scope(), crate.id(), player.getUUID(), crate.upgrades().mode())
                        .thenApply(progress -> new PlayerAndStock(state.view(), state.stock(), progress)));
        preparation.thenCompose(state -> {
            // Limits are checked against the crate as upgraded and adjusted for the lane, so the
            // lane's cost is what validatePlayerState compares with the balance.
            CrateModels.CrateDefinition transactionCrate = activeCrate(crate, state.upgrade(), risk);
            // Throws inside the future, so a failed rule such as a full claims mailbox reaches the
            // exceptionally branch before any credit is reserved.
            validatePlayerState(player, transactionCrate, quantity, state.view());
            // Pity counter of the crate's pity group, or zero if the player has none stored.
            int pityBefore = state.view().pity().getOrDefault(crate.pity().group(), 0);
            // reserve receives the spend accounts CreditRouter picks for this crate, the total
            // cost and the idempotency key. The state of the returned record decides everything
            // that follows.
            return requireStorage().reserve(scope(), openingId, player.getUUID(), crate.id(), catalog.revision(),
                            CreditRouter.spendAccounts(crate), quantity, cost, idempotency, actor(player),
                            "Open " + crate.id())
                    .thenCompose(opening -> {
                        // Only a reservation under this request's fresh id counts in the reserved
                        // metric. A returned earlier record does not count.
                        if (opening.id().equals(openingId)) {
                            StellarMetrics.reserved();
                        }
                        committedId.set(opening.id());
                    // An opening already rolled under the same key reuses its stored plan instead
                    // of rolling again. rolledPreviously is set so the commit step below is
                    // skipped.
                    if (opening.state() == CrateModels.OpeningState.ROLLED
                            || opening.state() == CrateModels.OpeningState.DELIVERING) {
                        CrateModels.RollPlan stored = RewardEngine.GSON.fromJson(
                                opening.resultJson(), CrateModels.RollPlan.class);
                        // The stored plan must name the same opening, or the future fails instead
                        // of delivering a plan that belongs elsewhere.
                        if (stored == null || !opening.id().equals(stored.openingId())) {
                            return CompletableFuture.failedFuture(new IllegalStateException(
                                    "Stored opening plan failed its identity check"));
                        }
                        return CompletableFuture.completedFuture(
                                new PreparedOpening(opening, stored, state.stock(), true, state.view()));
                    }
                    // Any state other than RESERVED or CREATED ends this request. COMPLETED and
                    // the remaining states fail with different messages.
                    if (opening.state() != CrateModels.OpeningState.RESERVED
                            && opening.state() != CrateModels.OpeningState.CREATED) {
                        if (opening.state() == CrateModels.OpeningState.COMPLETED) {
                            return CompletableFuture.failedFuture(new IllegalStateException(
                                    "This idempotent opening request was already completed"));
                        }
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Opening request is in terminal state " + opening.state()));
                    }
                    // Rolling runs on the server thread because it tests player permissions, calls
                    // getPokedexMultiplier and runs consumeCatalyst, which shrinks an inventory
                    // stack.
                    return serverTask(() -> {
                        // A fresh seed is drawn for each roll, and its fingerprint is saved in the
                        // plan.
                        long seed = PROBABILITY.productionSeed();
                        CrateModels.CrateDefinition activeCrate = activeCrate(
                                crate, state.upgrade(), risk);
                        // Only permissions that pool entries require or exclude are tested. The
                        // ones the player holds are passed to the engine.
                        Set<String> grantedPermissions = poolPermissions(catalog, activeCrate)
                                .stream()
                                .filter(permission -> CratePermissions.has(player, permission))
                                .collect(Collectors.toSet());
                        Map<String, Integer> winCounts = new LinkedHashMap<>();
                        // Win counts are stored in the pity map under "_win_limit:<rewardId>".
                        // substring(11) strips that 11-character prefix, so "_win_limit:gem"
                        // becomes "gem".
                        state.view().pity().forEach((key, value) -> {
                            if (key.startsWith("_win_limit:")) winCounts.put(key.substring(11), value);
                        });
                        // consumeCatalyst runs while the context is built, so the catalyst is
                        // taken before the roll result is known. Its replacement pools go to the
                        // engine.
                        ProbabilityEngine.RollResult rolled = PROBABILITY.roll(
                                catalog, activeCrate,
                                quantity, pityBefore, new ProbabilityEngine.ProbabilityContext(
                                        grantedPermissions, Set.of(), state.stock(), winCounts,
                                        getPokedexMultiplier(player, activeCrate), consumeCatalyst(player, crate.id(), catalog)),
                                seed);
                        // materialize turns the engine's selections into concrete rolled rewards
                        // tied to the opening id.
                        List<CrateModels.RolledReward> materialized = REWARDS.materialize(
                                player, catalog, opening.id(), rolled.rewards());
                        // The plan records the seed, fingerprint, pity before and after, and the
                        // catalog revision. This plan is what gets stored and what recovery later
                        // replays.
                        CrateModels.RollPlan plan = new CrateModels.RollPlan(opening.id(), player.getUUID(),
                                crate.id(), catalog.revision(), seed, rolled.seedFingerprint(),
                                materialized, crate.pity().group(), pityBefore, rolled.pityAfter());
                        return new PreparedOpening(opening, plan, state.stock(), false, state.view());
                    });
                    });
                }).thenCompose(prepared -> {
                    // A plan reused from storage goes straight to delivery, without a second
                    // rolled() commit.
                    if (prepared.rolledPreviously()) {
                        return deliverAll(player, prepared.opening(), prepared.plan(), 0,
                                DeliveryAggregate.start(prepared.plan()));
                    }
                // initial carries the configured stock so storage knows each reward's starting
                // amount. usage counts the plan's rewards per id; for example two "gem" and one
                // "star" give {gem=2, star=1}.
                Map<String, Long> initial = catalog.rewards().values().stream().collect(Collectors.toMap(
                        CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
                Map<String, Long> usage = prepared.plan().rewards().stream().collect(Collectors.groupingBy(
                        CrateModels.RolledReward::rewardId, LinkedHashMap::new, Collectors.counting()));
                // History summary: up to eight distinct display names, joined with commas.
                String summary = prepared.plan().rewards().stream().map(CrateModels.RolledReward::displayName)
                        .distinct().limit(8).collect(Collectors.joining(", "));
                String rarity = highestRarity(prepared.plan().rewards());
                Map<String, Integer> pityUpdates = new LinkedHashMap<>();
                // Pity is written only when the crate has a group and the value actually changed.
                if (!crate.pity().group().isBlank()
                        && prepared.plan().pityBefore() != prepared.plan().pityAfter()) {
                    pityUpdates.put(crate.pity().group(), prepared.plan().pityAfter());
                }
                // Rewards with a per-player limit track their win count under a "_win_limit:" pity key.
                usage.forEach((rewardId, consumed) -> {
                    CrateModels.RewardDefinition reward = catalog.rewards().get(rewardId);
                    if (reward != null && reward.uniqueLimit() > 0) {
                        // Example: a reward with uniqueLimit 3, won twice before and once now,
                        // writes _win_limit:<id> = 3.
                        int before = prepared.view().pity().getOrDefault("_win_limit:" + rewardId, 0);
                        pityUpdates.put("_win_limit:" + rewardId, before + consumed.intValue());
                    }
                });
                // The plan, pity updates and stock usage are committed in one storage call before
                // any delivery. An interruption after this point leaves a ROLLED opening that
                // reconcile or resume can finish.
                return requireStorage().rolled(scope(), prepared.opening().id(), prepared.plan().seed(),
                        RewardEngine.GSON.toJson(prepared.plan()), summary, rarity, pityUpdates, initial, usage)
                        .thenCompose(ignored -> serverTask(() -> {
                            // Events fire only after the commit succeeded, and on the server
                            // thread.
                            NeoForge.EVENT_BUS.post(new CrateEvents.Rolled(prepared.opening().id(), player,
                                    crate, quantity, prepared.plan().rewards(), prepared.plan().seedFingerprint()));
                            StellarMetrics.rolled();
                            if (!crate.pity().group().isBlank()
                                    && prepared.plan().pityBefore() != prepared.plan().pityAfter()) {
                                NeoForge.EVENT_BUS.post(new CrateEvents.PityChanged(player, crate.pity().group(),
                                        prepared.plan().pityBefore(), prepared.plan().pityAfter(), prepared.opening().id()));
                            }
                            usage.forEach((rewardId, consumed) -> {
                                // Only limited rewards, those with configured stock of zero or
                                // more, get a StockChanged event. Unknown ids default to -1 and
                                // are skipped.
                                if (initial.getOrDefault(rewardId, -1L) >= 0L) {
                                    NeoForge.EVENT_BUS.post(new CrateEvents.StockChanged(
                                            rewardId, -consumed, prepared.opening().id()));
                                }
                            });
                            return prepared;
                        }))
                        .thenCompose(committed -> deliverAll(player, committed.opening(), committed.plan(), 0,
                                DeliveryAggregate.start(committed.plan())));
                })
                .thenCompose(aggregate -> ensureOpeningReceipt(crate, aggregate.openingId())
                        .thenCompose(receipt -> awardFortune(
                                player, crate, aggregate.rewards(), aggregate.openingId())
                                .thenCompose(ignored -> requireStorage().complete(
                                        scope(), aggregate.openingId(), CreditRouter.crateCreditId(crate), actor(player)))
                                .thenCompose(ignored -> awardUpgradeXp(
                                        player, crate, quantity, aggregate.openingId()))
                                .thenCompose(ignored -> finalizeCommittedItems(player, aggregate))
                                .thenApply(done -> new AggregateAndReceipt(done, receipt))))
                .thenAccept(completed -> serverExecute(() -> {
                    // By this point the chain has ensured the receipt, which needs a ROLLED,
                    // DELIVERING or COMPLETED record. It has also awarded fortune, completed the
                    // opening against the crate credit id, added upgrade XP and finalised items.
                    // Final reporting runs here on the server thread.
                    DeliveryAggregate aggregate = completed.aggregate();
                    StellarMetrics.completed(openingStartedNanos);
                    OpeningSummary opening = withReceipt(openingSummary(aggregate.openingId(), crate, quantity, aggregate),
                            completed.receipt());
                    LAST_OPENING.put(player.getUUID(), opening);
                    NeoForge.EVENT_BUS.post(new CrateEvents.Completed(aggregate.openingId(), player,
                            crate, quantity, aggregate.pending()));
                    WebhookDispatcher.emit("opening.completed", Map.of(
                            "opening", aggregate.openingId().toString(), "player", player.getUUID().toString(),
                            "crate", crate.id(), "quantity", quantity, "reward", aggregate.primaryName(),
                            "rarity", aggregate.primaryRarity(), "claimsPending", aggregate.pending()));
                    sendState(player, "opening", crate.id(), opening,
                            aggregate.pending() ? "Some rewards were placed in your secure claims mailbox."
                                    : "All rewards were delivered safely.");
                    message(player, aggregate.pending()
                            ? "&eOpening committed. One or more rewards are waiting in &f/crates claims&e."
                            : "&aOpening complete. &f" + aggregate.primaryName());
                })).exceptionally(error -> {
                    // Failure handling unwraps and logs the cause, then reports it as an event and
                    // a webhook. The opening is cancelled only while it is still RESERVED, which
                    // returns the reserved credits; a ROLLED or DELIVERING opening is left for
                    // reconcile. The trailing whenComplete releases the flight after this branch.
                    StellarMetrics.failed();
                    Throwable cause = unwrap(error);
                    UUID failedId = committedId.get();
                    StellarCrates.LOGGER.warn("Opening {} for {} failed", failedId,
                            player.getGameProfile().getName(), cause);
                    serverExecute(() -> NeoForge.EVENT_BUS.post(new CrateEvents.Failed(
                            failedId, player, crate, quantity, clean(cause.getMessage()))));
                    WebhookDispatcher.emit("opening.failed", Map.of(
                            "opening", failedId.toString(), "player", player.getUUID().toString(),
                            "crate", crate.id(), "reason", clean(cause.getMessage())));
                    // The record is read again because the failure may have happened after the
                    // state moved past RESERVED.
                    requireStorage().opening(scope(), failedId).thenAccept(record -> record.ifPresent(opening -> {
                        if (opening.state() == CrateModels.OpeningState.RESERVED) {
                            requireStorage().cancel(scope(), failedId, opening.creditId(), "system", clean(cause.getMessage()));
                        }
                    }));
                    // The menu is redrawn with the previous opening summary and the failure text.
                    serverExecute(() -> {
                        String failure = "Opening failed safely: " + clean(cause.getMessage());
                        message(player, "&c" + failure);
                        sendState(player, "opening", crate.id(),
                                LAST_OPENING.getOrDefault(player.getUUID(), OpeningSummary.EMPTY), failure);
                    });
                    return null;
                }).whenComplete((ignored, error) -> finishFlight(player));
    }

    /**
     * Reserves one crate's cost and stores candidate plans the player picks from later; nothing is
     * delivered here. selectDraft, called by the player or on timeout, later commits one
     * candidate. Failure cancels the reservation only while the opening lacks the draft marker.
     */
    private static void beginDraft(ServerPlayer player, CrateModels.CrateDefinition crate,
            CrateModels.RiskOption risk, String idempotencySource, UUID openingId, long openingStartedNanos) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        // Claims the flight here because open returns before its own IN_FLIGHT step for draft
        // crates.
        if (!IN_FLIGHT.add(player.getUUID())) {
            message(player, "&eAn opening or reward draft is already being processed for you.");
            return;
        }
        if (ACTIVE.incrementAndGet() > catalog.engine().maxConcurrent()) {
            finishFlight(player);
            message(player, "&eThe observatory is at capacity. Try again in a moment.");
            return;
        }
        // The ":draft" suffix keeps draft reservations apart from plain openings of the same crate
        // under the same nonce.
        String idempotency = safeIdempotency(player, crate.id() + ":draft"
                + (risk == null ? "" : ":risk:" + risk.id()), 1, idempotencySource, openingId);
        // Quantity is fixed at one, so the lane cost is the whole cost.
        long cost = riskCost(crate.cost(), risk);
        Map<String, Long> configuredStock = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        // Only one pending draft is allowed per player. An existing draft fails the request before
        // the view is loaded.
        requireStorage().pendingDraft(scope(), player.getUUID())
                .thenCompose(existing -> {
                    if (existing.isPresent()) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Finish your existing reward draft before opening another crate"));
                    }
                    return requireStorage()
                            .view(scope(), player.getUUID(), catalog.engine().historyLimit(),
                                    catalog.engine().claimLimit())
                            .thenCombine(requireStorage().stock(scope(), configuredStock),
                                    (view, stock) -> new PlayerAndStock(view, stock,
                                            CrateModels.UpgradeProgress.empty(crate.id(), crate.upgrades().mode())))
                            .thenCompose(state -> requireStorage().upgradeProgress(
                                            scope(), crate.id(), player.getUUID(), crate.upgrades().mode())
                                    .thenApply(progress -> new PlayerAndStock(state.view(), state.stock(), progress)));
                })
                .thenCompose(state -> {
                    CrateModels.CrateDefinition active = activeCrate(crate, state.upgrade(), risk);
                    validatePlayerState(player, active, 1, state.view());
                    int pityBefore = state.view().pity().getOrDefault(crate.pity().group(), 0);
                    return requireStorage().reserve(scope(), openingId, player.getUUID(), crate.id(),
                            catalog.revision(), CreditRouter.spendAccounts(crate), 1, cost,
                            idempotency, actor(player), "Reward draft " + crate.id())
                            .thenCompose(opening -> {
                                // A returned record in any state other than RESERVED or CREATED is
                                // refused. Drafts do not reuse stored plans at this step.
                                if (opening.state() != CrateModels.OpeningState.RESERVED
                                        && opening.state() != CrateModels.OpeningState.CREATED) {
                                    return CompletableFuture.failedFuture(new IllegalStateException(
                                            "Reward draft opening is in state " + opening.state()));
                                }
                                // Candidates are rolled on the server thread, then stored with an
                                // expiry of now plus timeoutSeconds; for example 60 seconds adds
                                // 60,000 ms.
                                return serverTask(() -> generateDraftCandidates(
                                        player, catalog, active, opening, state.view(),
                                        state.stock(), pityBefore, crate.features().draft().choices()))
                                        .thenCompose(candidates -> requireStorage().createDraft(
                                                scope(), opening.id(), player.getUUID(), crate.id(),
                                                candidates, state.stock(), System.currentTimeMillis()
                                                        + crate.features().draft().timeoutSeconds() * 1_000L));
                            });
                })
                .thenAccept(draft -> serverExecute(() -> {
                    StellarMetrics.reserved();
                    message(player, "&bChoose one of the server-generated rewards. Your credit is safely reserved.");
                    // Compatible clients with the client permission get menu state. Other players
                    // get OPENER's fallback view.
                    if (CLIENTS.hasCompatible(player.getUUID())
                            && CratePermissions.has(player, CratePermissions.CLIENT)) {
                        // The cosmic_selection theme turns on cinematic protection. It is released
                        // on selection, on failure or at logout.
                        if ("cosmic_selection".equalsIgnoreCase(crate.theme())) {
                            CinematicProtectionService.activate(player);
                        }
                        sendState(player, "opening", crate.id(), OpeningSummary.EMPTY,
                                "Choose one reward before the draft timer expires.");
                    } else {
                        OPENER.openFallback(player, "opening", crate.id());
                    }
                }))
                .exceptionally(error -> {
                    Throwable cause = unwrap(error);
                    StellarCrates.LOGGER.warn(
                            "Reward draft {} for {} failed", openingId, player.getGameProfile().getName(), cause);
                    // Cancels only a still-RESERVED opening whose failure field is not "draft",
                    // the marker isDraftOpening reads. An opening carrying that marker is left for
                    // reconcile and login recovery.
                    requireStorage().opening(scope(), openingId).thenAccept(record -> record.ifPresent(opening -> {
                        if (opening.state() == CrateModels.OpeningState.RESERVED
                                && !"draft".equals(opening.failure())) {
                            requireStorage().cancel(scope(), opening.id(), opening.creditId(),
                                    "system", clean(cause.getMessage()));
                        }
                    }));
                    serverExecute(() -> {
                        CinematicProtectionService.release(player);
                        StellarMetrics.failed();
                        message(player, "&cReward draft failed safely: &f" + clean(cause.getMessage()));
                        sendState(player, "opening", crate.id(), OpeningSummary.EMPTY,
                                "Reward draft failed safely: " + clean(cause.getMessage()));
                    });
                    return null;
                })
                .whenComplete((ignored, error) -> finishFlight(player));
    }

    /**
     * Rolls single-quantity plans until choiceCount are collected or the attempt budget is spent.
     * Every candidate shares the opening id and the pityBefore value, and each has its own seed.
     * No multiplier from getPokedexMultiplier and no catalyst pools are passed, unlike open().
     */
    private static List<CrateModels.RollPlan> generateDraftCandidates(
            ServerPlayer player, CrateModels.CatalogSnapshot catalog, CrateModels.CrateDefinition crate,
            CrateModels.OpeningRecord opening, CrateModels.PlayerView view,
            Map<String, Long> stock, int pityBefore, int choiceCount) {
        Set<String> permissions = poolPermissions(catalog, crate).stream()
                .filter(permission -> CratePermissions.has(player, permission))
                .collect(Collectors.toSet());
        Map<String, Integer> winCounts = new LinkedHashMap<>();
        view.pity().forEach((key, value) -> {
            if (key.startsWith("_win_limit:")) winCounts.put(key.substring(11), value);
        });
        List<CrateModels.RollPlan> candidates = new ArrayList<>();
        Set<String> primaryRewards = new LinkedHashSet<>();
        int attempts = 0;
        // Duplicate primary rewards are skipped for the first attempts, then accepted to fill the draft.
        while (candidates.size() < choiceCount && attempts++ < choiceCount * 12) {
            long seed = PROBABILITY.productionSeed();
            ProbabilityEngine.RollResult rolled = PROBABILITY.roll(catalog, crate, 1, pityBefore,
                    new ProbabilityEngine.ProbabilityContext(permissions, Set.of(), stock, winCounts, null, null),
                    seed);
            List<CrateModels.RolledReward> materialized = REWARDS.materialize(
                    player, catalog, opening.id(), rolled.rewards());
            // A roll that materialises nothing still uses up an attempt.
            if (materialized.isEmpty()) {
                continue;
            }
            // The first rolled reward identifies the candidate, both for duplicate checks and for
            // the choice shown in draftSummary.
            String primary = materialized.get(0).rewardId();
            if (!primaryRewards.add(primary) && attempts <= choiceCount * 8) {
                continue;
            }
            candidates.add(new CrateModels.RollPlan(opening.id(), player.getUUID(), crate.id(),
                    catalog.revision(), seed, rolled.seedFingerprint(), materialized,
                    crate.pity().group(), pityBefore, rolled.pityAfter()));
        }
        // With fewer than two candidates there is nothing to choose between. The exception fails
        // the serverTask future, which beginDraft or rerollDraft then reports.
        if (candidates.size() < 2) {
            throw new IllegalStateException("The configured pools cannot produce a safe reward draft");
        }
        // Returned as an immutable copy before it is stored.
        return List.copyOf(candidates);
    }

    /**
     * Replaces a pending draft's candidates with fresh ones; storage's rerollDraft does the
     * charging and counting. Drafts on risk-lane crates, drafts with no rerolls left, and drafts
     * no longer pending under a RESERVED opening are refused.
     */
    private static void rerollDraft(ServerPlayer player, String rawOpeningId) {
        UUID openingId;
        try {
            openingId = UUID.fromString(rawOpeningId);
        } catch (IllegalArgumentException invalid) {
            message(player, "&cInvalid reward draft reference.");
            return;
        }
        if (!IN_FLIGHT.add(player.getUUID())) {
            message(player, "&eA crate transaction is already being processed for you.");
            return;
        }
        // The slot counts toward ACTIVE so that finishFlight's decrement at the end balances it.
        ACTIVE.incrementAndGet();
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        Map<String, Long> configuredStock = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        // The draft and its opening are read in parallel and paired in one record.
        requireStorage().draft(scope(), openingId)
                .thenCombine(requireStorage().opening(scope(), openingId), DraftAndOpening::new)
                .thenCompose(state -> {
                    CrateModels.DraftRecord draft = state.draft()
                            .orElseThrow(() -> new IllegalArgumentException("Reward draft not found"));
                    CrateModels.OpeningRecord opening = state.opening()
                            .orElseThrow(() -> new IllegalArgumentException("Opening not found"));
                    // Both records must belong to the caller, so a known draft id alone does not
                    // let another player act on it.
                    if (!draft.playerId().equals(player.getUUID()) || !opening.playerId().equals(player.getUUID())) {
                        return CompletableFuture.failedFuture(
                                new IllegalArgumentException("That reward draft does not belong to you"));
                    }
                    CrateModels.CrateDefinition crate = catalog.crates().get(draft.crateId());
                    if (crate == null || !crate.features().draft().enabled()) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Draft crate definition is unavailable"));
                    }
                    CrateModels.RewardDraftDefinition definition = crate.features().draft();
                    // Example: with 2 rerolls allowed and 2 used, the request is refused. Storage
                    // also receives the used count and the limit for its own check.
                    if (definition.rerolls() <= draft.rerollsUsed()) {
                        return CompletableFuture.failedFuture(new IllegalStateException("No reward-draft rerolls remain"));
                    }
                    if (crate.features().riskReveal().enabled()) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Risk-lane drafts cannot be rerolled"));
                    }
                    if (!draft.pending() || opening.state() != CrateModels.OpeningState.RESERVED) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "That reward draft is no longer pending"));
                    }
                    // Candidates from generateDraftCandidates share one pityBefore, so the first
                    // stored candidate supplies it. It is zero if there are no candidates.
                    int pityBefore = draft.candidates().isEmpty()
                            ? 0 : draft.candidates().get(0).pityBefore();
                    return requireStorage().view(scope(), player.getUUID(),
                                    catalog.engine().historyLimit(), catalog.engine().claimLimit())
                            .thenCombine(requireStorage().stock(scope(), configuredStock), PlayerAndStock::new)
                            .thenCompose(base -> requireStorage()
                                    .upgradeProgress(scope(), crate.id(), player.getUUID(), crate.upgrades().mode())
                                    .thenApply(progress -> new DraftRerollContext(
                                            draft, opening, crate, base.view(), base.stock(), progress, pityBefore)));
                })
                .thenCompose(context -> {
                    // Upgrades apply but no lane, which matches the refusal of risk-lane rerolls
                    // above.
                    CrateModels.CrateDefinition active = activeCrate(context.crate(), context.upgrade(), null);
                    // The new candidates, reroll credit, cost and new expiry go to storage, which
                    // returns the updated draft used for the menu update.
                    return serverTask(() -> generateDraftCandidates(
                                    player, catalog, active, context.opening(), context.view(),
                                    context.stock(), context.pityBefore(), active.features().draft().choices()))
                            .thenCompose(candidates -> requireStorage().rerollDraft(
                                    scope(), openingId, player.getUUID(), candidates, context.stock(),
                                    context.draft().rerollsUsed(), active.features().draft().rerolls(),
                                    active.features().draft().rerollCreditId(),
                                    active.features().draft().rerollCost(),
                                    System.currentTimeMillis()
                                            + active.features().draft().timeoutSeconds() * 1_000L,
                                    actor(player)));
                })
                .thenAccept(updated -> serverExecute(() -> {
                    message(player, "&bThe constellation shifted. New server-generated choices are ready.");
                    sendState(player, "opening", updated.crateId(), OpeningSummary.EMPTY,
                            "The constellation shifted. Choose one of the new rewards.");
                }))
                .exceptionally(error -> {
                    Throwable cause = unwrap(error);
                    StellarCrates.LOGGER.warn("Unable to reroll reward draft {} for {}", openingId,
                            player.getGameProfile().getName(), cause);
                    serverExecute(() -> {
                        message(player, "&cReward draft reroll failed safely: &f"
                                + clean(cause.getMessage()));
                        // On failure the opening view is sent with no crate selected.
                        sendState(player, "opening", "", OpeningSummary.EMPTY,
                                "Reward draft reroll failed safely: " + clean(cause.getMessage()));
                    });
                    return null;
                })
                .whenComplete((ignored, error) -> finishFlight(player));
    }

    /**
     * Commits one draft candidate and delivers it. A timeout call, or a draft past expiresAt,
     * ignores the requested index and uses timeoutDraftChoice. An opening already COMPLETED yields
     * a delivery with no plan, reported as already completed. A ROLLED or DELIVERING opening
     * resumes its stored plan rather than the chosen candidate.
     */
    private static void selectDraft(
            ServerPlayer player, String rawOpeningId, int requestedChoice, boolean timeout) {
        UUID openingId;
        try {
            openingId = UUID.fromString(rawOpeningId);
        } catch (IllegalArgumentException invalid) {
            message(player, "&cInvalid reward draft reference.");
            return;
        }
        // A timeout-driven call stays silent when the player is busy. reconcile tries again on a
        // later pass while the draft opening is still RESERVED.
        if (!IN_FLIGHT.add(player.getUUID())) {
            if (!timeout) {
                message(player, "&eA crate transaction is already being processed for you.");
            }
            return;
        }
        ACTIVE.incrementAndGet();
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        requireStorage().draft(scope(), openingId)
                .thenCombine(requireStorage().opening(scope(), openingId), DraftAndOpening::new)
                .thenCompose(state -> {
                    CrateModels.DraftRecord draft = state.draft()
                            .orElseThrow(() -> new IllegalArgumentException("Reward draft not found"));
                    CrateModels.OpeningRecord opening = state.opening()
                            .orElseThrow(() -> new IllegalArgumentException("Opening not found"));
                    if (!draft.playerId().equals(player.getUUID()) || !opening.playerId().equals(player.getUUID())) {
                        return CompletableFuture.failedFuture(
                                new IllegalArgumentException("That reward draft does not belong to you"));
                    }
                    CrateModels.CrateDefinition crate = catalog.crates().get(draft.crateId());
                    if (crate == null || !crate.features().draft().enabled()) {
                        return CompletableFuture.failedFuture(
                                new IllegalStateException("Draft crate definition is unavailable"));
                    }
                    if (opening.state() == CrateModels.OpeningState.COMPLETED) {
                        return CompletableFuture.completedFuture(
                                new DraftDelivery(crate, opening, null, null));
                    }
                    int choice = requestedChoice;
                    // An expired draft uses the timeout choice even when the player sent a pick.
                    // reconcile and recovery pass -1 together with timeout set to true.
                    if (timeout || System.currentTimeMillis() > draft.expiresAt()) {
                        choice = timeoutDraftChoice(crate, draft);
                    }
                    // The range check rejects a negative index and any index past the stored
                    // candidates.
                    if (choice < 0 || choice >= draft.candidates().size()) {
                        return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid reward draft choice"));
                    }
                    CrateModels.RollPlan plan = draft.candidates().get(choice);
                    if (opening.state() == CrateModels.OpeningState.ROLLED
                            || opening.state() == CrateModels.OpeningState.DELIVERING) {
                        CrateModels.RollPlan stored = RewardEngine.GSON.fromJson(
                                opening.resultJson(), CrateModels.RollPlan.class);
                        if (stored == null || !opening.id().equals(stored.openingId())) {
                            return CompletableFuture.failedFuture(new IllegalStateException(
                                    "Stored draft result failed identity validation"));
                        }
                        return CompletableFuture.completedFuture(new DraftDelivery(crate, opening, stored, null));
                    }
                    // Usage is counted from the chosen candidate only, so rewards of discarded
                    // candidates consume no stock.
                    Map<String, Long> usage = plan.rewards().stream()
                            .collect(Collectors.groupingBy(CrateModels.RolledReward::rewardId,
                                    LinkedHashMap::new, Collectors.counting()));
                    int committedChoice = choice;
                    return requireStorage().view(scope(), player.getUUID(),
                                    catalog.engine().historyLimit(), catalog.engine().claimLimit())
                            .thenCompose(view -> {
                                // Same pity and win-limit rule as open(), computed by
                                // pityUpdates().
                                Map<String, Integer> pityUpdates = pityUpdates(
                                        crate, plan, view, usage, catalog);
                                String summary = plan.rewards().stream()
                                        .map(CrateModels.RolledReward::displayName)
                                        .distinct().limit(8).collect(Collectors.joining(", "));
                                // commitDraft stores the choice, plan, pity updates and stock
                                // usage before delivery starts.
                                return requireStorage().commitDraft(scope(), opening.id(), player.getUUID(),
                                        committedChoice, plan.seed(), RewardEngine.GSON.toJson(plan), summary,
                                        highestRarity(plan.rewards()), pityUpdates, usage)
                                        .thenApply(ignored -> new DraftDelivery(crate, opening, plan, view));
                            });
                })
                .thenCompose(delivery -> {
                    // A null plan means the opening was already COMPLETED, so nothing is
                    // delivered.
                    if (delivery.plan() == null) {
                        return CompletableFuture.completedFuture(new CompletedDraft(delivery, null, null));
                    }
                    // Same post-delivery order as open(). Fortune is computed from the plan's
                    // rewards, and upgrade XP is given for quantity one.
                    return deliverAll(player, delivery.opening(), delivery.plan(), 0,
                            DeliveryAggregate.start(delivery.plan()))
                            .thenCompose(aggregate -> ensureOpeningReceipt(
                                    delivery.crate(), delivery.opening().id()).thenCompose(receipt -> awardFortune(
                                            player, delivery.crate(), delivery.plan(), delivery.opening().id())
                                            .thenCompose(ignored -> requireStorage().complete(scope(), delivery.opening().id(),
                                                    delivery.opening().creditId(), actor(player)))
                                            .thenCompose(ignored -> awardUpgradeXp(
                                                    player, delivery.crate(), 1, delivery.opening().id()))
                                            .thenCompose(ignored -> finalizeCommittedItems(player, aggregate))
                                            .thenApply(done -> new CompletedDraft(delivery, done, receipt))));
                })
                .thenAccept(completed -> serverExecute(() -> {
                    // On the cosmic_selection theme, protection is released after a delay rather
                    // than at once.
                    if ("cosmic_selection".equalsIgnoreCase(completed.delivery().crate().theme())) {
                        CinematicProtectionService.releaseAfter(player, 9_000L);
                    }
                    if (completed.aggregate() == null) {
                        sendState(player, "opening", completed.delivery().crate().id(),
                                LAST_OPENING.getOrDefault(player.getUUID(), OpeningSummary.EMPTY),
                                "That reward draft was already completed.");
                        return;
                    }
                    DeliveryAggregate aggregate = completed.aggregate();
                    CrateModels.CrateDefinition crate = completed.delivery().crate();
                    OpeningSummary summary = withReceipt(openingSummary(
                            aggregate.openingId(), crate, 1, aggregate), completed.receipt());
                    LAST_OPENING.put(player.getUUID(), summary);
                    // Draft openings do not carry a start time into this step, so 0 is passed to
                    // the completion metric.
                    StellarMetrics.completed(0L);
                    NeoForge.EVENT_BUS.post(new CrateEvents.Completed(aggregate.openingId(),
                            player, crate, 1, aggregate.pending()));
                    if (CLIENTS.hasCompatible(player.getUUID())
                            && CratePermissions.has(player, CratePermissions.CLIENT)) {
                        sendState(player, "opening", crate.id(), summary,
                                aggregate.pending()
                                        ? "Your selected reward is waiting in claims."
                                        : "Your selected reward was delivered safely.");
                    } else {
                        OPENER.openFallback(player, "opening", crate.id());
                    }
                    message(player, "&aReward selected: &f" + aggregate.primaryName());
                }))
                .exceptionally(error -> {
                    // The opening is not cancelled here. A draft that failed to commit stays for a
                    // later pick or for reconcile.
                    Throwable cause = unwrap(error);
                    StellarCrates.LOGGER.warn("Unable to commit reward draft {} for {}", openingId,
                            player.getGameProfile().getName(), cause);
                    serverExecute(() -> {
                        CinematicProtectionService.release(player);
                        message(player, "&cReward selection failed safely: &f" + clean(cause.getMessage()));
                        sendState(player, "opening", "", OpeningSummary.EMPTY,
                                "Reward selection failed safely: " + clean(cause.getMessage()));
                    });
                    return null;
                })
                .whenComplete((ignored, error) -> finishFlight(player));
    }

    /**
     * Shared rule: the crate's pity group gets pityAfter when it changed, and each used reward
     * with a uniqueLimit gets its stored win count plus the amount used. For example, 1 stored and
     * 2 used writes 3.
     */
    private static Map<String, Integer> pityUpdates(
            CrateModels.CrateDefinition crate, CrateModels.RollPlan plan,
            CrateModels.PlayerView view, Map<String, Long> usage, CrateModels.CatalogSnapshot catalog) {
        Map<String, Integer> updates = new LinkedHashMap<>();
        if (!crate.pity().group().isBlank() && plan.pityBefore() != plan.pityAfter()) {
            updates.put(crate.pity().group(), plan.pityAfter());
        }
        usage.forEach((rewardId, consumed) -> {
            CrateModels.RewardDefinition reward = catalog.rewards().get(rewardId);
            if (reward != null && reward.uniqueLimit() > 0) {
                int before = view.pity().getOrDefault("_win_limit:" + rewardId, 0);
                updates.put("_win_limit:" + rewardId, before + consumed.intValue());
            }
        });
        return updates;
    }

    /**
     * Path for players without the custom client. The draft's crate must still exist, have drafts
     * enabled and allow fallback before the pick is passed to selectDraft.
     */
    public static void selectDraftFallback(ServerPlayer player, String openingId, int choice) {
        UUID id;
        try {
            id = UUID.fromString(openingId);
        } catch (IllegalArgumentException invalid) {
            message(player, "&cInvalid reward draft reference.");
            return;
        }
        requireStorage().draft(scope(), id).thenAccept(found -> serverExecute(() -> {
            // A missing draft and a missing crate both end as a null crate, which leads to the
            // refusal message.
            CrateModels.CrateDefinition crate = found.map(CrateModels.DraftRecord::crateId)
                    .map(ConfigManager.snapshot().crates()::get).orElse(null);
            if (crate == null || !crate.features().draft().enabled()
                    || !crate.features().draft().allowFallback()) {
                message(player, "&cThis reward draft requires StellarEngine or is no longer available.");
                return;
            }
            selectDraft(player, openingId, choice, false);
        }));
    }

    /**
     * Chooses the index used when a draft expires. "last" takes the final candidate. "random" uses
     * the opening id's hashCode modulo the count, so the same draft gives the same index every
     * time. "highest" and "best" take the highest rarity rank. Any other value takes index 0.
     */
    private static int timeoutDraftChoice(
            CrateModels.CrateDefinition crate, CrateModels.DraftRecord draft) {
        return switch (crate.features().draft().timeoutSelection()) {
            case "last" -> draft.candidates().size() - 1;
            // floorMod keeps the result between 0 and size-1 even for a negative hashCode; for
            // example -7 with 3 candidates gives 2.
            case "random" -> Math.floorMod(draft.openingId().hashCode(), draft.candidates().size());
            case "highest", "best" -> {
                int best = 0;
                int rank = Integer.MIN_VALUE;
                for (int index = 0; index < draft.candidates().size(); index++) {
                    int candidateRank = rarityRank(highestRarity(draft.candidates().get(index).rewards()));
                    // Strict greater-than keeps the earliest candidate among equal ranks.
                    if (candidateRank > rank) {
                        rank = candidateRank;
                        best = index;
                    }
                }
                yield best;
            }
            default -> 0;
        };
    }

    /**
     * A sponsor pays one server-all credit to give each online player a crate. After the usual
     * checks, the sponsor takes IN_FLIGHT and a slot, storage reserves one opening per recipient
     * under a group id, and the recipients are processed one after another.
     */
    public static void openForServer(ServerPlayer sponsor, String rawCrateId, String idempotencySource) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        String crateId = namespaced(rawCrateId);
        CrateModels.CrateDefinition crate = catalog.crates().get(crateId);
        if (crate == null) {
            message(sponsor, "&cUnknown crate: &f" + clean(rawCrateId));
            return;
        }
        if (!catalog.engine().enabled()) {
            message(sponsor, "&cStellarCrates is currently disabled.");
            return;
        }
        if (!CratePermissions.has(sponsor, CratePermissions.OPEN)
                || !CratePermissions.hasAll(sponsor, crate.permissions())) {
            message(sponsor, "&cYou do not have permission to activate this crate.");
            return;
        }
        if (!crate.availableAt(System.currentTimeMillis())) {
            message(sponsor, "&cThat crate is not currently available.");
            return;
        }
        if (!IN_FLIGHT.add(sponsor.getUUID())) {
            message(sponsor, "&eAn opening is already being processed for you.");
            return;
        }
        if (ACTIVE.incrementAndGet() > catalog.engine().maxConcurrent()) {
            finishFlight(sponsor);
            message(sponsor, "&eThe observatory is at capacity. Try again in a moment.");
            return;
        }
        // Recipients are online players that are not disconnected, deduplicated by UUID.
        List<UUID> recipients = server.getPlayerList().getPlayers().stream()
                .filter(player -> !player.hasDisconnected())
                .map(Entity::getUUID).distinct().toList();
        // The sponsor must be among the recipients. An empty recipient list also aborts before
        // storage is touched.
        if (recipients.isEmpty() || !recipients.contains(sponsor.getUUID())) {
            finishFlight(sponsor);
            message(sponsor, "&cNo online recipients were available.");
            return;
        }
        String creditId = CreditRouter.serverAllCreditId(crate);
        // fallbackGroup matters only when the client nonce is missing. It then makes the
        // idempotency key unique.
        UUID fallbackGroup = UUID.randomUUID();
        String idempotency = safeIdempotency(sponsor, crateId + ":server_all",
                1, idempotencySource, fallbackGroup);
        // nameUUIDFromBytes derives a name-based UUID from the key. The same request therefore
        // maps to the same group id, and storage can report that it already exists.
        UUID groupId = UUID.nameUUIDFromBytes(
                ("stellarcrates:server-all:" + idempotency).getBytes(StandardCharsets.UTF_8));
        // The creditId from CreditRouter is charged once for the whole group, and each recipient
        // gets its own opening record in the reservation.
        requireStorage().reserveServerAll(scope(), groupId, sponsor.getUUID(), recipients,
                crate.id(), catalog.revision(), creditId, idempotency, actor(sponsor),
                "Server-wide opening of " + crate.id())
                .thenApply(reservation -> {
                    // The announcement and ceremony start only for a newly created reservation,
                    // not for a repeated request.
                    if (reservation.created()) {
                        serverExecute(() -> {
                            announceServerAll(sponsor, crate, reservation.openings().size(), creditId);
                            CrateCeremonies.serverStart(sponsor, crate, reservation.openings());
                        });
                    }
                    serverExecute(() -> {
                        message(sponsor, reservation.created()
                                ? "&aServer-wide opening committed for &f" + reservation.openings().size()
                                + "&a online player(s)."
                                : "&eThat server-wide opening was already committed; resuming delivery.");
                        sendState(sponsor, "opening", crate.id(), LAST_OPENING.getOrDefault(
                                sponsor.getUUID(), OpeningSummary.EMPTY), "Server-wide rewards are being delivered safely.");
                    });
                    return reservation;
                })
                .exceptionally(error -> {
                    // A failed reservation returns null, so the later thenAccept has no queue to
                    // process.
                    Throwable cause = unwrap(error);
                    StellarCrates.LOGGER.warn("Server-wide opening of {} by {} failed safely", crate.id(),
                            sponsor.getGameProfile().getName(), cause);
                    serverExecute(() -> {
                        String failure = "Server-wide opening failed safely: " + clean(cause.getMessage());
                        message(sponsor, "&c" + failure);
                        sendState(sponsor, "opening", crate.id(), OpeningSummary.EMPTY, failure);
                    });
                    return null;
                })
                .whenComplete((ignored, error) -> finishFlight(sponsor))
                // Delivery resumes in both cases, so openings left from an earlier attempt are
                // picked up. It starts once the sponsor is released, or the sponsor, who is a
                // recipient too, would be skipped as busy.
                .thenAccept(reservation -> {
                    if (reservation != null) processServerAllQueue(reservation.openings());
                });
    }

    /**
     * Fills the %player%, %crate%, %online% and %credit% placeholders with cleaned values, showing
     * a negative count as 0. The line is broadcast to every online player and a webhook is
     * emitted. Nothing happens when announcements are disabled.
     */
    private static void announceServerAll(
            ServerPlayer sponsor, CrateModels.CrateDefinition crate, int online, String creditId) {
        CrateModels.EngineConfig engine = ConfigManager.snapshot().engine();
        if (!engine.serverAllAnnouncementEnabled()) {
            return;
        }
        String rendered = engine.serverAllAnnouncementMessage()
                .replace("%player%", clean(sponsor.getGameProfile().getName()))
                .replace("%crate%", clean(crate.title()))
                .replace("%online%", Integer.toString(Math.max(0, online)))
                .replace("%credit%", clean(creditId));
        server.getPlayerList().getPlayers().forEach(player ->
                player.sendSystemMessage(ColorTranslator.translate(rendered)));
        WebhookDispatcher.emit("opening.server_all", Map.of(
                "player", sponsor.getUUID().toString(), "crate", crate.id(),
                "credit", creditId, "recipients", online));
    }

    /**
     * Chains the recipients one after another. Each step looks the player up on the server thread,
     * skips offline players and processes the opening. handle() logs a failure and turns it into
     * null, so the chain moves on to the next recipient. A skipped or failed opening stays in
     * storage, where reconcile picks up RESERVED server-all openings.
     */
    private static void processServerAllQueue(List<CrateModels.OpeningRecord> openings) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (CrateModels.OpeningRecord opening : openings) {
            // Each link waits for the previous one, so recipients are never processed concurrently
            // by this queue.
            chain = chain.thenCompose(ignored -> serverTask(() ->
                            server.getPlayerList().getPlayer(opening.playerId())))
                    .thenCompose(player -> player == null
                            ? CompletableFuture.completedFuture(null)
                            : processServerAllOpening(player, opening))
                    .handle((ignored, error) -> {
                        if (error != null) {
                            StellarCrates.LOGGER.warn("Server-wide recipient opening {} is pending recovery",
                                    opening.id(), unwrap(error));
                        }
                        return null;
                    });
        }
    }

    /**
     * Rolls and delivers one recipient's reserved opening at quantity one. Stored plans are
     * resumed, COMPLETED openings finish without reporting, and any other state except RESERVED
     * fails.
     */
    private static CompletableFuture<Void> processServerAllOpening(
            ServerPlayer player, CrateModels.OpeningRecord opening) {
        // A busy recipient returns a normal completion, so the queue moves on and the opening
        // remains as it was for recovery.
        if (!IN_FLIGHT.add(player.getUUID())) {
            return CompletableFuture.completedFuture(null);
        }
        ACTIVE.incrementAndGet();
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        CrateModels.CrateDefinition crate = catalog.crates().get(opening.crateId());
        if (crate == null) {
            finishFlight(player);
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Crate definition is unavailable: " + opening.crateId()));
        }
        Map<String, Long> configuredStock = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        CompletableFuture<PlayerAndStock> preparation = requireStorage()
                .view(scope(), player.getUUID(), catalog.engine().historyLimit(), catalog.engine().claimLimit())
                .thenCombine(requireStorage().stock(scope(), configuredStock),
                        (view, stock) -> new PlayerAndStock(view, stock,
                                CrateModels.UpgradeProgress.empty(crate.id(), crate.upgrades().mode())))
                .thenCompose(state -> requireStorage().upgradeProgress(
                                scope(), crate.id(), player.getUUID(), crate.upgrades().mode())
                        .thenApply(progress -> new PlayerAndStock(state.view(), state.stock(), progress)));
        CompletableFuture<DeliveryAggregate> work = preparation.thenCompose(state -> {
            // A plan already committed by an earlier attempt is delivered again as stored, not
            // rolled afresh.
            if (opening.state() == CrateModels.OpeningState.ROLLED
                    || opening.state() == CrateModels.OpeningState.DELIVERING) {
                CrateModels.RollPlan stored = RewardEngine.GSON.fromJson(
                        opening.resultJson(), CrateModels.RollPlan.class);
                if (stored == null || !opening.id().equals(stored.openingId())) {
                    return CompletableFuture.failedFuture(new IllegalStateException(
                            "Stored server-wide plan failed identity check"));
                }
                return deliverAll(player, opening, stored, 0, DeliveryAggregate.start(stored));
            }
            if (opening.state() == CrateModels.OpeningState.COMPLETED) {
                return CompletableFuture.completedFuture(null);
            }
            if (opening.state() != CrateModels.OpeningState.RESERVED) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Invalid server-wide opening state " + opening.state()));
            }
            int pityBefore = state.view().pity().getOrDefault(crate.pity().group(), 0);
            return serverTask(() -> {
                long seed = PROBABILITY.productionSeed();
                // Upgrades apply, but no risk lane, catalyst or multiplier from
                // getPokedexMultiplier, unlike open().
                CrateModels.CrateDefinition activeCrate = upgradedCrate(crate, state.upgrade());
                Set<String> permissions = poolPermissions(catalog, activeCrate).stream()
                        .filter(permission -> CratePermissions.has(player, permission))
                        .collect(Collectors.toSet());
                Map<String, Integer> winCounts = new LinkedHashMap<>();
                state.view().pity().forEach((key, value) -> {
                    if (key.startsWith("_win_limit:")) {
                        winCounts.put(key.substring(11), value);
                    }
                });
                ProbabilityEngine.RollResult rolled = PROBABILITY.roll(catalog, activeCrate, 1, pityBefore,
                        new ProbabilityEngine.ProbabilityContext(permissions, Set.of(), state.stock(), winCounts, null, null),
                        seed);
                List<CrateModels.RolledReward> rewards = REWARDS.materialize(
                        player, catalog, opening.id(), rolled.rewards());
                CrateModels.RollPlan plan = new CrateModels.RollPlan(opening.id(), player.getUUID(), crate.id(),
                        catalog.revision(), seed, rolled.seedFingerprint(), rewards, crate.pity().group(),
                        pityBefore, rolled.pityAfter());
                return new PreparedOpening(opening, plan, state.stock(), false, state.view());
            }).thenCompose(prepared -> commitServerAllRoll(player, crate, catalog, prepared))
                    .thenCompose(prepared -> deliverAll(player, prepared.opening(), prepared.plan(), 0,
                            DeliveryAggregate.start(prepared.plan())));
        });
        // A null aggregate marks an already completed opening and skips the receipt and completion
        // steps.
        return work.thenCompose(aggregate -> {
            if (aggregate == null) {
                return CompletableFuture.completedFuture(new AggregateAndReceipt(null, null));
            }
            // Completion is recorded under the actor "server-all" with the opening's own credit
            // id, not the crate credit.
            return ensureOpeningReceipt(crate, aggregate.openingId())
                    .thenCompose(receipt -> awardFortune(player, crate, aggregate.rewards(), aggregate.openingId())
                            .thenCompose(ignored -> requireStorage().complete(
                                    scope(), aggregate.openingId(), opening.creditId(), "server-all"))
                            .thenCompose(ignored -> awardUpgradeXp(player, crate, 1, aggregate.openingId()))
                            .thenCompose(ignored -> finalizeCommittedItems(player, aggregate))
                            .thenApply(done -> new AggregateAndReceipt(done, receipt)));
        }).thenAccept(completed -> {
            DeliveryAggregate aggregate = completed.aggregate();
            // Nothing is reported for an opening that was already complete.
            if (aggregate == null) {
                return;
            }
            serverExecute(() -> {
                OpeningSummary summary = withReceipt(openingSummary(aggregate.openingId(), crate, 1, aggregate),
                        completed.receipt());
                LAST_OPENING.put(player.getUUID(), summary);
                CrateCeremonies.serverResult(player, summary);
                NeoForge.EVENT_BUS.post(new CrateEvents.Completed(aggregate.openingId(), player, crate, 1,
                        aggregate.pending()));
                sendState(player, "opening", crate.id(), summary,
                        aggregate.pending() ? "Your server-wide reward is waiting in claims."
                                : "Your server-wide reward was delivered safely.");
                message(player, aggregate.pending()
                        ? "&eYour server-wide reward is waiting in &f/crates claims&e."
                        : "&aServer-wide reward received: &f" + aggregate.primaryName());
            });
        }).whenComplete((ignored, error) -> finishFlight(player));
    }

    /**
     * Commits a recipient's plan with the same stock, pity and win-limit rules as open(), then
     * posts the Rolled event on the server thread. No PityChanged or StockChanged events are
     * posted on this path.
     */
    private static CompletableFuture<PreparedOpening> commitServerAllRoll(
            ServerPlayer player, CrateModels.CrateDefinition crate,
            CrateModels.CatalogSnapshot catalog, PreparedOpening prepared) {
        Map<String, Long> initial = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        Map<String, Long> usage = prepared.plan().rewards().stream().collect(Collectors.groupingBy(
                CrateModels.RolledReward::rewardId, LinkedHashMap::new, Collectors.counting()));
        Map<String, Integer> pityUpdates = new LinkedHashMap<>();
        if (!crate.pity().group().isBlank()
                && prepared.plan().pityBefore() != prepared.plan().pityAfter()) {
            pityUpdates.put(crate.pity().group(), prepared.plan().pityAfter());
        }
        usage.forEach((rewardId, consumed) -> {
            CrateModels.RewardDefinition reward = catalog.rewards().get(rewardId);
            if (reward != null && reward.uniqueLimit() > 0) {
                int before = prepared.view().pity().getOrDefault("_win_limit:" + rewardId, 0);
                pityUpdates.put("_win_limit:" + rewardId, before + consumed.intValue());
            }
        });
        String summary = prepared.plan().rewards().stream().map(CrateModels.RolledReward::displayName)
                .distinct().limit(8).collect(Collectors.joining(", "));
        return requireStorage().rolled(scope(), prepared.opening().id(), prepared.plan().seed(),
                        RewardEngine.GSON.toJson(prepared.plan()), summary,
                        highestRarity(prepared.plan().rewards()), pityUpdates, initial, usage)
                .thenCompose(ignored -> serverTask(() -> {
                    NeoForge.EVENT_BUS.post(new CrateEvents.Rolled(prepared.opening().id(), player, crate,
                            1, prepared.plan().rewards(), prepared.plan().seedFingerprint()));
                    StellarMetrics.rolled();
                    return prepared;
                }));
    }

    /**
     * Reserves nothing: a sky cache can be paid while the player has no opening in flight and the
     * engine has a free slot.
     */
    public static boolean acceptingCacheAward(ServerPlayer player) {
        // Reads the storage field directly instead of calling requireStorage, so a stopped service
        // answers false instead of throwing.
        return storage != null && !IN_FLIGHT.contains(player.getUUID())
                && ACTIVE.get() < ConfigManager.snapshot().engine().maxConcurrent();
    }

    /**
     * Pays a sky cache as a zero-cost opening whose id and idempotency key come from the award id,
     * so a repeated award returns or resumes the stored plan instead of drawing again. Each of the
     * cache's rolls is a weighted draw over its loot that still has stock and personal limit left.
     * The plan is committed before delivery, so an interrupted payout is finished by recovery and
     * undeliverable rewards wait in claims. The future completes off the server thread.
     */
    public static CompletableFuture<CrateModels.RollPlan> awardCache(ServerPlayer player, UUID awardId,
            CacheDefinition awarded, CrateModels.CatalogSnapshot catalog) {
        if (!IN_FLIGHT.add(player.getUUID())) {
            return CompletableFuture.failedFuture(new IllegalStateException("An opening is already being processed"));
        }
        if (ACTIVE.incrementAndGet() > catalog.engine().maxConcurrent()) {
            finishFlight(player);
            return CompletableFuture.failedFuture(new IllegalStateException("The observatory is at capacity"));
        }
        // Cache awards are stored under a crate id built from the cache id with the
        // "stellar_crates:cache/" prefix.
        String crateId = "stellar_crates:cache/" + awarded.id;
        CompletableFuture<CrateModels.RollPlan> work;
        try {
            List<CrateModels.RewardDefinition> rewards = cacheRewards(awarded, catalog);
            Map<String, Long> configuredStock = cacheStock(rewards);
            // The award id serves as the opening id and, with the "cache:" prefix, as the
            // idempotency key. The cost is zero, charged against the universal credit.
            work = requireStorage().reserve(scope(), awardId, player.getUUID(), crateId, catalog.revision(),
                            List.of(CreditRouter.UNIVERSAL_CREDIT_ID), 1, 0L, "cache:" + awardId, actor(player),
                            "Sky cache " + awarded.id)
                    .thenCompose(opening -> {
                        // A stored plan is never drawn again: a completed award only returns it,
                        // a rolled one finishes its delivery.
                        if (opening.state() == CrateModels.OpeningState.COMPLETED
                                || opening.state() == CrateModels.OpeningState.ROLLED
                                || opening.state() == CrateModels.OpeningState.DELIVERING) {
                            CrateModels.RollPlan stored = RewardEngine.GSON.fromJson(
                                    opening.resultJson(), CrateModels.RollPlan.class);
                            if (stored == null || !opening.id().equals(stored.openingId())) {
                                return CompletableFuture.failedFuture(new IllegalStateException(
                                        "Stored cache award failed its identity check"));
                            }
                            return opening.state() == CrateModels.OpeningState.COMPLETED
                                    ? CompletableFuture.completedFuture(stored) : deliverCache(player, opening, stored);
                        }
                        if (opening.state() != CrateModels.OpeningState.RESERVED) {
                            return CompletableFuture.failedFuture(new IllegalStateException(
                                    "Cache award is in terminal state " + opening.state()));
                        }
                        // View and stock are read fresh, so the draw respects current stock and
                        // personal win counts.
                        return requireStorage().view(scope(), player.getUUID(), catalog.engine().historyLimit(),
                                        catalog.engine().claimLimit())
                                .thenCombine(requireStorage().stock(scope(), configuredStock), PlayerAndStock::new)
                                .thenCompose(state -> serverTask(() -> {
                                    long seed = PROBABILITY.productionSeed();
                                    List<CrateModels.RolledReward> materialized = REWARDS.materialize(player, catalog,
                                            opening.id(), drawCache(awarded, rewards, state.stock(), state.view().pity(), seed));
                                    // Cache plans store no seed fingerprint and no pity group, and
                                    // their pity before and after are zero.
                                    return new PreparedOpening(opening, new CrateModels.RollPlan(opening.id(),
                                            player.getUUID(), crateId, catalog.revision(), seed, "", materialized, "", 0, 0),
                                            state.stock(), false, state.view());
                                }))
                                .thenCompose(prepared -> {
                                    // Stock usage and win-limit counters are committed with the
                                    // plan, as in open().
                                    Map<String, Long> usage = prepared.plan().rewards().stream().collect(Collectors.groupingBy(
                                            CrateModels.RolledReward::rewardId, LinkedHashMap::new, Collectors.counting()));
                                    Map<String, Integer> pityUpdates = new LinkedHashMap<>();
                                    usage.forEach((rewardId, consumed) -> {
                                        CrateModels.RewardDefinition reward = catalog.rewards().get(rewardId);
                                        if (reward != null && reward.uniqueLimit() > 0) {
                                            pityUpdates.put("_win_limit:" + rewardId, prepared.view().pity()
                                                    .getOrDefault("_win_limit:" + rewardId, 0) + consumed.intValue());
                                        }
                                    });
                                    String summary = prepared.plan().rewards().stream().map(CrateModels.RolledReward::displayName)
                                            .distinct().limit(8).collect(Collectors.joining(", "));
                                    return requireStorage().rolled(scope(), opening.id(), prepared.plan().seed(),
                                                    RewardEngine.GSON.toJson(prepared.plan()), summary,
                                                    highestRarity(prepared.plan().rewards()), pityUpdates, configuredStock, usage)
                                            .thenCompose(ignored -> deliverCache(player, opening, prepared.plan()));
                                });
                    });
        } catch (RuntimeException error) {
            // A synchronous failure, such as one thrown while building the cache rewards, releases
            // the flight here because the whenComplete below is never attached.
            finishFlight(player);
            return CompletableFuture.failedFuture(error);
        }
        // The flight is released before the cancel lookup starts, so the player is free again as
        // soon as the award settles.
        return work.whenComplete((plan, error) -> {
            finishFlight(player);
            // As in open(), only an award still RESERVED is released; a rolled one stays for
            // recovery.
            if (error != null && storage != null) {
                storage.opening(scope(), awardId).thenAccept(record -> record.ifPresent(opening -> {
                    if (opening.state() == CrateModels.OpeningState.RESERVED) {
                        storage.cancel(scope(), awardId, opening.creditId(), "system", clean(unwrap(error).getMessage()));
                    }
                }));
            }
        });
    }

    /**
     * Shows the sky cache receipt for the rewards of the plan.
     */
    public static void presentCacheAward(ServerPlayer player, CrateModels.RollPlan plan, String title) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        player.sendSystemMessage(CacheMessages.receipt(title, plan.rewards()));
    }

    /**
     * The definition's own Loot instances, not copies, that this player can still receive, so
     * callers can find them again in definition.rewards.
     */
    public static CompletableFuture<List<CacheDefinition.Loot>> availableCacheChoices(ServerPlayer player,
            CacheDefinition definition, CrateModels.CatalogSnapshot catalog) {
        try {
            List<CrateModels.RewardDefinition> rewards = cacheRewards(definition, catalog);
            return requireStorage().view(scope(), player.getUUID(), catalog.engine().historyLimit(),
                            catalog.engine().claimLimit())
                    .thenCombine(requireStorage().stock(scope(), cacheStock(rewards)), (view, stock) -> {
                        List<CacheDefinition.Loot> available = new ArrayList<>();
                        for (int index = 0; index < rewards.size(); index++) {
                            // An empty drawn map is passed because nothing has been drawn in this
                            // check.
                            if (cacheLootAvailable(rewards.get(index), stock, view.pity(), Map.of())) {
                                // The index-for-index match with cacheRewards lets the original
                                // Loot object be returned.
                                available.add(definition.rewards.get(index));
                            }
                        }
                        return available;
                    });
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    /**
     * Delivers, completes under the player's actor and finalises items. Caches get no receipt,
     * fortune or upgrade XP. The future yields the plan that was delivered.
     */
    private static CompletableFuture<CrateModels.RollPlan> deliverCache(
            ServerPlayer player, CrateModels.OpeningRecord opening, CrateModels.RollPlan plan) {
        return deliverAll(player, opening, plan, 0, DeliveryAggregate.start(plan))
                .thenCompose(aggregate -> requireStorage().complete(
                                scope(), opening.id(), opening.creditId(), actor(player))
                        .thenCompose(ignored -> finalizeCommittedItems(player, aggregate)))
                .thenApply(ignored -> plan);
    }

    /**
     * The cache's loot as reward definitions, index for index.
     */
    private static List<CrateModels.RewardDefinition> cacheRewards(
            CacheDefinition definition, CrateModels.CatalogSnapshot catalog) {
        List<CrateModels.RewardDefinition> rewards = new ArrayList<>();
        for (int index = 0; index < definition.rewards.size(); index++) {
            rewards.add(definition.rewards.get(index).definition(definition.id, index, catalog.rewards()));
        }
        return rewards;
    }

    /**
     * Configured stock per cache reward id, with the first entry kept on duplicate ids.
     */
    private static Map<String, Long> cacheStock(List<CrateModels.RewardDefinition> rewards) {
        return rewards.stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Stock left (or unlimited) and under the personal limit, counting the draws already made.
     */
    private static boolean cacheLootAvailable(CrateModels.RewardDefinition reward, Map<String, Long> stock,
            Map<String, Integer> pity, Map<String, Integer> drawn) {
        // Storage stock takes precedence over the configured value. For example, remaining 2 with
        // 2 already drawn is exhausted, while remaining -1 is unlimited.
        long remaining = stock.getOrDefault(reward.id(), reward.stock());
        int count = drawn.getOrDefault(reward.id(), 0);
        // Personal limit example: with limit 3, 2 won before and 1 drawn now, 2 + 1 < 3 is false,
        // so the loot is no longer available.
        return (remaining < 0L || remaining > count) && (reward.uniqueLimit() <= 0
                || pity.getOrDefault("_win_limit:" + reward.id(), 0) + count < reward.uniqueLimit());
    }

    /**
     * One weighted draw per cache roll, using the loot weights. The point walks down the eligible
     * entries; the last one absorbs rounding.
     */
    private static List<ProbabilityEngine.SelectedReward> drawCache(CacheDefinition awarded,
            List<CrateModels.RewardDefinition> rewards, Map<String, Long> stock, Map<String, Integer> pity, long seed) {
        // A seeded generator, so the same seed and the same inputs give the same draws.
        SplittableRandom random = new SplittableRandom(seed);
        Map<String, Integer> drawn = new LinkedHashMap<>();
        List<ProbabilityEngine.SelectedReward> selected = new ArrayList<>();
        for (int roll = 0; roll < awarded.rewardRolls; roll++) {
            // Eligibility is recomputed for each roll, since earlier draws in the same award
            // reduce the remaining stock and limit headroom.
            List<Integer> eligible = new ArrayList<>();
            double total = 0D;
            for (int index = 0; index < rewards.size(); index++) {
                if (cacheLootAvailable(rewards.get(index), stock, pity, drawn)) {
                    eligible.add(index);
                    total += awarded.rewards.get(index).weight;
                }
            }
            if (eligible.isEmpty()) {
                throw new IllegalStateException("No cache rewards remain within stock and personal limits");
            }
            // Worked example: eligible weights 3 and 1 give a total of 4. A point of 3.5 minus 3
            // leaves 0.5, minus 1 leaves -0.5, so the second entry is chosen.
            double point = random.nextDouble(total);
            int chosen = eligible.getLast();
            for (int index : eligible) {
                point -= awarded.rewards.get(index).weight;
                if (point < 0D) {
                    chosen = index;
                    break;
                }
            }
            // Records the draw so the next roll's availability test counts it.
            drawn.merge(rewards.get(chosen).id(), 1, Integer::sum);
            selected.add(new ProbabilityEngine.SelectedReward(
                    rewards.get(chosen), roll, awarded.rewards.get(chosen).weight, ""));
        }
        return selected;
    }

    /**
     * Delivers one mailbox claim again. The claim must exist for this player and must not be
     * CLAIMED, on ADMIN_HOLD or expired. It moves to DELIVERING with one more attempt before
     * delivery, and finishClaim settles it. This path does not use IN_FLIGHT or ACTIVE.
     */
    public static void claim(ServerPlayer player, String rawClaimId) {
        if (!CratePermissions.has(player, CratePermissions.CLAIMS)) {
            message(player, "&cYou cannot use crate claims.");
            return;
        }
        UUID claimId;
        try {
            claimId = UUID.fromString(rawClaimId);
        } catch (IllegalArgumentException invalid) {
            message(player, "&cInvalid claim reference.");
            return;
        }
        requireStorage().claim(scope(), player.getUUID(), claimId)
                .thenCompose(optional -> {
                    CrateModels.ClaimRecord claim = optional.orElseThrow(() -> new IllegalArgumentException("Claim not found"));
                    if (claim.state() == CrateModels.ClaimState.CLAIMED) {
                        throw new IllegalArgumentException("Claim was already delivered");
                    }
                    if (claim.state() == CrateModels.ClaimState.ADMIN_HOLD) {
                        throw new IllegalArgumentException("Claim requires administrator review: " + claim.supportCode());
                    }
                    // An expiresAt of zero or less means the claim never expires.
                    if (claim.expiresAt() > 0L && claim.expiresAt() < System.currentTimeMillis()) {
                        throw new IllegalArgumentException("Claim has expired and needs administrator review");
                    }
                    // Marking DELIVERING first records the attempt even if the server stops during
                    // delivery.
                    return requireStorage().updateClaim(scope(), claim.id(), CrateModels.ClaimState.DELIVERING.name(), claim.attempts() + 1, "")
                            .thenCompose(ignored -> serverTask(() -> REWARDS.deliverMainThread(player, new CrateModels.RolledReward(
                                            claim.componentKey(), "", claim.title(), "", "claim", claim.type(), claim.payloadJson(), 0, false, "", "", 0))))
                            .thenCompose(result -> finishClaim(player, claim, result));
                })
                .thenRun(() -> serverExecute(() -> {
                    StellarMetrics.claimDelivered();
                    message(player, "&aClaim delivered.");
                    sendState(player, "claims", "", OpeningSummary.EMPTY, "Claim delivered safely.");
                }))
                .exceptionally(error -> {
                    // Every error thrown above, including a claim that was not found, reaches the
                    // player as this chat message.
                    serverExecute(() -> message(player, "&cClaim could not be delivered: &f" + clean(unwrap(error).getMessage())));
                    return null;
                });
    }

    /**
     * A CREDIT result adds to the balance with the key componentKey plus ":credit", the same key
     * finishDelivery uses, then marks the receipt and claim CLAIMED and announces the win. A
     * DELIVERED result marks both CLAIMED, finalises an item claim and announces. Any other result
     * returns the claim to PENDING with the error and fails the future.
     */
    private static CompletableFuture<Void> finishClaim(ServerPlayer player,
                                                       CrateModels.ClaimRecord claim,
                                                       RewardEngine.DeliveryResult result) {
        if (result.status() == RewardEngine.Status.CREDIT) {
            return requireStorage().adjust(scope(), player.getUUID(), result.creditId(), result.creditAmount(),
                            "REWARD", "system", "Claim " + claim.id(), claim.componentKey() + ":credit")
                    .thenCompose(balance -> requireStorage().finishReceipt(scope(), claim.openingId(), claim.componentKey(),
                            CrateModels.ReceiptState.CLAIMED, "virtual_balance", Long.toString(balance), ""))
                    .thenCompose(ignored -> requireStorage().updateClaim(
                            scope(), claim.id(), CrateModels.ClaimState.CLAIMED.name(), claim.attempts() + 1, ""))
                    .thenCompose(ignored -> announceClaimReward(player, claim));
        }
        if (result.status() == RewardEngine.Status.DELIVERED) {
            return requireStorage().finishReceipt(scope(), claim.openingId(), claim.componentKey(),
                            CrateModels.ReceiptState.CLAIMED, result.destination(), result.reference(), "")
                    .thenCompose(ignored -> requireStorage().updateClaim(
                            scope(), claim.id(), CrateModels.ClaimState.CLAIMED.name(), claim.attempts() + 1, ""))
                    .thenCompose(ignored -> finalizeCommittedClaimItem(player, claim))
                    .thenCompose(ignored -> announceClaimReward(player, claim));
        }
        return requireStorage().updateClaim(scope(), claim.id(), CrateModels.ClaimState.PENDING.name(),
                        claim.attempts() + 1, result.error())
                .thenCompose(ignored -> CompletableFuture.failedFuture(new IllegalStateException(result.error())));
    }

    /**
     * Delivers a plan's rewards one at a time by recursing on index, passing an immutable
     * aggregate along. beginReceipt opens a receipt for each component and reports whether it is
     * fresh. A component already seen whose type is not in the retry list goes to claims instead
     * of running again.
     */
    private static CompletableFuture<DeliveryAggregate> deliverAll(
            ServerPlayer player, CrateModels.OpeningRecord opening, CrateModels.RollPlan plan,
            int index, DeliveryAggregate aggregate) {
        // Base case: past the last reward, the aggregate is returned. An empty plan returns the
        // start aggregate unchanged.
        if (index >= plan.rewards().size()) return CompletableFuture.completedFuture(aggregate);
        CrateModels.RolledReward reward = plan.rewards().get(index);
        return requireStorage().beginReceipt(scope(), opening.id(), reward.componentKey(), reward.type(), reward.payloadJson())
                .thenCompose(fresh -> {
                    // Only reward types that are safe to retry are redelivered after an interruption.
                    boolean safeRetry = reward.type() == CrateModels.RewardType.ITEM
                            || reward.type() == CrateModels.RewardType.POKEMON
                            || reward.type() == CrateModels.RewardType.CURRENCY;
                    // Example: a COMMAND reward whose receipt already existed is queued as a claim
                    // and marks the aggregate pending, while an ITEM reward in the same position
                    // is delivered again.
                    if (!fresh && !safeRetry) {
                        return queueClaim(player, opening, reward, "Delivery state is uncertain after interruption")
                                .thenApply(ignored -> aggregate.withPending(reward.displayName()));
                    }
                    // Delivery runs on the server thread, and the storage bookkeeping follows in
                    // finishDelivery.
                    return serverTask(() -> REWARDS.deliverMainThread(player, reward)).thenCompose(result -> finishDelivery(player, opening, reward, result, aggregate));
                })
                .thenCompose(next -> deliverAll(player, opening, plan, index + 1, next));
    }

    /**
     * Records the outcome of one component. CREDIT writes the balance change and a receipt
     * referencing the new balance. DELIVERED writes a receipt with the engine's destination and
     * reference, and item rewards add their component key as a committed item origin. Any other
     * result creates a claim and writes a FAILED receipt carrying the claim's support code.
     */
    private static CompletableFuture<DeliveryAggregate> finishDelivery(
            ServerPlayer player, CrateModels.OpeningRecord opening, CrateModels.RolledReward reward,
            RewardEngine.DeliveryResult result, DeliveryAggregate aggregate) {
        if (result.status() == RewardEngine.Status.CREDIT) {
            return requireStorage().adjust(scope(), player.getUUID(), result.creditId(), result.creditAmount(),
                            "REWARD", "system", "Opening " + opening.id(), reward.componentKey() + ":credit")
                    .thenCompose(balance -> requireStorage().finishReceipt(scope(), opening.id(), reward.componentKey(),
                            CrateModels.ReceiptState.DELIVERED, "virtual_balance", Long.toString(balance), ""))
                    .thenCompose(ignored -> postComponentDelivered(player, opening, reward, "virtual_balance", Long.toString(result.creditAmount())))
                    .thenApply(ignored -> {
                        StellarMetrics.delivered();
                        return aggregate.withDelivered(reward.displayName(), "virtual balance");
                    });
        }
        if (result.status() == RewardEngine.Status.DELIVERED) {
            return requireStorage().finishReceipt(scope(), opening.id(), reward.componentKey(), CrateModels.ReceiptState.DELIVERED,
                        result.destination(), result.reference(), "")
                    .thenCompose(ignored -> postComponentDelivered(
                            player, opening, reward, result.destination(), result.reference()))
                    .thenApply(ignored -> {
                        StellarMetrics.delivered();
                        return reward.type() == CrateModels.RewardType.ITEM
                                ? aggregate.withDelivered(reward.displayName(), result.destination(),
                                reward.componentKey())
                                : aggregate.withDelivered(reward.displayName(), result.destination());
                    });
        }
        // The claim is created first, so the FAILED receipt can point players to its support code.
        return queueClaim(player, opening, reward, result.error()).thenCompose(claim -> requireStorage().finishReceipt(scope(), opening.id(), reward.componentKey(),
                CrateModels.ReceiptState.FAILED, "claims", claim.supportCode(), result.error())).thenApply(ignored -> aggregate.withPending(reward.displayName()));
    }

    /**
     * Calls finalizeCommittedItemDelivery for each recorded item origin on the server thread,
     * after completion. With no origins, nothing is scheduled.
     */
    private static CompletableFuture<DeliveryAggregate> finalizeCommittedItems(
            ServerPlayer player, DeliveryAggregate aggregate) {
        if (aggregate.committedItemOrigins().isEmpty()) {
            return CompletableFuture.completedFuture(aggregate);
        }
        return serverTask(() -> {
            aggregate.committedItemOrigins().forEach(origin ->
                    REWARDS.finalizeCommittedItemDelivery(player, origin));
            return aggregate;
        });
    }

    /**
     * Only ITEM claims have an item to finalise. Other types complete immediately.
     */
    private static CompletableFuture<Void> finalizeCommittedClaimItem(
            ServerPlayer player, CrateModels.ClaimRecord claim) {
        if (claim.type() != CrateModels.RewardType.ITEM) {
            return CompletableFuture.completedFuture(null);
        }
        return serverTask(() -> {
            REWARDS.finalizeCommittedItemDelivery(player, claim.componentKey());
            return null;
        });
    }

    /**
     * Creates a mailbox claim that expires after claimExpirationDays; for example 7 days adds
     * 604,800,000 ms. COMMAND and PERMISSION rewards go to ADMIN_HOLD when the uncertain command
     * policy is "admin-hold". A ClaimCreated event and a webhook follow.
     */
    private static CompletableFuture<CrateModels.ClaimRecord> queueClaim(
            ServerPlayer player, CrateModels.OpeningRecord opening,
            CrateModels.RolledReward reward, String error) {
        long expires = System.currentTimeMillis()
                + ConfigManager.snapshot().engine().claimExpirationDays() * 24L * 60L * 60L * 1000L;
        return requireStorage().createClaim(scope(), player.getUUID(), opening.id(), reward.componentKey(),
                        reward.displayName(), reward.type(), reward.payloadJson(), clean(error), expires)
                .thenCompose(claim -> {
                    boolean uncertainAction = reward.type() == CrateModels.RewardType.COMMAND
                            || reward.type() == CrateModels.RewardType.PERMISSION;
                    if (uncertainAction && "admin-hold".equals(ConfigManager.snapshot().engine().uncertainCommandPolicy())) {
                        // The record is rebuilt locally rather than read again, carrying
                        // ADMIN_HOLD and the cleaned error.
                        return requireStorage().updateClaim(scope(), claim.id(), CrateModels.ClaimState.ADMIN_HOLD.name(), claim.attempts(), clean(error))
                                .thenApply(ignored -> new CrateModels.ClaimRecord(claim.id(), claim.playerId(), claim.openingId(),
                                        claim.componentKey(), claim.title(), claim.type(), claim.payloadJson(),
                                        CrateModels.ClaimState.ADMIN_HOLD, claim.attempts(), claim.createdAt(), claim.expiresAt(), claim.supportCode(), clean(error)));
                    }
                    return CompletableFuture.completedFuture(claim);
                })
                .thenApply(claim -> {
                    StellarMetrics.claimCreated();
                    // The event needs the crate definition, so a crate removed from the catalog
                    // skips it, while the webhook still fires.
                    CrateModels.CrateDefinition crate = ConfigManager.snapshot().crates().get(opening.crateId());
                    if (crate != null) {
                        serverExecute(() -> NeoForge.EVENT_BUS.post(
                                new CrateEvents.ClaimCreated(opening.id(), player, crate,
                                        opening.quantity(), claim.id(), reward)));
                    }
                    WebhookDispatcher.emit("claim.created", Map.of(
                            "claim", claim.id().toString(), "opening", opening.id().toString(),
                            "player", player.getUUID().toString(), "reward", reward.displayName(),
                            "type", reward.type().name()));
                    return claim;
                });
    }

    /**
     * Loads the view, stock, upgrade progress for the selected crate and any pending draft in
     * parallel. It builds the payload on the server thread and sends it after updating the session
     * and UI customisation. A stopped service or null player sends nothing, and storage errors
     * become a chat message.
     */
    public static void sendState(ServerPlayer player, String view, String selected, OpeningSummary opening, String message) {
        if (player == null || storage == null) {
            return;
        }
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        Map<String, Long> configuredStock = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        requireStorage()
                .view(scope(), player.getUUID(), catalog.engine().historyLimit(), catalog.engine().claimLimit())
                .thenCombine(requireStorage().stock(scope(), configuredStock), PlayerAndStock::new)
                .thenCombine(upgradeProgress(scope(), player, selected, catalog),
                        (state, progress) -> new StateAndUpgrade(state, progress))
                .thenCombine(requireStorage().pendingDraft(scope(), player.getUUID()),
                        StateAndDraft::new)
                .thenAccept(state -> serverExecute(() -> {
                    // The load is asynchronous, so a player who left in the meantime gets nothing.
                    if (player.hasDisconnected()) {
                        return;
                    }
                    CrateStatePayload payload = payload(player, state.state().base().view(),
                            state.state().base().stock(), state.state().upgrade(), view, selected, opening,
                            state.draft().orElse(null), message);
                    // The session stores the view and crate the payload resolved to, not the raw
                    // request.
                    MENU_SESSIONS.put(player.getUUID(),
                            new MenuSession(payload.view(), payload.selectedCrate()));
                    // UI customisation is sent ahead of the state packet.
                    UiCustomizationService.send(player);
                    PacketDistributor.sendToPlayer(player, payload);
                }))
                .exceptionally(error -> {
                    StellarCrates.LOGGER.warn("Unable to build crate state for {}", player.getGameProfile().getName(), unwrap(error));
                    serverExecute(() -> message(player, "&cThe crate ledger is temporarily unavailable."));
                    return null;
                });
    }

    /**
     * Same loading as sendState, but it returns the payload instead of sending it and leaves
     * MENU_SESSIONS alone. With storage stopped it throws synchronously from requireStorage.
     */
    public static CompletableFuture<CrateStatePayload> state(ServerPlayer player, String view, String selected, OpeningSummary opening, String message) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        Map<String, Long> configuredStock = catalog.rewards().values().stream().collect(Collectors.toMap(
                CrateModels.RewardDefinition::id, CrateModels.RewardDefinition::stock, (a, b) -> a, LinkedHashMap::new));
        return requireStorage()
                .view(scope(), player.getUUID(), catalog.engine().historyLimit(), catalog.engine().claimLimit())
                .thenCombine(requireStorage().stock(scope(), configuredStock), PlayerAndStock::new)
                .thenCombine(upgradeProgress(scope(), player, selected, catalog),
                        (state, progress) -> new StateAndUpgrade(state, progress))
                .thenCombine(requireStorage().pendingDraft(scope(), player.getUUID()),
                        (state, draft) -> payload(player, state.base().view(), state.base().stock(),
                                state.upgrade(), view, selected, opening, draft.orElse(null), message));
    }

    /**
     * Builds the whole menu state: a summary for each crate sorted by sortPriority from high to
     * low then by id, the selected crate's rewards and odds when the player may preview, claims,
     * history, theme and sounds. Only the selected crate uses the loaded upgrade progress; other
     * crates are shown with empty progress.
     */
    private static CrateStatePayload payload(ServerPlayer player, CrateModels.PlayerView playerView, Map<String, Long> stock,
                                             CrateModels.UpgradeProgress selectedUpgrade,
                                             String requestedView, String requestedCrate, OpeningSummary opening,
                                             CrateModels.DraftRecord pendingDraft, String message) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        java.util.List<CrateModels.CrateDefinition> sorted = catalog.crates().values().stream()
                .sorted(java.util.Comparator.comparingInt(CrateModels.CrateDefinition::sortPriority).reversed()
                        .thenComparing(CrateModels.CrateDefinition::id))
                .toList();
        // An unknown or blank request selects the first sorted crate, the same fallback
        // upgradeProgress uses. An empty catalog selects "".
        String selectedId = catalog.crates().containsKey(namespaced(requestedCrate)) ? namespaced(requestedCrate)
                : sorted.isEmpty() ? "" : sorted.getFirst().id();
        CrateModels.CrateDefinition selected = catalog.crates().get(selectedId);
        long now = System.currentTimeMillis();
        List<CrateSummary> crates = new ArrayList<>();
        for (CrateModels.CrateDefinition crate : sorted) {
            // CreditRouter computes the spendable credits per crate. The server-all balance is
            // read straight from that credit's available amount, and is zero if missing.
            long availableCredits = CreditRouter.available(playerView, crate);
            String serverAllCreditId = CreditRouter.serverAllCreditId(crate);
            long serverAllBalance = Optional.ofNullable(playerView.balances().get(serverAllCreditId))
                    .map(CrateModels.Balance::available).orElse(0L);
            CrateModels.UpgradeProgress progress = crate.id().equals(selectedId)
                ? selectedUpgrade
                : CrateModels.UpgradeProgress.empty(crate.id(), crate.upgrades().mode());
            CrateModels.CrateDefinition activeCrate = upgradedCrate(crate, progress);
            List<CrateModels.RewardDefinition> crateRewards = rewards(catalog, activeCrate);
            String featured = crateRewards.stream().max(Comparator.comparingInt(reward -> rarityRank(reward.tier())))
                    .map(CrateModels.RewardDefinition::displayName).orElse("Mystery reward");
            // Shown stock is the lowest limited stock among the crate's rewards; for example
            // stocks 5, -1 and 3 show 3. With no limited reward it is -1.
            long crateStock = crateRewards.stream()
                    .mapToLong(reward -> stock.getOrDefault(reward.id(), reward.stock()))
                    .filter(value -> value >= 0L)
                    .min()
                    .orElse(-1L);
            // Seconds until availableUntil, rounded up; for example 1,500 ms left shows 2. A value
            // of zero or less means no end, and -1 is sent.
            long remaining = crate.availableUntil() <= 0L ? -1L : Math.max(0L,
                    (crate.availableUntil() - now + 999L) / 1000L);
            CrateModels.UpgradeLevel upgradeLevel = crate.upgrades().levelForXp(progress.xp());
            CrateModels.UpgradeLevel nextUpgradeLevel = crate.upgrades().nextLevel(progress.xp());
            crates.add(new CrateSummary(crate.id(), crate.title(), crate.description(), crate.category(),
                    crate.theme(), crate.icon(), crate.creditId(), availableCredits, serverAllCreditId,
                    serverAllBalance, crate.cost(), crate.availableAt(now), remaining,
                    playerView.pity().getOrDefault(crate.pity().group(), 0), crate.pity().hardPity(), crateStock,
                    featured, crate.sortPriority(), crate.upgrades().enabled(),
                    crate.upgrades().mode().name().toLowerCase(Locale.ROOT),
                    crate.upgrades().enabled() ? upgradeLevel.title() : "",
                    crate.upgrades().enabled() ? upgradeLevel.description() : "",
                    upgradeLevel.level(), progress.xp(),
                    nextUpgradeLevel == null ? 0L : nextUpgradeLevel.xpRequired(),
                    featureSummary(crate, playerView)));
        }
        List<RewardSummary> rewards = new ArrayList<>();
        // One budget is shared by all reward icons in this payload. ItemPreviewToken.Budget.accept
        // decides per icon what to send.
        ItemPreviewToken.Budget previewBudget = new ItemPreviewToken.Budget(256 * 1024);
        if (selected != null && CratePermissions.has(player, CratePermissions.PREVIEW)) {
            CrateModels.CrateDefinition activeSelected = upgradedCrate(selected, selectedUpgrade);
            Set<String> permissions = poolPermissions(catalog, activeSelected).stream()
                    .filter(permission -> CratePermissions.has(player, permission))
                    .collect(Collectors.toSet());
            Map<String, Integer> winCounts = new LinkedHashMap<>();
            playerView.pity().forEach((key, value) -> {
                if (key.startsWith("_win_limit:")) winCounts.put(key.substring(11), value);
            });
            // Odds use the player's current pity and held pool permissions, without multipliers
            // from getPokedexMultiplier or catalysts.
            Map<String, Double> odds = PROBABILITY.effectiveOdds(catalog, activeSelected,
                    playerView.pity().getOrDefault(selected.pity().group(), 0),
                    new ProbabilityEngine.ProbabilityContext(permissions, Set.of(), stock, winCounts, null, null));
            for (CrateModels.RewardDefinition reward : rewards(catalog, activeSelected)) {
                // Exact odds are shown only when both the crate and the engine allow it. Otherwise
                // the text is "Hidden".
                String oddsText = selected.previewOdds() && catalog.engine().exactOdds()
                    ? percent(odds.getOrDefault(reward.id(), 0.0D)) : "Hidden";
            rewards.add(new RewardSummary(reward.id(), reward.displayName(), reward.description(),
                reward.tier(), reward.type().name().toLowerCase(Locale.ROOT),
                    previewBudget.accept(rewardPreviewIcon(reward)),
                    oddsText, reward.previewDex(),
                reward.previewShiny(), reward.previewForm(), reward.previewPalette(),
                stock.getOrDefault(reward.id(), reward.stock()), String.join(", ", reward.tags()),
                reward.uniqueLimit()));
            }
            // Rewards are listed highest rarity first, then by name.
            rewards.sort(Comparator.comparingInt((RewardSummary reward) -> rarityRank(reward.tier()))
                    .reversed().thenComparing(RewardSummary::name));
        }
        List<ClaimSummary> claims = playerView.claims().stream()
                .map(claim -> new ClaimSummary(claim.id().toString(), claim.title(), claim.type().name().toLowerCase(Locale.ROOT),
                        claim.state().name().toLowerCase(Locale.ROOT), claim.attempts(), claim.createdAt(),
                        claim.expiresAt(), claim.supportCode(), clean(claim.lastError())))
                .toList();
        List<HistorySummary> history = playerView.history().stream()
                .map(record -> {
                    CrateModels.CrateDefinition historyCrate =
                            catalog.crates().get(record.crateId());
                    // History keeps its stored title when the crate has left the catalog.
                    String title = historyCrate == null ? record.crateTitle() : historyCrate.title();
                    return new HistorySummary(record.openingId().toString(), record.crateId(), title,
                        record.rewardSummary(), record.rarity(), record.state().name().toLowerCase(Locale.ROOT),
                        record.createdAt(), record.reference());
                })
                .toList();
        String theme = selected == null ? catalog.engine().defaultTheme() : selected.theme();
        // Unknown or null views fall back to catalog. Known views are lower-cased with
        // Locale.ROOT.
        String view = switch (requestedView == null ? "" : requestedView.toLowerCase(Locale.ROOT)) {
            case "crate", "detail", "opening", "claims", "history" -> requestedView.toLowerCase(Locale.ROOT);
            default -> "catalog";
        };
        // Menu sounds come from the main menu theme, while the rarity sound follows the opening's
        // rarity, or "common" when there is none.
        CrateModels.ThemeSoundProfile soundProfile = catalog.engine()
                .themeSounds(catalog.engine().mainMenuTheme());
        String openingRarity = opening == null || opening.rarity().isBlank()
                ? "common"
                : opening.rarity();
        return new CrateStatePayload(PROTOCOL, theme, catalog.engine().mainMenuTheme(), view, selectedId,
                "STELLARCRATES", "VIRTUAL REWARD OBSERVATORY", clean(message), catalog.revision(),
                System.currentTimeMillis(), catalog.engine().animations(), catalog.engine().sounds(),
                soundProfile.enter(), soundProfile.select(), soundProfile.opening(), soundProfile.lock(),
                soundProfile.reveal(), catalog.engine().raritySound(openingRarity),
                CratePermissions.mask(player), crates, rewards, claims, history,
                opening == null ? OpeningSummary.EMPTY : opening, draftSummary(pendingDraft, playerView));
    }

    /**
     * Turns a pending draft into choices, one per non-empty candidate. Each shows the candidate's
     * first reward and keeps the original index, so a pick maps back to draft.candidates(). Reroll
     * fields come from the crate's draft definition, or are zero and empty if the crate is gone. A
     * draft with no choices to show becomes EMPTY.
     */
    private static DraftSummary draftSummary(
            CrateModels.DraftRecord draft, CrateModels.PlayerView playerView) {
        if (draft == null || !draft.pending()) {
            return DraftSummary.EMPTY;
        }
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        List<DraftChoiceSummary> choices = new ArrayList<>();
        ItemPreviewToken.Budget previewBudget = new ItemPreviewToken.Budget(80 * 1024);
        for (int index = 0; index < draft.candidates().size(); index++) {
            CrateModels.RollPlan candidate = draft.candidates().get(index);
            if (candidate.rewards().isEmpty()) {
                continue;
            }
            // The first reward stands for the whole candidate, the same reward
            // generateDraftCandidates used as the candidate's primary.
            CrateModels.RolledReward rolled = candidate.rewards().get(0);
            CrateModels.RewardDefinition configured = catalog.rewards().get(rolled.rewardId());
            choices.add(new DraftChoiceSummary(index, rolled.rewardId(), clean(rolled.displayName()),
                    clean(rolled.description()), rolled.tier(), rolled.type().name().toLowerCase(Locale.ROOT),
                    previewBudget.accept(rewardPreviewIcon(configured, rolled)),
                    rolled.previewDex(), rolled.previewShiny(), rolled.previewForm(),
                    rolled.previewPalette()));
        }
        CrateModels.CrateDefinition crate = catalog.crates().get(draft.crateId());
        CrateModels.RewardDraftDefinition definition =
                crate == null ? null : crate.features().draft();
        String credit = definition == null ? "" : definition.rerollCreditId();
        long balance = credit.isBlank() ? 0L : Optional.ofNullable(playerView.balances().get(credit))
                .map(CrateModels.Balance::available).orElse(0L);
        return choices.isEmpty() ? DraftSummary.EMPTY : new DraftSummary(
                draft.openingId().toString(), draft.crateId(), draft.expiresAt(), choices,
                draft.rerollsUsed(), definition == null ? 0 : definition.rerolls(), credit,
                balance, definition == null ? 0L : definition.rerollCost());
    }

    /**
     * The ledger kind follows the sign of delta: zero and above is GRANT, below zero is REVOKE.
     */
    public static CompletableFuture<Long> adjustBalance(UUID player, String credit, long delta, String actor, String reason, String idempotency) {
        return requireStorage().adjust(scope(), player, namespaced(credit), delta,
                delta >= 0L ? "GRANT" : "REVOKE", actor, reason, idempotency);
    }

    public static CompletableFuture<Long> setBalance(UUID player, String credit, long amount, String actor, String reason, String idempotency) {
        return requireStorage().set(scope(), player, namespaced(credit), amount, actor, reason, idempotency);
    }

    public static CompletableFuture<Long> transferBalance(UUID from, UUID to, String credit, long amount, String actor, String reason, String idempotency) {
        return requireStorage().transfer(scope(), from, to, namespaced(credit), amount, actor, reason, idempotency);
    }

    /**
     * Market calls that change a player's credit pass through refreshMarketResult to redraw that
     * player's open menu. Purchase, payment, release and payout calls return storage's result
     * directly.
     */
    public static CompletableFuture<MarketEscrow> createMarketEscrow(
            String marketplace, String listingId, UUID seller, String sellerName,
            String credit, long amount, long expiresAt, String actor) {
        return refreshMarketResult(requireStorage().createMarketEscrow(scope(), marketplace, listingId,
                seller, sellerName, namespaced(credit), amount, expiresAt, actor), seller);
    }

    public static CompletableFuture<MarketEscrow> beginMarketPurchase(
            String marketplace, String listingId, UUID buyer, String purchaseId, String actor) {
        return requireStorage().beginMarketPurchase(scope(), marketplace, listingId, buyer, purchaseId, actor);
    }

    public static CompletableFuture<MarketEscrow> recordMarketPayment(
            String marketplace, String listingId, UUID buyer, String purchaseId, String actor) {
        return requireStorage().recordMarketPayment(scope(), marketplace, listingId, buyer, purchaseId, actor);
    }

    public static CompletableFuture<MarketEscrow> settleMarketPurchase(
            String marketplace, String listingId, UUID buyer, String purchaseId, String actor) {
        return refreshMarketResult(requireStorage().settleMarketPurchase(
                scope(), marketplace, listingId, buyer, purchaseId, actor), buyer);
    }

    public static CompletableFuture<MarketEscrow> releaseMarketPurchase(
            String marketplace, String listingId, UUID buyer, String purchaseId, String actor, String reason) {
        return requireStorage().releaseMarketPurchase(scope(), marketplace, listingId, buyer, purchaseId, actor, reason);
    }

    public static CompletableFuture<MarketEscrow> cancelMarketEscrow(
            String marketplace, String listingId, UUID seller, String actor, String reason) {
        return refreshMarketResult(requireStorage().cancelMarketEscrow(
                scope(), marketplace, listingId, seller, actor, reason), seller);
    }

    public static CompletableFuture<Optional<MarketEscrow>> marketEscrow(String marketplace, String listingId) {
        return requireStorage().marketEscrow(scope(), marketplace, listingId);
    }

    public static CompletableFuture<MarketEscrow> claimMarketPayout(
            String marketplace, String listingId, String payoutId, String actor) {
        return requireStorage().claimMarketPayout(scope(), marketplace, listingId, payoutId, actor);
    }

    /**
     * Schedules a menu refresh for the affected player on the server thread and returns the
     * storage result unchanged. A failed future skips the refresh.
     */
    private static CompletableFuture<MarketEscrow> refreshMarketResult(
            CompletableFuture<MarketEscrow> future, UUID playerId) {
        return future.thenApply(result -> {
            serverExecute(() -> {
                MinecraftServer current = server;
                if (current == null) {
                    return;
                }
                ServerPlayer player = current.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    refreshOpenMenu(player, "Marketplace credit balance updated.");
                }
            });
            return result;
        });
    }

    /**
     * Resends the remembered view only to a player with a menu session, a compatible client and
     * the client permission.
     */
    public static void refreshOpenMenu(ServerPlayer player, String message) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        MenuSession session = MENU_SESSIONS.get(player.getUUID());
        if (session == null || !CLIENTS.hasCompatible(player.getUUID())
                || !CratePermissions.has(player, CratePermissions.CLIENT)) {
            return;
        }
        sendState(player, session.view(), session.selectedCrate(),
                LAST_OPENING.getOrDefault(player.getUUID(), OpeningSummary.EMPTY), clean(message));
    }

    /**
     * Works out whose upgrade progress the state needs: the requested crate, or the top-sorted
     * crate when the request is blank. An unknown non-blank id, or disabled upgrades, gives empty
     * progress without a storage call.
     */
    private static CompletableFuture<CrateModels.UpgradeProgress> upgradeProgress(
            String scope, ServerPlayer player, String requestedCrate,
            CrateModels.CatalogSnapshot catalog) {
        String id = namespaced(requestedCrate);
        CrateModels.CrateDefinition crate = catalog.crates().get(id);
        if (crate == null && (requestedCrate == null || requestedCrate.isBlank())) {
            crate = catalog.crates().values().stream()
                    .sorted(Comparator.comparingInt(CrateModels.CrateDefinition::sortPriority)
                            .reversed().thenComparing(CrateModels.CrateDefinition::id))
                    .findFirst().orElse(null);
        }
        if (crate == null || !crate.upgrades().enabled()) {
            return CompletableFuture.completedFuture(crate == null
                    ? CrateModels.UpgradeProgress.empty(id, CrateModels.UpgradeMode.PERSONAL)
                    : CrateModels.UpgradeProgress.empty(crate.id(), crate.upgrades().mode()));
        }
        return requireStorage().upgradeProgress(scope, crate.id(),
                player.getUUID(), crate.upgrades().mode());
    }

    /**
     * Copy of the crate with the pools its upgrade progress selects. A null crate stays null.
     */
    static CrateModels.CrateDefinition upgradedCrate(
            CrateModels.CrateDefinition crate, CrateModels.UpgradeProgress progress) {
        return crate == null ? null : crate.withPools(crate.poolsForUpgrade(progress));
    }

    /**
     * Weight multiplier per reward for the smartPokedex feature. Only POKEMON rewards with a dex
     * number the player has not caught are boosted, using the first multiplier above 1.0 in the
     * order palette, form, species; for example palette 1.0, form 2.0 and species 1.5 give 2.0. A
     * disabled feature, and every other case, gives 1.0.
     */
    static ToDoubleFunction<CrateModels.RewardDefinition> getPokedexMultiplier(
            ServerPlayer player, CrateModels.CrateDefinition crate) {
        if (!crate.features().smartPokedex().enabled()) {
            return reward -> 1.0;
        }
        CrateModels.SmartPokedexDefinition smart = crate.features().smartPokedex();
        return reward -> {
            if (reward.type() != CrateModels.RewardType.POKEMON || reward.previewDex() <= 0) {
                return 1.0;
            }
            // hasCaught is asked about the dex number, form and palette together.
            boolean missing = !PixelmonBridge.hasCaught(
                    player, reward.previewDex(), reward.previewForm(), reward.previewPalette());
            if (!missing) {
                return 1.0;
            }
            if (smart.missingPaletteMultiplier() > 1.0) {
                return smart.missingPaletteMultiplier();
            }
            if (smart.missingFormMultiplier() > 1.0) {
                return smart.missingFormMultiplier();
            }
            return smart.missingSpeciesMultiplier() > 1.0
                    ? smart.missingSpeciesMultiplier() : 1.0;
        };
    }

    /**
     * Scans inventory slots in order and takes one item from the first stack matching a catalyst
     * that targets this crate or "*". It returns that catalyst's replacement pools. At most one
     * catalyst is consumed per call, and with no match the list is empty.
     */
    private static List<String> consumeCatalyst(
            ServerPlayer player, String crateId,
            CrateModels.CatalogSnapshot catalog) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            for (CrateModels.CatalystDefinition catalyst : catalog.catalysts().values()) {
                // A catalyst is skipped unless it targets this crate id or the wildcard, and the
                // stack must match its item and tag.
                if ((!catalyst.targetCrates().contains(crateId)
                        && !catalyst.targetCrates().contains("*"))
                        || !matchesCatalyst(stack, catalyst)) {
                    continue;
                }
                stack.shrink(1);
                player.getInventory().setChanged();
                return catalyst.replacedPools();
            }
        }
        return List.of();
    }

    /**
     * A stack matches when its registry id equals the catalyst's parsed item id and its custom
     * data holds "stellar_crates_catalyst" equal to the catalyst id. A plain item without the tag
     * never matches.
     */
    private static boolean matchesCatalyst(ItemStack stack,
                                            CrateModels.CatalystDefinition catalyst) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        // Parsed like admin catalyst give does, so a bare "diamond" matches minecraft:diamond.
        if (!id.equals(ResourceLocation.tryParse(catalyst.item()))) {
            return false;
        }
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        if (data.contains("stellar_crates_catalyst")) {
            return data.getUnsafe().getString("stellar_crates_catalyst").equals(catalyst.id());
        }
        return false;
    }

    /**
     * Applies the upgrade pools first, then the risk lane. A lane with its own pools replaces
     * them, and the cost becomes the lane cost computed from the base crate's cost.
     */
    private static CrateModels.CrateDefinition activeCrate(CrateModels.CrateDefinition crate,
                                                           CrateModels.UpgradeProgress progress,
                                                           CrateModels.RiskOption risk) {
        CrateModels.CrateDefinition upgraded = upgradedCrate(crate, progress);
        if (upgraded == null || risk == null) {
            return upgraded;
        }
        List<String> pools = risk.pools().isEmpty() ? upgraded.pools() : risk.pools();
        return upgraded.withPoolsAndCost(pools, riskCost(crate.cost(), risk));
    }

    /**
     * Adds xpPerOpening times the quantity, saturating at Long.MAX_VALUE; for example 50 times 3
     * gives 150. The new level and next threshold are computed from current XP plus the award, and
     * the opening id is passed to storage as the reference.
     */
    private static CompletableFuture<Void> awardUpgradeXp(
            ServerPlayer player, CrateModels.CrateDefinition crate,
            int quantity, UUID openingId) {
        if (crate == null || !crate.upgrades().enabled()
                || crate.upgrades().xpPerOpening() <= 0L) {
            return CompletableFuture.completedFuture(null);
        }
        long amount;
        try {
            amount = Math.multiplyExact(crate.upgrades().xpPerOpening(),
                    Math.max(1, quantity));
        } catch (ArithmeticException overflow) {
            amount = Long.MAX_VALUE;
        }
        long awardAmount = amount;
        CrateModels.UpgradeMode mode = crate.upgrades().mode();
        return requireStorage().upgradeProgress(scope(), crate.id(), player.getUUID(), mode)
                .thenCompose(current -> {
                    long total;
                    try {
                        total = Math.addExact(current.xp(), awardAmount);
                    } catch (ArithmeticException overflow) {
                        total = Long.MAX_VALUE;
                    }
                    // Level and next level use the saturated total, so an overflow still lands on
                    // the highest configured level.
                    CrateModels.UpgradeLevel level = crate.upgrades().levelForXp(total);
                    CrateModels.UpgradeLevel next = crate.upgrades().nextLevel(total);
                    return requireStorage().addUpgradeXp(scope(), crate.id(), player.getUUID(),
                            mode, awardAmount, level.level(), next == null ? 0L : next.xpRequired(),
                            openingId.toString(), actor(player), "Opening " + openingId);
                })
                .thenApply(ignored -> null);
    }

    public static CompletableFuture<Void> setPity(UUID player, String group, int value, String actor, String reason) {
        return requireStorage().setPity(scope(), player, namespaced(group), value, actor, reason);
    }

    public static CompletableFuture<Long> setStock(String reward, long value, String actor, String reason) {
        return requireStorage().setStock(scope(), namespaced(reward), value, actor, reason);
    }

    /**
     * Non-administrators may only view their own openings. The report states VALID or INVALID from
     * OpeningReceiptService.verify, followed by the hash, signature and algorithm. Openings
     * without a stored receipt fail.
     */
    public static CompletableFuture<String> receiptReport(
            UUID requester, UUID openingId, boolean administrator) {
        return requireStorage().opening(scope(), openingId)
                .thenCombine(requireStorage().receipt(scope(), openingId), (openingValue, receiptValue) -> {
                    CrateModels.OpeningRecord opening = openingValue.orElseThrow(
                            () -> new IllegalArgumentException("Opening not found"));
                    if (!administrator && (requester == null || !requester.equals(opening.playerId()))) {
                        throw new IllegalArgumentException("That opening does not belong to you");
                    }
                    CrateModels.OpeningReceipt receipt = receiptValue.orElseThrow(
                            () -> new IllegalArgumentException("This opening does not have verifiable receipts enabled"));
                    boolean valid = OpeningReceiptService.verify(ConfigManager.snapshot().security(),
                            scope(), opening, receipt);
                    return (valid ? "VALID" : "INVALID")
                            + " opening=" + opening.id()
                            + " hash=" + receipt.canonicalHash()
                            + " signature=" + receipt.signature()
                            + " algorithm=" + receipt.algorithm();
                });
    }

    /**
     * Runs the probability engine's simulation on the current catalog. An unknown crate throws
     * IllegalArgumentException.
     */
    public static ProbabilityEngine.SimulationReport simulate(String crateId, int iterations, long seed) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        CrateModels.CrateDefinition crate = catalog.crates().get(namespaced(crateId));
        if (crate == null) {
            throw new IllegalArgumentException("Unknown crate " + crateId);
        }
        return PROBABILITY.simulate(catalog, crate, iterations, seed);
    }

    /**
     * Diagnostics snapshot. When storage is not running it reports status "stopped". The returned
     * map is an immutable copy.
     */
    public static Map<String, Object> health() {
        Map<String, Object> health = new LinkedHashMap<>();
        health.put("configRevision", ConfigManager.snapshot().revision());
        health.put("activeOpenings", ACTIVE.get());
        health.put("trackedClients", "available");
        health.put("metrics", StellarMetrics.snapshot());
        health.put("webhooks", WebhookDispatcher.diagnostics());
        health.put("storage", storage == null ? Map.of("status", "stopped") : storage.diagnostics());
        return Map.copyOf(health);
    }

    /**
     * Verifies the token for this player synchronously, and an invalid token's message is shown in
     * chat. Storage then redeems the voucher, keyed by its id and the payload hash, and answers
     * false for a repeat.
     */
    public static void redeemVoucher(ServerPlayer player, String token) {
        try {
            VoucherService.Voucher voucher = VoucherService.verify(ConfigManager.snapshot().security(), token,
                    player.getUUID());
            requireStorage().redeemVoucher(scope(), voucher.id(), player.getUUID(),
                            voucher.creditId(), voucher.amount(), VoucherService.payloadHash(token), actor(player))
                    .thenAccept(redeemed -> serverExecute(() -> {
                        if (redeemed) {
                            StellarMetrics.voucherRedeemed();
                            NeoForge.EVENT_BUS.post(new CrateEvents.VoucherRedeemed(
                                    player, voucher.id(), voucher.creditId(), voucher.amount()));
                            WebhookDispatcher.emit("voucher.redeemed", Map.of(
                                    "voucher", voucher.id(), "player", player.getUUID().toString(),
                                    "credit", voucher.creditId(), "amount", voucher.amount()));
                            message(player, "&aVoucher redeemed: &f" + voucher.amount() + " " + voucher.creditId());
                            sendState(player, "catalog", "", OpeningSummary.EMPTY, "Voucher redeemed.");
                        } else {
                            message(player, "&cThat voucher was already redeemed.");
                        }
                    })).exceptionally(error -> {
                        serverExecute(() -> message(player, "&cVoucher redemption failed safely."));
                        return null;
                    });
        } catch (IllegalArgumentException invalid) {
            message(player, "&c" + clean(invalid.getMessage()));
        }
    }

    public static void reconcileNow() {
        reconcile();
    }

    /**
     * Throws IllegalStateException at the first failed rule: pending claims at the limit, the
     * daily limit counted from the UTC start of day, the cooldown since the latest history entry
     * for this crate, credits short of cost times quantity, or lost crate permissions. History
     * comes from the view, which holds at most historyLimit entries.
     */
    static void validatePlayerState(ServerPlayer player, CrateModels.CrateDefinition crate,
                                    int quantity, CrateModels.PlayerView view) {
        if (view.claims().size() >= ConfigManager.snapshot().engine().claimLimit()) {
            throw new IllegalStateException("Pending claim limit reached; resolve claims before opening more crates");
        }
        long now = System.currentTimeMillis();
        long startOfDay = ZonedDateTime.now(ZoneOffset.UTC)
                .toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        List<CrateModels.HistoryRecord> crateHistory = view.history().stream()
                .filter(history -> history.crateId().equals(crate.id())).toList();
        if (crate.dailyLimit() > 0) {
            // Example: with a daily limit of 5, 4 already opened today and a request for 2, 6 > 5
            // fails. Cancelled openings are not counted.
            long today = crateHistory.stream()
                    .filter(history -> history.createdAt() >= startOfDay
                            && history.state() != CrateModels.OpeningState.CANCELLED)
                    .mapToLong(CrateModels.HistoryRecord::quantity).sum();
            if (today + quantity > crate.dailyLimit()) throw new IllegalStateException("Daily opening limit reached");
        }
        if (crate.cooldownSeconds() > 0) {
            long last = crateHistory.stream().mapToLong(CrateModels.HistoryRecord::createdAt).max().orElse(0L);
            // Remaining cooldown rounds up: 1,200 ms left reports 2 seconds.
            long remaining = last + crate.cooldownSeconds() * 1_000L - now;
            if (remaining > 0L) throw new IllegalStateException("Opening cooldown: " + ((remaining + 999L) / 1000L) + " seconds");
        }
        // multiplyExact throws ArithmeticException on overflow, which also fails the surrounding
        // future.
        long cost = Math.multiplyExact(crate.cost(), quantity);
        if (CreditRouter.available(view, crate) < cost) throw new IllegalStateException("Insufficient virtual credits");
        if (!CratePermissions.hasAll(player, crate.permissions())) throw new IllegalStateException("Crate eligibility changed");
    }

    /**
     * Fetches up to 500 openings older than the stale cutoff and sends each down one path. Battles
     * still being prepared are skipped. RESERVED server-all openings are processed for online
     * recipients. RESERVED drafts are auto-picked once expired, otherwise announced. Other
     * RESERVED openings are cancelled, which releases their credits. Every remaining state is
     * resumed for online players.
     */
    private static void reconcile() {
        if (storage == null || server == null) return;
        // Example: staleReservationSeconds of 120 passes a cutoff of now minus 120,000 ms.
        long stale = System.currentTimeMillis() - ConfigManager.snapshot().engine().staleReservationSeconds() * 1_000L;
        storage.recoverable(scope(), stale, 500).thenAccept(openings -> {
                    for (CrateModels.OpeningRecord opening : openings) {
                        // A battle being prepared is still owned by CrateBattleManager, so it is
                        // left alone.
                        if (CrateBattleManager.preparing(opening.id())) {
                            continue;
                        }
                        if (opening.state() == CrateModels.OpeningState.RESERVED
                                && isServerAllOpening(opening)) {
                            ServerPlayer player = server.getPlayerList().getPlayer(opening.playerId());
                            if (player != null) processServerAllOpening(player, opening);
                        } else if (opening.state() == CrateModels.OpeningState.RESERVED
                                && isDraftOpening(opening)) {
                            ServerPlayer player = server.getPlayerList().getPlayer(opening.playerId());
                            if (player != null) {
                                storage.draft(scope(), opening.id()).thenAccept(draft -> draft.ifPresent(value -> {
                                    if (value.expiresAt() <= System.currentTimeMillis()) {
                                        serverExecute(() -> selectDraft(
                                                player, opening.id().toString(), -1, true));
                                    } else {
                                        serverExecute(() -> sendState(player, "opening", opening.crateId(),
                                                OpeningSummary.EMPTY, "Your pending reward draft is ready."));
                                    }
                                }));
                            }
                        } else if (opening.state() == CrateModels.OpeningState.RESERVED) {
                            // Only openings that never rolled are cancelled here, so no committed
                            // reward is lost.
                            storage.cancel(scope(), opening.id(), opening.creditId(), "reconciler", "Released stale pre-roll reservation");
                        } else {
                            ServerPlayer player = server.getPlayerList().getPlayer(opening.playerId());
                            if (player != null) resume(player, opening);
                        }
                    }
                })
                .exceptionally(error -> {
                    StellarCrates.LOGGER.error("StellarCrates reconciliation failed", unwrap(error));
                    return null;
                });
    }

    /**
     * Runs at login with a cutoff one millisecond in the future, so age filters out nothing. The
     * player's ROLLED and DELIVERING openings resume, and RESERVED ones only when they are
     * server-all or draft openings; && binds tighter than ||, so that extra test applies to
     * RESERVED only.
     */
    private static void recoverFor(ServerPlayer player) {
        if (storage == null) return;
        storage.recoverable(scope(), System.currentTimeMillis() + 1L, 500).thenAccept(openings -> openings.stream()
                .filter(opening -> opening.playerId().equals(player.getUUID()))
                .filter(opening -> opening.state() == CrateModels.OpeningState.ROLLED
                        || opening.state() == CrateModels.OpeningState.DELIVERING
                        || opening.state() == CrateModels.OpeningState.RESERVED
                        && (isServerAllOpening(opening) || isDraftOpening(opening)))
                .forEach(opening -> {
                    if (opening.state() == CrateModels.OpeningState.RESERVED
                            && isServerAllOpening(opening)) {
                        processServerAllOpening(player, opening);
                    } else if (opening.state() == CrateModels.OpeningState.RESERVED) {
                        storage.draft(scope(), opening.id()).thenAccept(draft -> draft.ifPresent(value ->
                                serverExecute(() -> {
                                    // Expired drafts are auto-picked. Otherwise the draft is shown
                                    // again, with cinematic protection on cosmic_selection crates
                                    // for capable clients.
                                    if (value.expiresAt() <= System.currentTimeMillis()) {
                                        selectDraft(player, opening.id().toString(), -1, true);
                                    } else {
                                        CrateModels.CrateDefinition pendingCrate =
                                                ConfigManager.snapshot().crates().get(opening.crateId());
                                        if (pendingCrate != null
                                                && "cosmic_selection".equalsIgnoreCase(pendingCrate.theme())
                                                && CLIENTS.hasCompatible(player.getUUID())
                                                && CratePermissions.has(player, CratePermissions.CLIENT)) {
                                            CinematicProtectionService.activate(player);
                                        }
                                        sendState(player, "opening", opening.crateId(), OpeningSummary.EMPTY,
                                                "Resume your pending reward draft.");
                                    }
                                })));
                    } else {
                        resume(player, opening);
                    }
                }));
    }

    /**
     * Replays a stored plan after an interruption. It takes IN_FLIGHT but no ACTIVE slot, so only
     * IN_FLIGHT is released at the end. The steps follow open()'s order, with completion under
     * "reconciler". Battle openings skip fortune, and a crate missing from the catalog also skips
     * upgrade XP and the menu update.
     */
    private static void resume(ServerPlayer player, CrateModels.OpeningRecord opening) {
        if (!IN_FLIGHT.add(player.getUUID())) return;
        try {
            CrateModels.RollPlan plan = RewardEngine.GSON.fromJson(opening.resultJson(), CrateModels.RollPlan.class);
            if (plan == null || !opening.id().equals(plan.openingId())) {
                // A plan failing its identity check throws here, is caught below and logged, and
                // the flight is released.
                throw new JsonSyntaxException("Opening plan identity mismatch");
            }
            CrateModels.CrateDefinition configuredCrate =
                    ConfigManager.snapshot().crates().get(opening.crateId());
            // Delivery starts at index 0. beginReceipt reports components seen before, so
            // deliverAll queues types outside its retry list as claims.
            deliverAll(player, opening, plan, 0, DeliveryAggregate.start(plan))
                    .thenCompose(aggregate -> ensureOpeningReceipt(configuredCrate, opening.id())
                            .thenCompose(receipt -> (configuredCrate == null
                                    || opening.failure().startsWith("battle:")
                                    ? CompletableFuture.<Void>completedFuture(null)
                                    : awardFortune(player, configuredCrate, aggregate.rewards(), opening.id()))
                            .thenCompose(ignored -> storage.complete(
                                    scope(), opening.id(), opening.creditId(), "reconciler"))
                            .thenCompose(ignored -> configuredCrate == null
                                    ? CompletableFuture.completedFuture(null)
                                    : awardUpgradeXp(
                                            player, configuredCrate, opening.quantity(), opening.id()))
                            .thenCompose(ignored -> finalizeCommittedItems(player, aggregate))
                            .thenApply(done -> new AggregateAndReceipt(done, receipt))))
                    .thenAccept(completed -> serverExecute(() -> {
                        DeliveryAggregate aggregate = completed.aggregate();
                        if (configuredCrate != null) {
                            OpeningSummary summary = withReceipt(openingSummary(
                                    opening.id(), configuredCrate, opening.quantity(), aggregate),
                                    completed.receipt());
                            LAST_OPENING.put(player.getUUID(), summary);
                            sendState(player, "opening", configuredCrate.id(), summary,
                                    "Recovered a committed opening after interruption.");
                        }
                        message(player, "&aA committed crate opening was recovered safely.");
                    }))
                    .whenComplete((ignored, error) -> IN_FLIGHT.remove(player.getUUID()));
        } catch (RuntimeException exception) {
            IN_FLIGHT.remove(player.getUUID());
            StellarCrates.LOGGER.error("Unable to restore opening {}", opening.id(), exception);
        }
    }

    /**
     * Server-all openings are marked by a failure field starting with "server-all:", and drafts by
     * exactly "draft".
     */
    private static boolean isServerAllOpening(CrateModels.OpeningRecord opening) {
        return opening != null && opening.failure() != null
                && opening.failure().startsWith("server-all:");
    }

    private static boolean isDraftOpening(CrateModels.OpeningRecord opening) {
        return opening != null && "draft".equals(opening.failure());
    }

    /**
     * Distinct rewards of the crate's pools in pool order, with the first occurrence kept. Unknown
     * pools and rewards are skipped.
     */
    static List<CrateModels.RewardDefinition> rewards(CrateModels.CatalogSnapshot catalog, CrateModels.CrateDefinition crate) {
        LinkedHashMap<String, CrateModels.RewardDefinition> values = new LinkedHashMap<>();
        for (String poolId : crate.pools()) {
            CrateModels.PoolDefinition pool = catalog.pools().get(poolId);
            if (pool == null) continue;
            pool.entries().forEach(entry -> {
                CrateModels.RewardDefinition reward = catalog.rewards().get(entry.rewardId());
                if (reward != null) values.putIfAbsent(reward.id(), reward);
            });
        }
        return List.copyOf(values.values());
    }

    /**
     * Union of the permissions that pool entries require or exclude. Callers test each one against
     * the player.
     */
    static Set<String> poolPermissions(CrateModels.CatalogSnapshot catalog,
                                       CrateModels.CrateDefinition crate) {
        Set<String> values = new HashSet<>();
        for (String poolId : crate.pools()) {
            CrateModels.PoolDefinition pool = catalog.pools().get(poolId);
            if (pool == null) {
                continue;
            }
            pool.entries().forEach(entry -> {
                values.addAll(entry.requiredPermissions());
                values.addAll(entry.excludedPermissions());
            });
        }
        return values;
    }

    /**
     * Client summary of a finished opening. The status is claims_pending when any reward went to
     * claims. The preview icon comes from the first opening reward, or from the primary reward
     * definition when there are none. Receipt fields stay empty until withReceipt fills them.
     */
    private static OpeningSummary openingSummary(UUID id, CrateModels.CrateDefinition crate, int quantity, DeliveryAggregate aggregate) {
        CrateModels.RewardDefinition primary = ConfigManager.snapshot().rewards().get(aggregate.primaryRewardId());
        String previewIcon = aggregate.rewards().isEmpty()
                ? (primary == null ? "" : rewardPreviewIcon(primary))
                : aggregate.rewards().get(0).previewIcon();
        return new OpeningSummary(id.toString(), crate.id(), crate.title(), quantity,
                aggregate.pending() ? "claims_pending" : "completed", aggregate.primaryName(),
                aggregate.primaryRewardId(), aggregate.rewardSummary(), aggregate.primaryRarity(),
                aggregate.primaryType(), previewIcon, aggregate.primaryDex(),
                aggregate.primaryShiny(), aggregate.primaryForm(), aggregate.primaryPalette(),
                !aggregate.pending(), String.join(", ", aggregate.destinations()),
                aggregate.seedFingerprint(), aggregate.rewards(), System.currentTimeMillis(), "",
                "", "");
    }

    /**
     * Feature flags and settings for the client. Each risk option's cost comes from riskCost, and
     * the fortune balance is read only when fortune is enabled.
     */
    private static CrateFeatureSummary featureSummary(
            CrateModels.CrateDefinition crate, CrateModels.PlayerView view) {
        CrateModels.CrateFeatureSet features = crate.features();
        CrateModels.CosmeticExpedition expedition = features.expedition();
        CrateModels.RiskRevealDefinition risk = features.riskReveal();
        CrateModels.RewardDraftDefinition draft = features.draft();
        CrateModels.FortuneDefinition fortune = features.fortune();
        CrateModels.OpeningTheatreDefinition theatre = features.theatre();
        List<RiskOptionSummary> risks = risk.options().stream().map(option -> new RiskOptionSummary(
                option.id(), option.label(), option.description(), riskCost(crate.cost(), option))).toList();
        long fortuneBalance = fortune.enabled()
                ? Optional.ofNullable(view.balances().get(fortune.creditId()))
                .map(CrateModels.Balance::available).orElse(0L) : 0L;
        return new CrateFeatureSummary(expedition.enabled(), expedition.style(),
                expedition.stages(), expedition.durationMillis(), risk.enabled(),
                risk.defaultOption(), risks, draft.enabled(), draft.choices(),
                draft.timeoutSeconds(), fortune.enabled(), fortune.creditId(),
                fortuneBalance, fortune.amountPerMiss(), theatre.enabled(), theatre.style(),
                theatre.durationMillis(), theatre.audienceHud(), features.verifiableReceipts());
    }

    /**
     * Lane cost is the base times the multiplier, rounded up; for example 10 times 1.25 is 12.5,
     * which becomes 13. No lane returns the base, and a result too large for a long becomes
     * Long.MAX_VALUE.
     */
    private static long riskCost(long baseCost, CrateModels.RiskOption option) {
        if (option == null) return baseCost;
        try {
            return BigDecimal.valueOf(baseCost)
                    .multiply(BigDecimal.valueOf(option.costMultiplier()))
                    .setScale(0, RoundingMode.CEILING)
                    .longValueExact();
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Summarises at most 128 rewards, with icons drawn against one shared preview budget.
     */
    static List<OpeningRewardSummary> openingRewards(List<CrateModels.RolledReward> rewards) {
        if (rewards == null || rewards.isEmpty()) {
            return List.of();
        }
        ItemPreviewToken.Budget previewBudget = new ItemPreviewToken.Budget(128 * 1024);
        return rewards.stream().limit(128).map(reward -> {
            CrateModels.RewardDefinition configured =
                    ConfigManager.snapshot().rewards().get(reward.rewardId());
            String icon = previewBudget.accept(rewardPreviewIcon(configured, reward));
            return new OpeningRewardSummary(
                    reward.rewardId(), clean(reward.displayName()), reward.tier(),
                    reward.type().name().toLowerCase(Locale.ROOT), icon,
                    reward.previewDex(), reward.previewShiny(), reward.previewForm(),
                    reward.previewPalette(), reward.rollIndex());
        }).toList();
    }

    /**
     * Preview token for a configured reward, with the default icon as fallback. With no server
     * running, no registry access is passed.
     */
    static String rewardPreviewIcon(
            CrateModels.RewardDefinition reward) {
        return ItemPreviewSupport.token(server == null ? null : server.registryAccess(), reward, null,
                defaultRewardPreviewIcon(reward));
    }

    /**
     * Variant that also passes the rolled payload. JSON that cannot be read is treated as an empty
     * map.
     */
    private static String rewardPreviewIcon(
            CrateModels.RewardDefinition reward, CrateModels.RolledReward rolled) {
        Map<String, Object> data;
        try {
            data = RewardEngine.GSON.fromJson(rolled.payloadJson(), Map.class);
        } catch (RuntimeException ignored) {
            data = Map.of();
        }
        return ItemPreviewSupport.token(server == null ? null : server.registryAccess(), reward, data,
                defaultRewardPreviewIcon(reward));
    }

    /**
     * Default icon order: preview-ball, then preview-icon, then empty for rewards with a dex
     * number, then by type. Items use pixelmon-ball or the configured item, defaulting to a chest,
     * and other types use fixed vanilla items. A null reward gives "".
     */
    private static String defaultRewardPreviewIcon(
            CrateModels.RewardDefinition reward) {
        if (reward == null) {
            return "";
        }
        String previewBall = String.valueOf(reward.data().getOrDefault("preview-ball", "")).trim();
        if (!previewBall.isBlank()) return PixelmonBallDefinition.previewToken(previewBall);
        String configured = String.valueOf(reward.data().getOrDefault("preview-icon", "")).trim();
        if (!configured.isBlank()) return configured;
        if (reward.previewDex() > 0) return "";
        return switch (reward.type()) {
            case ITEM -> {
                String ball = String.valueOf(reward.data().getOrDefault("pixelmon-ball", "")).trim();
                yield ball.isBlank()
                        ? String.valueOf(reward.data().getOrDefault("item", "minecraft:chest"))
                        : PixelmonBallDefinition.previewToken(ball);
            }
            case CURRENCY -> "minecraft:emerald";
            case COMMAND -> "minecraft:command_block";
            case PERMISSION -> "minecraft:name_tag";
            case COMPOSITE -> "minecraft:bundle";
            default -> "minecraft:nether_star";
        };
    }

    /**
     * Posts ComponentDelivered when the crate still exists, then announces the win. The returned
     * future is the announcement's.
     */
    private static CompletableFuture<Void> postComponentDelivered(ServerPlayer player, CrateModels.OpeningRecord opening, CrateModels.RolledReward reward, String destination, String reference) {
        CrateModels.CrateDefinition crate = ConfigManager.snapshot().crates().get(opening.crateId());
        if (crate != null) {
            serverExecute(() -> NeoForge.EVENT_BUS.post(new CrateEvents.ComponentDelivered(opening.id(), player, crate, opening.quantity(), reward, destination, reference)));
        }
        return announceRewardWin(player, opening.id(), reward);
    }

    /**
     * Builds a minimal rolled reward from the claim, so the announcement reads the same payload
     * settings.
     */
    private static CompletableFuture<Void> announceClaimReward(ServerPlayer player,
            CrateModels.ClaimRecord claim) {
        return announceRewardWin(player, claim.openingId(), new CrateModels.RolledReward(claim.componentKey(),
                "", claim.title(), "", "claim", claim.type(), claim.payloadJson(), 0, false, "", "", 0));
    }

    private static CompletableFuture<Void> awardFortune(
            ServerPlayer player, CrateModels.CrateDefinition crate,
            CrateModels.RollPlan plan, UUID openingId) {
        return awardFortune(player, crate, openingRewards(plan == null ? List.of() : plan.rewards()),
                openingId);
    }

    /**
     * Consolation credit. Rolls are grouped by rollIndex, and a roll is a miss when none of its
     * rewards has a qualifying tier (compared lower-cased); for example three rolls with one
     * legendary qualifying give 2 misses, times an amountPerMiss of 5, which is 10. The adjustment
     * is keyed by "fortune:" plus the opening id.
     */
    private static CompletableFuture<Void> awardFortune(
            ServerPlayer player, CrateModels.CrateDefinition crate,
            List<OpeningRewardSummary> rewards, UUID openingId) {
        CrateModels.FortuneDefinition fortune = crate.features().fortune();
        if (!fortune.enabled() || fortune.amountPerMiss() <= 0L || fortune.creditId().isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        // A roll counts as a miss when none of its rewards is in a qualifying tier.
        Map<Integer, List<OpeningRewardSummary>> rolls = rewards.stream()
                .collect(Collectors.groupingBy(
                        OpeningRewardSummary::rollIndex, LinkedHashMap::new, Collectors.toList()));
        long misses = rolls.values().stream().filter(group -> group.stream().noneMatch(reward ->
                fortune.qualifyingTiers().contains(reward.rarity().toLowerCase(Locale.ROOT)))).count();
        if (misses <= 0L) {
            return CompletableFuture.completedFuture(null);
        }
        long amount;
        try {
            amount = Math.multiplyExact(misses, fortune.amountPerMiss());
        } catch (ArithmeticException overflow) {
            amount = Long.MAX_VALUE;
        }
        long awarded = amount;
        return requireStorage().adjust(scope(), player.getUUID(), fortune.creditId(), awarded,
                        "FORTUNE", "system", "Fortune from " + crate.id(), "fortune:" + openingId)
                .thenAccept(balance -> serverExecute(() -> message(player, fortune.message()
                        .replace("%amount%", Long.toString(awarded))
                        .replace("%credit%", clean(fortune.creditId()))
                        .replace("%balance%", Long.toString(balance))
                        .replace("%crate%", clean(crate.title())))));
    }

    /**
     * Returns the stored receipt if one exists. Otherwise it issues and saves one once the opening
     * is ROLLED, DELIVERING or COMPLETED. Crates without verifiable receipts yield null, which
     * withReceipt leaves unchanged.
     */
    private static CompletableFuture<CrateModels.OpeningReceipt> ensureOpeningReceipt(
            CrateModels.CrateDefinition crate, UUID openingId) {
        if (crate == null || !crate.features().verifiableReceipts()) {
            return CompletableFuture.completedFuture(null);
        }
        return requireStorage().receipt(scope(), openingId).thenCompose(existing -> {
            if (existing.isPresent()) return CompletableFuture.completedFuture(existing.get());
            return requireStorage().opening(scope(), openingId).thenCompose(record -> {
                CrateModels.OpeningRecord opening = record.orElseThrow(
                        () -> new IllegalStateException("Opening proof source is unavailable"));
                if (opening.state() != CrateModels.OpeningState.ROLLED
                        && opening.state() != CrateModels.OpeningState.DELIVERING
                        && opening.state() != CrateModels.OpeningState.COMPLETED) {
                    return CompletableFuture.failedFuture(new IllegalStateException(
                            "Opening result must be durably committed before it can be signed"));
                }
                return requireStorage().saveReceipt(scope(), OpeningReceiptService.issue(
                        ConfigManager.snapshot().security(), scope(), opening));
            });
        });
    }

    /**
     * Copy of the summary carrying the receipt's hash, signature and algorithm. A null summary or
     * receipt returns the summary as given.
     */
    private static OpeningSummary withReceipt(
            OpeningSummary summary, CrateModels.OpeningReceipt receipt) {
        if (summary == null || receipt == null) return summary;
        return new OpeningSummary(summary.openingId(), summary.crateId(),
                summary.crateTitle(), summary.quantity(), summary.status(),
                summary.primaryReward(), summary.primaryRewardId(), summary.rewardSummary(),
                summary.rarity(), summary.rewardType(), summary.previewIcon(),
                summary.previewDex(), summary.shiny(), summary.form(), summary.palette(),
                summary.delivered(), summary.destination(), summary.seedFingerprint(),
                summary.rewards(), summary.revealedAt(), receipt.canonicalHash(),
                receipt.signature(), receipt.algorithm());
    }

    /**
     * Reads the announcement settings from the reward payload; invalid JSON is logged and nothing
     * is announced. When announcements are enabled, storage's claimRewardAnnouncement decides
     * whether to broadcast. Errors are logged, and the future still completes normally so delivery
     * is not held up.
     */
    private static CompletableFuture<Void> announceRewardWin(ServerPlayer player, UUID openingId,
                                                            CrateModels.RolledReward reward) {
        RewardAnnouncementPolicy.Settings settings;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = RewardEngine.GSON.fromJson(reward.payloadJson(), Map.class);
            settings = RewardAnnouncementPolicy.settings(payload == null ? Map.of() : payload);
        } catch (RuntimeException exception) {
            StellarCrates.LOGGER.warn("Ignoring invalid reward announcement for opening {} component {}",
                    openingId, reward.componentKey(), exception);
            return CompletableFuture.completedFuture(null);
        }
        if (!settings.enabled()) {
            return CompletableFuture.completedFuture(null);
        }
        // The message is rendered before the storage call, so the broadcast uses the name at
        // delivery time.
        String playerName = player.getGameProfile().getName();
        String rendered = RewardAnnouncementPolicy.render(settings, playerName, reward.displayName());
        // Storage grants the announcement once per component, so retries never broadcast twice.
        return requireStorage().claimRewardAnnouncement(scope(), openingId, reward.componentKey(),
                        player.getUUID(), reward.rewardId())
                .handle((claimed, error) -> {
                    if (error != null) {
                        StellarCrates.LOGGER.warn("Unable to claim reward announcement for opening {} component {}",
                                openingId, reward.componentKey(), unwrap(error));
                    } else if (Boolean.TRUE.equals(claimed)) {
                        serverExecute(() -> {
                            MinecraftServer current = server;
                            if (current != null) {
                                current.getPlayerList().broadcastSystemMessage(
                                        ColorTranslator.translate(rendered), false);
                            }
                        });
                    }
                    return null;
                });
    }

    /**
     * Tier of the highest-ranked reward, or "common" for an empty list.
     */
    private static String highestRarity(List<CrateModels.RolledReward> rewards) {
        return rewards.stream().max(Comparator.comparingInt(reward -> rarityRank(reward.tier())))
                .map(CrateModels.RolledReward::tier).orElse("common");
    }

    /**
     * Unknown or null tiers rank 1, the same as "common".
     */
    private static int rarityRank(String tier) {
        return switch (tier == null ? "" : tier.toLowerCase(Locale.ROOT)) {
            case "cosmic", "jackpot", "apex" -> 7;
            case "mythic" -> 6;
            case "legendary" -> 5;
            case "epic" -> 4;
            case "rare" -> 3;
            case "uncommon" -> 2;
            default -> 1;
        };
    }

    /**
     * Fraction to percent text. 0.1234 gives "12.34%", and 0.5 gives "50%" after trailing zeros
     * are stripped. Values under 0.001 keep four decimals, so 0.0005 gives "0.05%". Negatives show
     * as "0%".
     */
    private static String percent(double value) {
        return BigDecimal.valueOf(Math.max(0.0D, value) * 100.0D)
                .setScale(value < 0.001D ? 4 : 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Network scope read from the current config on each call. Every storage call in this class
     * passes it.
     */
    private static String scope() {
        return ConfigManager.snapshot().engine().networkScope();
    }

    private static StorageManager requireStorage() {
        if (storage == null) {
            throw new IllegalStateException("StellarCrates storage is not running");
        }
        return storage;
    }

    /**
     * Runs the supplier on the server thread and completes the future with its value or any
     * throwable. It runs inline when already on that thread. When no server is set the supplier is
     * not run and the future stays incomplete.
     */
    private static <T> CompletableFuture<T> serverTask(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        serverExecute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    /**
     * Runs inline on the server thread, otherwise queues the work on the server. It is dropped
     * when no server is set.
     */
    private static void serverExecute(Runnable runnable) {
        MinecraftServer current = server;
        if (current == null) {
            return;
        }
        if (current.isSameThread()) {
            runnable.run();
        } else {
            current.execute(runnable);
        }
    }

    /**
     * Releases the IN_FLIGHT entry and one ACTIVE slot, with a floor of zero.
     */
    private static void finishFlight(ServerPlayer player) {
        IN_FLIGHT.remove(player.getUUID());
        ACTIVE.updateAndGet(value -> Math.max(0, value - 1));
    }

    /**
     * Chat message with the gradient prefix. It is ignored for a null or disconnected player.
     */
    private static void message(ServerPlayer player, String value) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        player.sendSystemMessage(ColorTranslator.translate(
                "<gradient:#8BE9FD:#BD93F9>StellarCrates</gradient> &8\u00bb &r" + value));
    }

    private static String namespaced(String value) {
        return DefinitionIds.normalize(value);
    }

    /**
     * Turns newlines, carriage returns and NUL characters into spaces, trims, and cuts to 380
     * characters. Null or blank input gives "".
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String clean = value.replace('\n', ' ').replace('\r', ' ').replace('\0', ' ').trim();
        return clean.substring(0, Math.min(380, clean.length()));
    }

    /**
     * Audit actor string in the form "<uuid>/<name>".
     */
    private static String actor(ServerPlayer player) {
        return player.getUUID() + "/" + player.getGameProfile().getName();
    }

    /**
     * Last view and selected crate sent to a player.
     */
    private record MenuSession(String view, String selectedCrate) {}

    /**
     * The key joins player, crate with any lane or mode suffix, quantity and the cleaned source
     * with colons, then cuts it to 220 characters.
     */
    private static String safeIdempotency(
            ServerPlayer player, String crate, int quantity, String source, UUID fallback) {
        String clean = clean(source);
        // A source ending in ":0" carries no client nonce, so the fallback id keeps requests distinct.
        if (clean.isBlank() || clean.endsWith(":0")) {
            clean = fallback.toString();
        }
        String value = player.getUUID() + ":" + crate + ":" + quantity + ":" + clean;
        return value.substring(0, Math.min(220, value.length()));
    }

    /**
     * Strips CompletionException and ExecutionException wrappers until it reaches the real cause,
     * stopping at a wrapper without a cause.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable value = throwable;
        while ((value instanceof CompletionException || value instanceof ExecutionException)
                && value.getCause() != null) {
            value = value.getCause();
        }
        return value;
    }

    /**
     * Result of the prepare stage: the opening, its plan, the stock read, whether the plan came
     * from storage, and the view used for win counts.
     */
    private record PreparedOpening(CrateModels.OpeningRecord opening, CrateModels.RollPlan plan, Map<String, Long> stock, boolean rolledPreviously, CrateModels.PlayerView view) {}
    private record PlayerAndStock(
            CrateModels.PlayerView view, Map<String, Long> stock,
            CrateModels.UpgradeProgress upgrade) {
        /**
         * Two-argument form for thenCombine calls that load no upgrade progress. It fills in an
         * empty personal placeholder.
         */
        private PlayerAndStock(CrateModels.PlayerView view, Map<String, Long> stock) {
            this(view, stock, CrateModels.UpgradeProgress.empty("", CrateModels.UpgradeMode.PERSONAL));
        }
    }
    /**
     * Carries the combined results of the parallel storage calls through thenCombine in sendState
     * and state.
     */
    private record StateAndUpgrade(PlayerAndStock base, CrateModels.UpgradeProgress upgrade) {}
    private record StateAndDraft(
            StateAndUpgrade state, Optional<CrateModels.DraftRecord> draft) {}
    private record DraftAndOpening(
            Optional<CrateModels.DraftRecord> draft,
            Optional<CrateModels.OpeningRecord> opening) {}
    private record DraftRerollContext(
            CrateModels.DraftRecord draft, CrateModels.OpeningRecord opening,
            CrateModels.CrateDefinition crate, CrateModels.PlayerView view,
            Map<String, Long> stock, CrateModels.UpgradeProgress upgrade,
            int pityBefore) {}
    /**
     * plan is null for an already completed opening, and view is null when a stored plan is
     * resumed.
     */
    private record DraftDelivery(CrateModels.CrateDefinition crate,
                                 CrateModels.OpeningRecord opening,
                                 CrateModels.RollPlan plan,
                                 CrateModels.PlayerView view) {}
    /**
     * aggregate and receipt are null when the draft was already completed.
     */
    private record CompletedDraft(DraftDelivery delivery, DeliveryAggregate aggregate,
                                  CrateModels.OpeningReceipt receipt) {}
    private record AggregateAndReceipt(
            DeliveryAggregate aggregate, CrateModels.OpeningReceipt receipt) {}

    /**
     * Immutable running result of a delivery. pending becomes true once any reward goes to claims,
     * the destinations and committed item origins grow as rewards land, and the headline fields
     * come from the plan's highest-rarity reward.
     */
    private record DeliveryAggregate(UUID openingId, boolean pending, LinkedHashSet<String> destinations,
                                    LinkedHashSet<String> committedItemOrigins,
                                     String primaryName, String primaryRewardId,
                                     String rewardSummary, String primaryRarity,
                                     String primaryType, int primaryDex,
                                     boolean primaryShiny, String primaryForm,
                                     String primaryPalette,
                                     String seedFingerprint,
                                     List<OpeningRewardSummary> rewards) {
        private static DeliveryAggregate start(CrateModels.RollPlan plan) {
            // Stream max keeps the first of equally ranked rewards, so the earliest top-tier
            // reward becomes the primary one.
            CrateModels.RolledReward primary = plan.rewards().stream()
                    .max(Comparator.comparingInt(reward -> rarityRank(reward.tier())))
                    .orElse(null);
            // The summary counts duplicates by display name, such as "Star x2, Gem", with at most
            // 16 entries.
            String summary = plan.rewards().stream().collect(Collectors.groupingBy(
                    CrateModels.RolledReward::displayName, LinkedHashMap::new,
                    Collectors.counting())).entrySet().stream()
                    .map(entry -> entry.getKey() + (entry.getValue() > 1 ? " x" + entry.getValue() : ""))
                    .limit(16).collect(Collectors.joining(", "));
            // An empty plan gets "Mystery reward" placeholders, which withDelivered and
            // withPending replace with the first reward name they receive.
            return primary == null ? new DeliveryAggregate(plan.openingId(), false,
                    new LinkedHashSet<>(), new LinkedHashSet<>(), "Mystery reward", "",
                    "Mystery reward", "common", "custom", 0, false, "", "",
                    plan.seedFingerprint(), List.of()) : new DeliveryAggregate(
                    plan.openingId(), false, new LinkedHashSet<>(), new LinkedHashSet<>(),
                    primary.displayName(), primary.rewardId(), clean(summary),
                    primary.tier(), primary.type().name().toLowerCase(Locale.ROOT),
                    primary.previewDex(), primary.previewShiny(),
                    primary.previewForm(), primary.previewPalette(),
                    plan.seedFingerprint(), openingRewards(plan.rewards()));
        }

        private DeliveryAggregate withDelivered(String reward, String destination) {
            return withDelivered(reward, destination, "");
        }

        private DeliveryAggregate withDelivered(
                String reward, String destination, String committedItemOrigin) {
            // Sets are copied so earlier aggregates in the chain stay unchanged.
            LinkedHashSet<String> next = new LinkedHashSet<>(destinations);
            if (destination != null && !destination.isBlank()) next.add(destination);
            LinkedHashSet<String> itemOrigins = new LinkedHashSet<>(committedItemOrigins);
            if (committedItemOrigin != null && !committedItemOrigin.isBlank()) {
                itemOrigins.add(committedItemOrigin);
            }
            return new DeliveryAggregate(openingId, pending, next, itemOrigins,
                    "Mystery reward".equals(primaryName) ? reward : primaryName,
                    primaryRewardId, rewardSummary, primaryRarity, primaryType,
                    primaryDex, primaryShiny, primaryForm, primaryPalette, seedFingerprint, rewards);
        }

        /**
         * Marks the aggregate pending without adding a destination.
         */
        private DeliveryAggregate withPending(String reward) {
            return new DeliveryAggregate(openingId, true, new LinkedHashSet<>(destinations),
                    new LinkedHashSet<>(committedItemOrigins),
                    "Mystery reward".equals(primaryName) ? reward : primaryName,
                    primaryRewardId, rewardSummary, primaryRarity, primaryType, primaryDex,
                    primaryShiny, primaryForm, primaryPalette, seedFingerprint, rewards);
        }
    }
}
