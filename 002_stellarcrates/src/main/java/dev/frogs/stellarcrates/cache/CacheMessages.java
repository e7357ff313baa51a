/*
 * Builds the chat text for the sky-cache event: announce, arrival and unlock templates, notices,
 * warnings, the event status line, expiry notices and the reward receipt. Every string is run
 * through ColorTranslator, which reads the "&" colour codes and "<gradient:...>" tags used here.
 * The three public templates keep "%name%" placeholders that are left for other code to fill in.
 * upgradeDefaults swaps a definition's message for the new template only when it still holds the
 * exact older default text. Nothing here holds state; every method is static.
 */
package dev.frogs.stellarcrates.cache;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class CacheMessages {
    private static final String CYAN = "#80E8FF:#A8F4DD";
    private static final String GOLD = "#FFE3A1:#FFB778";
    private static final String MINT = "#9DF1D1:#70D9F0";
    /**
     * Dark grey divider that closes each multi-line block, so messages in a row stay visually
     * apart.
     */
    private static final String RULE = "&8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

    private CacheMessages() {}

    /**
     * Placeholders such as %x% and %arrival_time% are kept literally here and must match the names
     * used by whatever fills them in.
     */
    public static final String ANNOUNCE = headerText("SIGNAL DETECTED", CYAN) + "\n"
            + "  &f%cache%\n"
            + "  &8» &7Location  &b%x%&8, &b%y%&8, &b%z% &8· &f%world%\n"
            + "  &8» &7Travel window  &e%arrival_time%\n"
            + "  &7Reach the signal to call down the cache. &b/caches locate\n"
            + RULE;

    public static final String ARRIVAL = headerText("SKY DROP INBOUND", GOLD) + "\n"
            + "  &f%cache%\n"
            + "  &8» &7Located by  &f%player% &8· &7Touchdown in &e%descent_time%\n"
            + "  &7Stand clear of the landing site. Defeat its guardians to unlock it.\n"
            + RULE;

    public static final String UNLOCK = headerText("GUARDIANS CLEARED", MINT) + "\n"
            + "  &f%cache%\n"
            + "  &8» &7Claim access  &a%claim_access% &8· &7Time left &e%time_left%\n"
            + "  &7Return to the cache and right-click to claim its loot.\n"
            + RULE;

    /**
     * These must match the earlier default texts character for character, since upgradeDefaults
     * tests them with equals; any edit here stops old configs from being upgraded.
     */
    private static final String OLD_ANNOUNCE = "<gradient:#80F4FF:#FFD36D>SKY CACHE</gradient> &f%cache% &7has been located at &e%x%, %y%, %z% &7in &f%world%&7. Travel there to call it down!";
    private static final String OLD_ARRIVAL = "&b%player% &7has located &f%cache%&7! Stand clear: incoming sky drop.";
    private static final String OLD_UNLOCK = "&aThe guardians of &f%cache% &ahave fallen. Contributors can now claim its loot!";

    /** Replaces only untouched old defaults; customized messages are kept. */
    public static void upgradeDefaults(CacheDefinition definition) {
        // Calling equals on the constant means a null message field simply fails the test and is
        // left as is.
        if (OLD_ANNOUNCE.equals(definition.announce)) definition.announce = ANNOUNCE;
        if (OLD_ARRIVAL.equals(definition.arrivalMessage)) definition.arrivalMessage = ARRIVAL;
        if (OLD_UNLOCK.equals(definition.unlockMessage)) definition.unlockMessage = UNLOCK;
    }

    public static Component notice(String title, String body) {
        return ColorTranslator.translate("<gradient:" + CYAN + ">&lCACHE » " + title + "</gradient>&r\n"
                + "  &7" + body);
    }

    public static Component warning(String title, String body) {
        return ColorTranslator.translate("<gradient:#FFC59D:#FF8F9F>&lCACHE » " + title + "</gradient>&r\n"
                + "  &7" + body);
    }

    public static Component header(String title) {
        return ColorTranslator.translate(headerText(title, CYAN));
    }

    public static Component line(String text) {
        return ColorTranslator.translate("  &8» &r" + text);
    }

    /**
     * Shared header shape: a bold gradient title, then "&r" so the gradient and bold do not spill
     * into the text that follows.
     */
    public static String headerText(String title, String gradient) {
        return "<gradient:" + gradient + ">&lSKY CACHE » " + title + "</gradient>&r";
    }

    /**
     * Negative input is clamped to 0. Minutes are never turned into hours: 59 gives "59s", 120
     * gives "2m", 125 gives "2m 5s", and 3725 gives "62m 5s".
     */
    public static String duration(long seconds) {
        seconds = Math.max(0L, seconds);
        if (seconds < 60L) return seconds + "s";
        long minutes = seconds / 60L;
        return minutes + "m" + (seconds % 60L == 0L ? "" : " " + (seconds % 60L) + "s");
    }

    public static String phase(CacheRun.Phase phase) {
        // With no default branch, this switch expression must cover every Phase constant, so a new
        // phase will not compile until it gets a label here.
        return switch (phase) {
            case ANNOUNCED -> "Signal detected";
            case DESCENDING -> "Descending";
            case LANDING -> "Touchdown";
            case CHALLENGE -> "Guardians active";
            case UNLOCKED -> "Loot unlocked";
            case CLAIMING -> "Securing loot";
            case OPENING -> "Claimed";
            case EXPIRED -> "Expired";
        };
    }

    /** Compact event entry; the event id tells apart runs of the same cache type. */
    public static Component eventInfo(CacheRun run, long now) {
        // Titles are flattened to one line so the fixed indentation of the entry holds. The stage
        // number is capped at stageCount, so a run past its final stage still shows, for example,
        // "3/3" and not "4/3".
        return ColorTranslator.translate("  &f" + singleLine(run.definition.title)
                + " &8· &b" + phase(run.phase)
                + "\n    &7Location &b" + run.x + "&8, &b" + run.y + "&8, &b" + run.z
                + " &8· &f" + run.world
                + "\n    &7" + (run.definition.features.enabled
                    ? "Stage " + Math.min(CacheAdventure.stageCount(run), run.stageIndex + 1) + "/" + CacheAdventure.stageCount(run)
                        + " · " + singleLine(CacheAdventure.stage(run).title) + " · Progress"
                    : "Guardians")
                + " &f" + run.defeated + "&8/&f" + run.total + " &8· &7Time left &e"
                + duration((run.expiresAt - now + 999L) / 1000L)
                + "\n    &8Event: " + run.id);
    }

    public static Component expired(String title, String reason) {
        String shownTitle = singleLine(title);
        // Only these exact reason strings get friendly wording; any other reason is shown as
        // given, flattened to one line.
        String reasonText = switch (reason) {
            case "time expired" -> "The recovery window has ended. This cache has departed.";
            case "cancelled by admin" -> "This event was closed by an administrator.";
            case "event error" -> "This event was closed safely. Contact an administrator for details.";
            default -> singleLine(reason);
        };
        return warning("SIGNAL CLOSED", "&f" + shownTitle + "\n  &7" + reasonText);
    }

    public static Component receipt(String title, List<CrateModels.RolledReward> rewards) {
        return ColorTranslator.translate(receiptText(title, rewards));
    }

    static String receiptText(String title, List<CrateModels.RolledReward> rewards) {
        // Rolls count as the same row only when all five fields match. The LinkedHashMap keeps
        // rows in the order each reward was first drawn. For example, three identical rolls make
        // one row ending "3 draws", and a single roll shows no count.
        record Key(String id, String name, String tier, String type, String payload) {}
        Map<Key, Integer> grouped = new LinkedHashMap<>();
        for (CrateModels.RolledReward reward : rewards) {
            grouped.merge(new Key(reward.rewardId(), reward.displayName(), reward.tier(),
                    reward.type().name(), reward.payloadJson()), 1, Integer::sum);
        }
        StringBuilder text = new StringBuilder(headerText("REWARDS SECURED", GOLD)).append("\n")
                .append("  &f").append(singleLine(title));
        for (Map.Entry<Key, Integer> entry : grouped.entrySet()) {
            Key row = entry.getKey();
            text.append("\n  &r").append(rarity(row.tier)).append("» &f").append(singleLine(row.name))
                    .append(" &r&8[ ").append(rarity(row.tier))
                    .append(singleLine(row.tier).toUpperCase(Locale.ROOT)).append(" &8]");
            if (entry.getValue() > 1) text.append(" &8· &7").append(entry.getValue()).append(" draws");
        }
        text.append("\n  &7Bundle secured. Any unclaimed rewards: &b/crates claims\n")
                .append(RULE);
        return text.toString();
    }

    private static String rarity(String tier) {
        // Tier matching ignores case, so "Epic" and "EPIC" get the same colour; any unknown tier
        // falls back to the grey-blue default.
        return switch (tier.toLowerCase(Locale.ROOT)) {
            case "mythic" -> "&#F49DBE";
            case "legendary" -> "&#FFD17C";
            case "epic" -> "&#BEA1F4";
            case "rare" -> "&#86BAF1";
            case "uncommon" -> "&#8CE8BF";
            default -> "&#A8C1CF";
        };
    }

    private static String singleLine(String value) {
        // Both \n and \r become spaces, so user-supplied names cannot add extra lines that would
        // break the layout.
        return value.replace('\n', ' ').replace('\r', ' ');
    }
}
