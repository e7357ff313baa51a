/*
 * Static entry point for other mods. Reads come from the config snapshot, storage and metrics.
 * Balance, escrow and opening calls are forwarded to CrateService, and hooks are registered with
 * RewardEngine and IntegrationRegistry. Input checks happen before delegation. Grant, revoke and
 * fulfillment reject non-positive amounts, and every marketplace, listing, purchase, payout,
 * provider and order ID goes through safeKey. Any failed check throws right away instead of
 * returning a future. Most credit operations return CompletableFuture, so their results arrive
 * asynchronously.
 */
package dev.frogs.stellarcrates.api;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.integration.IntegrationRegistry;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.operations.StellarMetrics;
import dev.frogs.stellarcrates.probability.ProbabilityEngine;
import dev.frogs.stellarcrates.reward.RewardEngine;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.service.CreditRouter;
import dev.frogs.stellarcrates.util.DefinitionIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class StellarCratesApi {
    /**
     * Reported by both apiVersion() and the capabilities map.
     */
    public static final int API_VERSION = 3;

    private StellarCratesApi() {
    }

    public static int apiVersion() {
        return API_VERSION;
    }

    public static CrateModels.CatalogSnapshot catalog() {
        return ConfigManager.snapshot();
    }

    public static Map<String, Object> capabilities() {
        // Map.ofEntries builds an unmodifiable map and throws on any null value, so every entry
        // must be non-null. themes reports the number of configured themes, not their names.
        return Map.ofEntries(
                Map.entry("apiVersion", API_VERSION),
                Map.entry("protocol", CrateService.PROTOCOL),
                Map.entry("virtualCredits", true),
                Map.entry("marketCreditEscrow", true),
                Map.entry("pokemonRewards", true),
                Map.entry("customRewardHandlers", true),
                Map.entry("eligibilityPredicates", true),
                Map.entry("placeholderProviders", true),
                Map.entry("claims", true),
                Map.entry("jdbc", true),
                Map.entry("themes", ConfigManager.THEMES.size()),
                Map.entry("integrations", IntegrationRegistry.capabilities()));
    }

    public static CompletableFuture<CrateModels.PlayerView> view(UUID playerId) {
        // The network scope and the history and claim limits all come from one snapshot, so they
        // stay consistent with each other.
        CrateModels.EngineConfig engine = ConfigManager.snapshot().engine();
        return CrateService.storage().view(engine.networkScope(), playerId, engine.historyLimit(), engine.claimLimit());
    }

    public static CompletableFuture<Long> grant(UUID playerId, String creditId, long amount, String actor,
            String reason, String idempotencyKey) {
        // The check throws synchronously instead of returning a failed future, so callers must
        // handle both kinds of failure.
        if (amount <= 0L) {
            throw new IllegalArgumentException("Grant amount must be positive");
        }
        return CrateService.adjustBalance(playerId, creditId, amount, actor, reason, idempotencyKey);
    }

    public static CompletableFuture<Long> revoke(UUID playerId, String creditId, long amount, String actor,
            String reason, String idempotencyKey) {
        if (amount <= 0L) {
            throw new IllegalArgumentException("Revoke amount must be positive");
        }
        // The amount is known to be positive, so negating it cannot overflow. Revoking 50 sends
        // -50 through the same adjustBalance path that grant uses.
        return CrateService.adjustBalance(playerId, creditId, -amount, actor, reason, idempotencyKey);
    }

    public static CompletableFuture<Long> fulfillExternalOrder(UUID playerId, String creditId, long amount,
            String providerId, String externalOrderId) {
        if (amount <= 0L) {
            throw new IllegalArgumentException("Fulfillment amount must be positive");
        }
        // Both IDs are trimmed and validated before the key is built. Provider "shop" and order
        // "A-17" give actor "fulfillment/shop" and key "fulfillment:shop:A-17", so repeating the
        // same order always sends the identical key.
        String provider = safeKey(providerId, "provider");
        String order = safeKey(externalOrderId, "external order");
        return CrateService.adjustBalance(playerId, creditId, amount,
                "fulfillment/" + provider, "External order " + order,
                "fulfillment:" + provider + ":" + order);
    }

    public static CompletableFuture<Long> transfer(UUID fromPlayer, UUID toPlayer, String creditId, long amount,
            String actor, String reason, String idempotencyKey) {
        // Nothing is checked here: IDs, amount and key pass straight to CrateService.
        return CrateService.transferBalance(fromPlayer, toPlayer, creditId, amount, actor, reason, idempotencyKey);
    }

    // Lists the player's positive credit balances: the universal credit first, then crate accounts by priority.
    public static CompletableFuture<List<MarketCredit>> marketCredits(UUID playerId) {
        // The catalog is read before the asynchronous view. Labels, icons and ordering therefore
        // reflect the config at call time, even if a reload finishes first.
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        return view(playerId).thenApply(view -> {
            // Insertion order is the result order. With putIfAbsent, a credit ID shared by several
            // crates appears once, labelled by the highest-priority crate.
            LinkedHashMap<String, MarketCredit> credits = new LinkedHashMap<>();
            CrateModels.Balance universal = view.balances().get("stellar_crates:stellar_credit");
            if (universal != null && universal.available() > 0L) {
                credits.put("stellar_crates:stellar_credit", new MarketCredit(
                        "stellar_crates:stellar_credit", "Stellar Credits", "minecraft:nether_star",
                        universal.available()));
            }
            catalog.crates().values().stream()
                    .sorted(Comparator.comparingInt(crate -> -crate.sortPriority()))
                    .forEach(crate -> {
                        for (String creditId : CreditRouter.spendAccounts(crate)) {
                            CrateModels.Balance balance = view.balances().get(creditId);
                            if (balance == null || balance.available() <= 0L) {
                                continue;
                            }
                            // A crate's own credit is labelled with the crate title. A shared
                            // spend account gets the "Crate Currency:" label built from its
                            // command name.
                            String label = creditId.equals(CreditRouter.crateCreditId(crate))
                                    ? crate.title() + " Credit"
                                    : "Crate Currency: " + DefinitionIds.commandName(creditId);
                            credits.putIfAbsent(creditId, new MarketCredit(
                                    creditId, label, crate.icon(), balance.available()));
                        }
                    });
            // The result is an unmodifiable list in insertion order.
            return List.copyOf(new ArrayList<>(credits.values()));
        });
    }

    public static CompletableFuture<MarketEscrow> createMarketEscrow(String marketplace, String listingId,
            UUID sellerId, String sellerName, String creditId, long amount, long expiresAt, String actor) {
        // Only marketplace and listing are validated here. Seller, credit, amount, expiry and
        // actor go through unchecked.
        return CrateService.createMarketEscrow(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                sellerId, sellerName, creditId, amount, expiresAt, actor);
    }

    public static CompletableFuture<MarketEscrow> beginMarketPurchase(String marketplace, String listingId,
            UUID buyerId, String purchaseId, String actor) {
        // The purchase, payment, settle and release calls all validate marketplace, listing and
        // purchase ID, and pass buyer and actor unchanged.
        return CrateService.beginMarketPurchase(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                buyerId, safeKey(purchaseId, "purchase"), actor);
    }

    public static CompletableFuture<MarketEscrow> recordMarketPayment(String marketplace, String listingId,
            UUID buyerId, String purchaseId, String actor) {
        return CrateService.recordMarketPayment(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                buyerId, safeKey(purchaseId, "purchase"), actor);
    }

    public static CompletableFuture<MarketEscrow> settleMarketPurchase(String marketplace, String listingId,
            UUID buyerId, String purchaseId, String actor) {
        return CrateService.settleMarketPurchase(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                buyerId, safeKey(purchaseId, "purchase"), actor);
    }

    public static CompletableFuture<MarketEscrow> releaseMarketPurchase(String marketplace, String listingId,
            UUID buyerId, String purchaseId, String actor, String reason) {
        // The free-text reason is passed through without validation.
        return CrateService.releaseMarketPurchase(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                buyerId, safeKey(purchaseId, "purchase"), actor, reason);
    }

    public static CompletableFuture<MarketEscrow> cancelMarketEscrow(String marketplace, String listingId,
            UUID sellerId, String actor, String reason) {
        return CrateService.cancelMarketEscrow(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                sellerId, actor, reason);
    }

    public static CompletableFuture<Optional<MarketEscrow>> marketEscrow(String marketplace, String listingId) {
        // A listing with no escrow comes back as an empty Optional, but malformed IDs still throw.
        return CrateService.marketEscrow(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"));
    }

    public static CompletableFuture<MarketEscrow> claimMarketPayout(String marketplace, String listingId,
            String payoutId, String actor) {
        // The payout ID is validated like the listing keys.
        return CrateService.claimMarketPayout(safeKey(marketplace, "marketplace"), safeKey(listingId, "listing"),
                safeKey(payoutId, "payout"), actor);
    }

    public static ProbabilityEngine.SimulationReport simulate(String crateId, int iterations, long seed) {
        return CrateService.simulate(crateId, iterations, seed);
    }

    public static Map<String, Object> health() {
        return CrateService.health();
    }

    public static Map<String, Object> metrics() {
        return StellarMetrics.snapshot();
    }

    public static String prometheusMetrics() {
        return StellarMetrics.prometheus();
    }

    public static void requestOpening(ServerPlayer player, String crateId, int quantity, String idempotencyKey) {
        // The key is prefixed with "api:" and not otherwise checked: a caller's "x" reaches
        // CrateService as "api:x". The method returns nothing, so the outcome of the opening is
        // not reported back here.
        CrateService.open(player, crateId, quantity, "api:" + idempotencyKey);
    }

    public static void registerRewardHandler(String providerId, RewardEngine.RewardHandler handler) {
        RewardEngine.registerHandler(providerId, handler);
    }

    public static void unregisterRewardHandler(String providerId) {
        RewardEngine.unregisterHandler(providerId);
    }

    public static void registerEligibilityPredicate(
            String providerId, IntegrationRegistry.EligibilityPredicate predicate) {
        IntegrationRegistry.registerEligibility(providerId, predicate);
    }

    public static void unregisterEligibilityPredicate(String providerId) {
        IntegrationRegistry.unregisterEligibility(providerId);
    }

    public static void registerPlaceholderProvider(
            String providerId, IntegrationRegistry.PlaceholderProvider provider) {
        IntegrationRegistry.registerPlaceholder(providerId, provider);
    }

    public static void unregisterPlaceholderProvider(String providerId) {
        IntegrationRegistry.unregisterPlaceholder(providerId);
    }

    public static String resolvePlaceholder(String providerId, ServerPlayer player, String argument) {
        return IntegrationRegistry.placeholder(providerId, player, argument);
    }

    /**
     * A null or blank ID throws "<label> ID is required". Otherwise the ID is trimmed and must be
     * 1 to 160 characters from letters, digits and _ . : / -. For example, "  shop:A-17 " returns
     * "shop:A-17", while "a b" fails on the space. Callers always receive the trimmed form.
     */
    private static String safeKey(String raw, String label) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(label + " ID is required");
        }
        String clean = raw.trim();
        // matches tests the whole string, and the 160-character limit applies after trimming.
        if (!clean.matches("[A-Za-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("Invalid " + label + " ID");
        }
        return clean;
    }
}
