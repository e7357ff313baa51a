package dev.frogs.stellarcrates.config;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pixelmon ball names. A ball is named by its type id, such as "ultra_ball", which
 * PokeBallRegistry looks up; the granted item is always the shared pixelmon:poke_ball.
 */
public final class PixelmonBallDefinition {
    /**
     * Prefix of the preview-icon token that stands for a ball, as in
     * "stellar_crates:pixelmon_ball/ultra_ball".
     */
    private static final String PREVIEW_PREFIX = "stellar_crates:pixelmon_ball/";
    /**
     * The ball types. Listed explicitly because Pixelmon also has held items ending in _ball, such
     * as smoke_ball and light_ball.
     */
    private static final Set<String> BALLS = Set.of("poke", "great", "ultra", "master", "safari", "level", "lure",
            "moon", "friend", "love", "heavy", "fast", "sport", "premier", "repeat", "timer", "nest", "net", "dive",
            "luxury", "heal", "quick", "dusk", "cherish", "dream", "beast", "park");
    /**
     * [/][minecraft:]give target pixelmon:ball [amount]
     */
    private static final Pattern GIVE = Pattern.compile(
            "/?(?:minecraft:)?give\\s+\\S+\\s+(pixelmon:[a-z0-9_]+)(?:\\s+(\\d{1,9}))?\\s*", Pattern.CASE_INSENSITIVE);

    private PixelmonBallDefinition() {
    }

    /**
     * Example: " Pixelmon:Ultra-Ball " and "ultra" both give "ultra_ball". Blank gives "".
     */
    public static String normalize(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (clean.startsWith("pixelmon:")) clean = clean.substring("pixelmon:".length());
        if (clean.isBlank()) return "";
        return clean.endsWith("_ball") ? clean : clean + "_ball";
    }

    /**
     * The ball of a per-ball Pixelmon item id such as "pixelmon:ultra_ball", or "" for any other
     * item.
     */
    public static String legacyItemBall(String itemId) {
        String clean = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        if (!clean.startsWith("pixelmon:") || !clean.endsWith("_ball")) return "";
        String type = clean.substring("pixelmon:".length(), clean.length() - "_ball".length());
        return BALLS.contains(type) ? type + "_ball" : "";
    }

    /**
     * Recognises a give command for a ball item. The amount defaults to 1.
     */
    public static Optional<GiveCommand> parseGiveCommand(String command) {
        Matcher matcher = GIVE.matcher(command == null ? "" : command.trim());
        if (!matcher.matches()) return Optional.empty();
        String ball = legacyItemBall(matcher.group(1));
        if (ball.isBlank()) return Optional.empty();
        int amount = matcher.group(2) == null ? 1 : Math.max(1, Integer.parseInt(matcher.group(2)));
        return Optional.of(new GiveCommand(ball, amount));
    }

    public static String previewToken(String ball) {
        return PREVIEW_PREFIX + normalize(ball);
    }

    /**
     * The ball a preview token stands for, or "" when raw is not a ball token.
     */
    public static String previewBall(String raw) {
        return raw != null && raw.startsWith(PREVIEW_PREFIX) ? normalize(raw.substring(PREVIEW_PREFIX.length())) : "";
    }

    public record GiveCommand(String ball, int amount) {
    }
}
