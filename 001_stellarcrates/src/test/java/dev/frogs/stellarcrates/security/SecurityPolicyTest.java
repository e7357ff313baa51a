/*
 * Checks SecurityPolicy's two validators against one fixed policy. One normalizes and allow-lists
 * reward commands by prefix; the other parses webhook URLs and checks their host against an
 * allowlist. Refusals surface as IllegalArgumentException, and the helpers return the message so
 * tests can check its wording.
 */
package dev.frogs.stellarcrates.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.model.CrateModels;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** security.yml rules for reward commands and webhook endpoints. */
class SecurityPolicyTest {
    /**
     * Prefix and host entries are deliberately messy: a slash, capitals, trailing or leading
     * spaces, and a blank prefix.
     */
    static final CrateModels.SecurityConfig POLICY = new CrateModels.SecurityConfig("", 60,
            Set.of("give", "/LP user ", ""), Set.of(" Hooks.Example.com", "localhost"), true, true);

    static String refusedCommand(CrateModels.SecurityConfig policy, String command) {
        return assertThrows(IllegalArgumentException.class, () -> SecurityPolicy.validateCommand(policy, command)).getMessage();
    }

    static String refusedWebhook(String url) {
        return assertThrows(IllegalArgumentException.class, () -> SecurityPolicy.validateWebhook(POLICY, url)).getMessage();
    }

    @Test
    void commandsMustStartWithAnAllowedPrefixAtAWordBoundary() {
        // The leading slash and surrounding spaces are removed from the accepted command.
        assertEquals("give Steve diamond 1", SecurityPolicy.validateCommand(POLICY, " /give Steve diamond 1 "));
        // Prefixes match regardless of case, while the returned command keeps its own case.
        assertEquals("GIVE Steve", SecurityPolicy.validateCommand(POLICY, "GIVE Steve"));
        assertEquals("give", SecurityPolicy.validateCommand(POLICY, "give"));
        // "/LP user " matches "lp user ..." once trimmed, unslashed and case-folded.
        assertEquals("lp user Steve permission set x", SecurityPolicy.validateCommand(POLICY, "lp user Steve permission set x"));
        // "give" must end at a word boundary, so "giveall" is refused, and the blank prefix does
        // not admit it either.
        assertTrue(refusedCommand(POLICY, "giveall Steve").contains("'giveall' is not allowed"));
        assertTrue(refusedCommand(POLICY, "lp group admin").contains("not allowed"));
        // A command that is only a slash counts as empty.
        assertEquals("Command is empty", refusedCommand(POLICY, " / "));
        // No prefixes (the default) allow no command at all.
        CrateModels.SecurityConfig none = new CrateModels.SecurityConfig("", 60, Set.of(), Set.of(), true, true);
        assertTrue(refusedCommand(none, "give Steve diamond").contains("not allowed"));
    }

    @Test
    void webhooksNeedAnAllowlistedHostAndNeverEchoTheUrl() {
        // Hosts match the trimmed allowlist entry case-insensitively, and the returned URI keeps
        // the path.
        assertEquals("/hook", SecurityPolicy.validateWebhook(POLICY, " https://HOOKS.example.com/hook ").getPath());
        assertEquals(8080, SecurityPolicy.validateWebhook(POLICY, "http://localhost:8080/x").getPort());
        // Without a scheme the text does not parse to a host.
        assertEquals("Webhook URL needs a host", refusedWebhook("hooks.example.com/hook"));
        String outside = refusedWebhook("https://evil.example.net/path?token=s3cr3t");
        assertEquals("Webhook host evil.example.net is not in security.yml webhook-host-allowlist", outside);
        // The refusal names only the host, never the path or query with its token.
        assertFalse(outside.contains("s3cr3t"));
        assertTrue(refusedWebhook("http://127.0.0.1/x").contains("not in security.yml webhook-host-allowlist"));
    }
}
