/*
 * Derives every account and command id tied to a crate from the crate id and its configured credit
 * id, and maps admin command input back to an account. spendAccounts drives both the balance total
 * in available and the crate matching in CreditPresentation. commandSuggestions builds
 * autocomplete names in priority order, while resolveCommandTarget walks the same kinds of target
 * in a fixed order and throws when nothing matches.
 */
package dev.frogs.stellarcrates.service;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.DefinitionIds;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Central place for Stellar's user-facing credit account models.
 */
public final class CreditRouter {
    /**
     * Shared account that spendAccounts always appends last, after any crate-specific account.
     */
    public static final String UNIVERSAL_CREDIT_ID = "stellar_crates:stellar_credit";
    public static final String UNIVERSAL_COMMAND_NAME = "stellarcredits";

    private CreditRouter() {
    }

    public static String crateCreditId(CrateModels.CrateDefinition crate) {
        return crate.id();
    }

    /**
     * Inserts crate_only/ after the namespace colon: stellar_crates:nova becomes
     * stellar_crates:crate_only/nova. With no colon, separator is -1, the prefix is empty and nova
     * becomes crate_only/nova.
     */
    public static String privateCommandTarget(CrateModels.CrateDefinition crate) {
        int separator = crate.id().indexOf(':');
        return crate.id().substring(0, separator + 1) + "crate_only/" + crate.id().substring(separator + 1);
    }

    /**
     * Falls back to the crate's own account when the configured credit is null, blank or the
     * universal id.
     */
    public static String normalCommandAccount(CrateModels.CrateDefinition crate) {
        String configured = crate.creditId();
        return configured == null || configured.isBlank() || UNIVERSAL_CREDIT_ID.equals(configured)
                ? crateCreditId(crate)
                : configured;
    }

    /**
     * Server-wide key account derived from the crate's own credit id.
     */
    public static String serverAllCreditId(CrateModels.CrateDefinition crate) {
        // Example: stellar_crates:nova gives stellar_crates:nova_credit_server_all, while
        // stellar_crates:nova_credit only gains _server_all, so _credit is not doubled. An id with
        // no colon gets the stellar_crates namespace.
        String id = crateCreditId(crate);
        int separator = id.indexOf(':');
        String namespace = separator >= 0 ? id.substring(0, separator) : "stellar_crates";
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        String suffix = path.endsWith("_credit") ? "_server_all" : "_credit_server_all";
        return namespace + ":" + path + suffix;
    }

    /**
     * Ordered spending sources: the crate's own credit, its configured credit, then the universal credit.
     * Blank entries are dropped.
     */
    public static List<String> spendAccounts(CrateModels.CrateDefinition crate) {
        // Insertion order sets spending priority, and the set drops a configured credit equal to
        // the crate id or the universal id.
        LinkedHashSet<String> accounts = new LinkedHashSet<>();
        accounts.add(crateCreditId(crate));
        accounts.add(crate.creditId());
        accounts.add(UNIVERSAL_CREDIT_ID);
        // Must run before List.copyOf, which throws on null elements, so a null creditId is
        // dropped here.
        accounts.removeIf(value -> value == null || value.isBlank());
        return List.copyOf(accounts);
    }

    public static long available(CrateModels.PlayerView view, CrateModels.CrateDefinition crate) {
        long total = 0L;
        for (String account : spendAccounts(crate)) {
            CrateModels.Balance balance = view.balances().get(account);
            // Missing accounts and zero or negative balances are skipped, so a negative balance
            // never lowers the total.
            if (balance == null || balance.available() <= 0L) {
                continue;
            }
            // Checks headroom before adding so the sum saturates instead of wrapping: with total
            // at Long.MAX_VALUE - 5 and a balance of 10, it returns Long.MAX_VALUE.
            if (Long.MAX_VALUE - total < balance.available()) {
                return Long.MAX_VALUE;
            }
            total += balance.available();
        }
        return total;
    }

    /**
     * Admin command labels: the universal credit first, then crate, configured, private and
     * server-wide targets ordered by crate priority.
     */
    public static List<String> commandSuggestions(CrateModels.CatalogSnapshot catalog) {
        // The set keeps first-seen order and drops names repeated across the groups below.
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        suggestions.add(UNIVERSAL_COMMAND_NAME);
        List<CrateModels.CrateDefinition> crates = catalog.crates().values().stream()
                .sorted(Comparator.comparingInt(CrateModels.CrateDefinition::sortPriority).reversed()
                        .thenComparing(CrateModels.CrateDefinition::id))
                .toList();
        crates.stream().map(CrateModels.CrateDefinition::id).map(DefinitionIds::commandName).forEach(suggestions::add);
        crates.stream()
                .map(CrateModels.CrateDefinition::creditId)
                .filter(account -> account != null && !account.isBlank())
                .filter(account -> !UNIVERSAL_CREDIT_ID.equals(account))
                .map(DefinitionIds::commandName)
                .forEach(suggestions::add);
        // Private targets are offered only for crates whose normal command account is a configured
        // currency rather than the crate's own account.
        crates.stream()
                .filter(crate -> !normalCommandAccount(crate).equals(crateCreditId(crate)))
                .map(CreditRouter::privateCommandTarget)
                .map(DefinitionIds::commandName)
                .forEach(suggestions::add);
        crates.stream().map(CreditRouter::serverAllCreditId).map(DefinitionIds::commandName).forEach(suggestions::add);
        return List.copyOf(suggestions);
    }

    public static String resolveCommandTarget(CrateModels.CatalogSnapshot catalog, String raw) {
        // Order: the universal id and its aliases, then per crate a configured credit, server-all
        // id or private target, then a plain crate id; the first hit in catalog iteration order
        // wins.
        String normalized = namespaced(raw);
        if (normalized.equals(UNIVERSAL_CREDIT_ID)) {
            return UNIVERSAL_CREDIT_ID;
        }
        switch (DefinitionIds.commandName(normalized)) {
            case UNIVERSAL_COMMAND_NAME, "stellarcredit", "stellar_credit", "stellar_credits" -> {
                return UNIVERSAL_CREDIT_ID;
            }
            default -> {
            }
        }
        for (CrateModels.CrateDefinition crate : catalog.crates().values()) {
            if (normalized.equals(crate.creditId())) {
                return normalized;
            }
            String serverAll = serverAllCreditId(crate);
            if (serverAll.equals(normalized)) {
                return serverAll;
            }
            // A private target resolves to the crate's own account, bypassing any configured
            // currency.
            if (privateCommandTarget(crate).equals(normalized)) {
                return crateCreditId(crate);
            }
        }
        // Naming a crate directly goes through normalCommandAccount, so a crate with a configured
        // currency sends the command to that currency.
        CrateModels.CrateDefinition crate = catalog.crates().get(normalized);
        if (crate != null) {
            return normalCommandAccount(crate);
        }
        throw new IllegalArgumentException(
                "Unknown crate credit '" + raw
                        + "'. Choose a crate, configured currency, or server-wide key from autocomplete, or use "
                        + UNIVERSAL_COMMAND_NAME + "."
        );
    }

    private static String namespaced(String id) {
        return DefinitionIds.normalize(id);
    }
}
