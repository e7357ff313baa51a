/*
 * Checks how two chat templates are read from config and filled in: RewardAnnouncementPolicy for a
 * won reward and CreditNotificationSettings for received credit, including which config shapes are
 * rejected.
 */
package dev.frogs.stellarcrates.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The chat lines players see for a won reward (O4) and for received credit (O6). */
class ChatMessagePlaceholdersTest {
    @Test
    void winAnnouncementPrefersTheNestedSettingsAndKnowsOnlyPlayerAndReward() {
        // Both the nested announcement map and the flat announce keys are given. enabled comes out
        // true although announce is false, and the string "TRUE" is accepted.
        RewardAnnouncementPolicy.Settings settings = RewardAnnouncementPolicy.settings(Map.of(
                "announcement", Map.of("enabled", "TRUE"), "announce", false, "announce-message", "%player% won %reward%!"));
        assertTrue(settings.enabled());
        // Line breaks are stripped from the filled values: "Ann\n" becomes "Ann" and "Gem\r X"
        // becomes "Gem X".
        assertEquals("Ann won Gem X!", RewardAnnouncementPolicy.render(settings, "Ann\n", "Gem\r X"));
        assertFalse(RewardAnnouncementPolicy.settings(Map.of()).enabled());
        assertEquals(RewardAnnouncementPolicy.DEFAULT_MESSAGE, RewardAnnouncementPolicy.settings(Map.of("announce", true)).message());
        // Each shape must throw: a non-boolean announce, the unknown %crate% placeholder, a
        // two-line or blank message, and an announcement that is not a map.
        for (Map<String, Object> bad : java.util.List.<Map<String, Object>>of(Map.of("announce", "yes"),
                Map.of("announce-message", "%crate% opened"), Map.of("announce-message", "two\nlines"),
                Map.of("announce-message", "  "), Map.of("announcement", "on"))) {
            assertThrows(IllegalArgumentException.class, () -> RewardAnnouncementPolicy.settings(bad), bad::toString);
        }
    }

    @Test
    void creditMessageFillsEachPlaceholderOnceAndOverridesApplyPerCredit() {
        // Filled values are not rescanned. "%amount%" as the credit label stays literal, "$1 \\"
        // is copied unchanged, and the unknown %other% is left as written.
        assertEquals("+5 %amount% $1 \\ (10) by grant for Ann %other%", CreditNotificationSettings.render(
                "+%amount% %credit% %crate% (%balance%) by %source% for %player% %other%", "Ann", "5", "%amount%", "$1 \\", "10", "grant"));
        CreditNotificationSettings settings = CreditNotificationSettings.from(Map.of("credit-received", Map.of(
                "duration-ms", "500", "chat", "false", "overrides", Map.of("stellar_crates:gem", Map.of("chat", true)))));
        assertFalse(settings.chat());
        assertTrue(settings.enabled());
        // The configured 500 is read back as 1000.
        assertEquals(1000, settings.durationMillis());
        // Override maps keep their raw values, so the Boolean true stays a Boolean.
        assertEquals(true, settings.override("stellar_crates:gem").get("chat"));
        assertTrue(settings.override("stellar_crates:other").isEmpty());
    }
}
