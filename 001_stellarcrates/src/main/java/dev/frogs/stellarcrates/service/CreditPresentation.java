/*
 * Turns a credit account id into what the UI shows: a label, an owning crate with its title, theme
 * and icon, how many crates accept the account, and whether it is the universal credit or a
 * server-wide key. resolve handles the universal id first, then gathers crates whose CreditRouter
 * spend accounts or server-all id contain the account, and lets one primary crate supply the
 * visuals.
 */
package dev.frogs.stellarcrates.service;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.ItemNameFallbackText;

import java.util.Comparator;
import java.util.List;

public record CreditPresentation(
        String label,
        String crateId,
        String crateTitle,
        String theme,
        String icon,
        int eligibleCrates,
        boolean universal,
        boolean serverWide
) {
    public static CreditPresentation resolve(
            CrateModels.CatalogSnapshot catalog,
            String internalId,
            String preferredCrateId
    ) {
        // Same literal as CreditRouter.UNIVERSAL_CREDIT_ID; the universal credit belongs to no
        // crate, so crateId is empty and eligibleCrates counts every crate in the catalog.
        if ("stellar_crates:stellar_credit".equals(internalId)) {
            return new CreditPresentation(
                    "StellarCredits",
                    "",
                    "All crates",
                    "event_horizon",
                    "minecraft:nether_star",
                    catalog.crates().size(),
                    true,
                    false
            );
        }
        // Sorted by sortPriority descending, then id ascending, so the first match is the
        // highest-priority crate.
        List<CrateModels.CrateDefinition> matches = catalog.crates().values().stream()
                .filter(crate -> CreditRouter.serverAllCreditId(crate).equals(internalId)
                        || CreditRouter.spendAccounts(crate).contains(internalId))
                .sorted(Comparator.comparingInt(CrateModels.CrateDefinition::sortPriority).reversed()
                        .thenComparing(CrateModels.CrateDefinition::id))
                .toList();
        // No crate spends or keys this account, so it shows as a detached stored account with a
        // count of zero.
        if (matches.isEmpty()) {
            return new CreditPresentation(
                    ItemNameFallbackText.readable(internalId),
                    "",
                    "Stored credit account",
                    "event_horizon",
                    "minecraft:tripwire_hook",
                    0,
                    false,
                    false
            );
        }
        // The preferred crate wins only if it is among the matches; a null or unmatched
        // preferredCrateId falls back to the top-sorted match.
        CrateModels.CrateDefinition primary = matches.stream()
                .filter(crate -> crate.id().equals(preferredCrateId))
                .findFirst()
                .orElse(matches.getFirst());
        boolean serverWide = CreditRouter.serverAllCreditId(primary).equals(internalId);
        // Example: a primary titled Nova whose server-all id equals internalId gives "Nova Server
        // Key"; an account spent by three crates gives the readable id; one crate gives "Nova
        // Credit".
        String label = serverWide
                ? primary.title() + " Server Key"
                : matches.size() > 1 ? ItemNameFallbackText.readable(internalId) : primary.title() + " Credit";
        return new CreditPresentation(
                label,
                primary.id(),
                primary.title(),
                primary.theme(),
                primary.icon(),
                matches.size(),
                false,
                serverWide
        );
    }
}
