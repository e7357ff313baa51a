/*
 * Keeps process-wide registries of eligibility predicates and placeholder providers, keyed by
 * trimmed, lower-cased IDs that get the "stellar_crates:" namespace when they have none.
 * Registration rejects duplicate IDs, and unregistering goes through the same ID normalization.
 * evaluate runs the registered predicates over a snapshot and returns the first denial.
 * placeholder looks up one provider and flattens its text to a single line of at most 500
 * characters. capabilities reports how many of each are registered.
 */
package dev.frogs.stellarcrates.integration;

import dev.frogs.stellarcrates.model.CrateModels;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class IntegrationRegistry {
    @FunctionalInterface
    public interface EligibilityPredicate {
        EligibilityResult evaluate(ServerPlayer player, CrateModels.CrateDefinition crate);
    }

    @FunctionalInterface
    public interface PlaceholderProvider {
        String resolve(ServerPlayer player, String argument);
    }

    /**
     * The compact constructor turns a null reason into "", so callers never see a null reason.
     */
    public record EligibilityResult(boolean allowed, String reason) {
        public EligibilityResult {
            reason = reason == null ? "" : reason;
        }

        public static EligibilityResult allow() {
            return new EligibilityResult(true, "");
        }

        public static EligibilityResult deny(String reason) {
            // A denial always carries text: a null or blank reason becomes "Not eligible".
            return new EligibilityResult(false, reason == null || reason.isBlank() ? "Not eligible" : reason);
        }
    }

    /**
     * Concurrent maps let registration, removal and lookup run from different threads without
     * outside locking.
     */
    private static final Map<String, EligibilityPredicate> ELIGIBILITY = new ConcurrentHashMap<>();
    private static final Map<String, PlaceholderProvider> PLACEHOLDERS = new ConcurrentHashMap<>();

    private IntegrationRegistry() {
    }

    public static void registerEligibility(String id, EligibilityPredicate predicate) {
        putUnique(ELIGIBILITY, id, predicate, "eligibility predicate");
    }

    /**
     * The ID is normalized first, so "Vote" removes "stellar_crates:vote", and a blank ID throws
     * rather than silently doing nothing.
     */
    public static void unregisterEligibility(String id) {
        ELIGIBILITY.remove(namespaced(id));
    }

    public static void registerPlaceholder(String id, PlaceholderProvider provider) {
        putUnique(PLACEHOLDERS, id, provider, "placeholder provider");
    }

    public static void unregisterPlaceholder(String id) {
        PLACEHOLDERS.remove(namespaced(id));
    }

    public static EligibilityResult evaluate(ServerPlayer player, CrateModels.CrateDefinition crate) {
        // The copy freezes the entries for this pass, so registrations made meanwhile do not
        // affect it; the order is the concurrent map's iteration order, not registration order.
        for (Map.Entry<String, EligibilityPredicate> entry : new LinkedHashMap<>(ELIGIBILITY).entrySet()) {
            EligibilityResult result;
            try {
                result = entry.getValue().evaluate(player, crate);
            } catch (RuntimeException exception) {
                return EligibilityResult.deny("Eligibility provider " + entry.getKey() + " failed safely");
            }
            // A null result counts as allowed, so evaluation moves on to the next predicate.
            if (result != null && !result.allowed()) {
                return result;
            }
        }
        // Reached when no predicate denies, including when none are registered.
        return EligibilityResult.allow();
    }

    public static String placeholder(String id, ServerPlayer player, String argument) {
        PlaceholderProvider provider = PLACEHOLDERS.get(namespaced(id));
        if (provider == null) {
            return "";
        }
        // A null argument reaches the provider as "". Exceptions from the provider propagate here,
        // unlike in evaluate.
        String value = provider.resolve(player, argument == null ? "" : argument);
        if (value == null) {
            return "";
        }
        // NUL, CR and LF become spaces before trimming, and the result is capped at 500
        // characters, so a 600-character value keeps its first 500.
        String clean = value.replace('\0', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(500, clean.length()));
    }

    public static Map<String, Integer> capabilities() {
        return Map.of(
                "eligibilityPredicates", ELIGIBILITY.size(),
                "placeholderProviders", PLACEHOLDERS.size());
    }

    private static <T> void putUnique(Map<String, T> registry, String rawId, T value, String kind) {
        String id = namespaced(rawId);
        // namespaced runs first, so a blank ID fails with IllegalArgumentException before a null
        // value fails with NullPointerException.
        Objects.requireNonNull(value, kind);
        // putIfAbsent is atomic, so when two callers register the same ID, one succeeds and the
        // other gets IllegalStateException.
        if (registry.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate " + kind + ": " + id);
        }
    }

    private static String namespaced(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) {
            throw new IllegalArgumentException("Integration ID is required");
        }
        // For example, " Vote " becomes "stellar_crates:vote", while "other:vote" is kept as it
        // is.
        return clean.contains(":") ? clean : "stellar_crates:" + clean;
    }
}
