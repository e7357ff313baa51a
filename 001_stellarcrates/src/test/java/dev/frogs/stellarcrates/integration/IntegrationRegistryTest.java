/*
 * Exercises the registry that other mods use to add placeholders and eligibility predicates. Each
 * test registers providers, checks what lookups and evaluation return, and unregisters them in
 * finally, since registrations made through these static calls outlive a test.
 */
package dev.frogs.stellarcrates.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.frogs.stellarcrates.integration.IntegrationRegistry.EligibilityResult;

import org.junit.jupiter.api.Test;

/** What other mods plug in: placeholders come back as one clean line, predicates can only deny. */
class IntegrationRegistryTest {
    @Test
    void placeholdersResolveByNamespacedIdToOneTrimmedLine() {
        IntegrationRegistry.registerPlaceholder(" Rank ", (player, argument) -> "  " + argument + "\nline\r2\0 ");
        IntegrationRegistry.registerPlaceholder("t5:long", (player, argument) -> "x".repeat(600));
        IntegrationRegistry.registerPlaceholder("t5:none", (player, argument) -> null);
        try {
            assertEquals("gold line 2", IntegrationRegistry.placeholder("stellar_crates:rank", null, "gold"));
            assertEquals("line 2", IntegrationRegistry.placeholder("RANK", null, null));
            // 600 characters are cut to 500.
            assertEquals(500, IntegrationRegistry.placeholder("t5:long", null, "").length());
            // A null result and an unknown id both give an empty string.
            assertEquals("", IntegrationRegistry.placeholder("t5:none", null, ""));
            assertEquals("", IntegrationRegistry.placeholder("t5:missing", null, ""));
            // An id that normalizes to an existing one is refused as a state error; a blank id is
            // an argument error.
            assertThrows(IllegalStateException.class, () -> IntegrationRegistry.registerPlaceholder("stellar_crates:Rank", (player, argument) -> ""));
            assertThrows(IllegalArgumentException.class, () -> IntegrationRegistry.registerPlaceholder(" ", (player, argument) -> ""));
        } finally {
            // Unregistering also accepts the short form of the id.
            IntegrationRegistry.unregisterPlaceholder("rank");
            IntegrationRegistry.unregisterPlaceholder("t5:long");
            IntegrationRegistry.unregisterPlaceholder("t5:none");
        }
        assertEquals("", IntegrationRegistry.placeholder("rank", null, "gold"));
    }

    @Test
    void predicatesAllowUnlessOneDeniesOrFails() {
        IntegrationRegistry.registerEligibility("t5:open", (player, crate) -> EligibilityResult.allow());
        IntegrationRegistry.registerEligibility("t5:silent", (player, crate) -> null);
        try {
            // A null verdict does not deny, so allow plus null still allows.
            assertEquals(EligibilityResult.allow(), IntegrationRegistry.evaluate(null, null));
            IntegrationRegistry.registerEligibility("t5:season", (player, crate) -> EligibilityResult.deny(" "));
            // A blank deny reason is replaced by Not eligible.
            assertEquals(EligibilityResult.deny("Not eligible"), IntegrationRegistry.evaluate(null, null));
            // Unregistering ignores case.
            IntegrationRegistry.unregisterEligibility("T5:Season");
            IntegrationRegistry.registerEligibility("t5:broken", (player, crate) -> {
                throw new IllegalStateException("rank service down");
            });
            // A provider that throws becomes a deny naming it, rather than an exception from
            // evaluate.
            assertEquals(EligibilityResult.deny("Eligibility provider t5:broken failed safely"), IntegrationRegistry.evaluate(null, null));
        } finally {
            IntegrationRegistry.unregisterEligibility("t5:open");
            IntegrationRegistry.unregisterEligibility("t5:silent");
            IntegrationRegistry.unregisterEligibility("t5:broken");
        }
    }
}
