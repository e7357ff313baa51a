/*
 * Creates new YAML config files under ConfigManager.root() from in-game admin input: wizard()
 * writes a linked reward, pool and crate trio, and the two export methods snapshot the held item
 * or a party Pokémon as one reward. Each raw ID first passes through namespaced(), then path()
 * turns it into a file name, and safe() confines the result to the config root. writeNew() writes
 * each file through a temporary sibling and a move, and refuses to replace a file that already
 * exists.
 */
package dev.frogs.stellarcrates.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.mojang.serialization.JsonOps;

import dev.frogs.stellarcrates.integration.PixelmonBridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AdminAuthoringService {
    /**
     * Paths may contain lowercase letters, digits, underscore, dot, slash and hyphen, from 1 to 96
     * characters.
     */
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]{1,96}");

    private AdminAuthoringService() {}

    /**
     * Returns paths in crate, pool, reward order, which is the reverse of the order the files are
     * written.
     */
    public static List<Path> wizard(String rawId, String rawTheme) throws IOException {
        String id = namespaced(rawId);
        String path = path(id);
        // A null theme becomes event_horizon, and "Event-Horizon" normalizes to event_horizon
        // before the THEMES check.
        String theme = rawTheme == null ? "event_horizon" : rawTheme.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (!ConfigManager.THEMES.contains(theme)) throw new IllegalArgumentException("Unknown theme " + theme);
        Path reward = safe(ConfigManager.root().resolve("rewards").resolve(path + "_reward.yml"));
        Path pool = safe(ConfigManager.root().resolve("pools").resolve(path + "_pool.yml"));
        Path crate = safe(ConfigManager.root().resolve("crates").resolve(path + ".yml"));
        // All three targets are checked before any file is written, so an existing crate file
        // stops the wizard before the reward file is created.
        for (Path target : List.of(reward, pool, crate)) if (Files.exists(target)) throw new IOException("Authoring target already exists: " + target.getFileName());
        // Because namespaced() restricts the path to [a-z0-9_./-], the human name cannot contain
        // quote characters that would break the double-quoted YAML strings.
        writeNew(reward, """
                reward:
                  id: %s_reward
                  name: "%s Reward"
                  description: "Replace this safe starter reward."
                  type: item
                  tier: common
                  weight: 1.0
                  data:
                    item: minecraft:diamond
                    count: 1
                  tags: [starter]
                  duplicate-group: ""
                  stock: -1
                """.formatted(id, human(path)));
        writeNew(pool, """
                pool:
                  id: %s_pool
                  strategy: weighted
                  entries:
                    - reward: %s_reward
                      weight: 1.0
                """.formatted(id, id));
        // The ten format arguments fill, in order: id, title, theme, credit, pool, animation, pity
        // group, risk pool, reroll credit and fortune credit; %% yields literal %amount% and
        // %credit% in the message.
        writeNew(crate, """
                crate:
                  id: %s
                  title: "%s"
                  description: "A newly authored virtual crate."
                  category: featured
                  theme: %s
                  icon: minecraft:ender_chest
                  enabled: false
                  sort-priority: 0
                  cost:
                    credit: %s_credit
                    amount: 1
                  pools: [%s_pool]
                  opening:
                    strategy: weighted
                    rolls: 1
                    replacement: true
                    confirmation-threshold: 5
                    animation: %s
                  pity:
                    group: %s
                    hard-pity: 0
                    soft-start: 0
                    soft-multiplier: 1.0
                    soft-cap: 1.0
                    qualifying-tiers: []
                    visible: true
                  limits:
                    cooldown-seconds: 0
                    daily: 0
                  availability:
                    from: ""
                    until: ""
                    permissions: []
                  preview:
                    show-odds: true
                  # Every advanced system is opt-in. Remove this block or leave every flag false
                  # to preserve the classic StellarCrates behavior.
                  features:
                    cosmetic-expedition:
                      enabled: false
                      style: stellar_route
                      duration-ms: 5000
                      stages: []
                    risk-reveal:
                      enabled: false
                      default-option: steady
                      options:
                        - id: steady
                          label: "Steady Orbit"
                          description: "The normal pool at the normal price."
                          cost-multiplier: 1.0
                          pools: [%s_pool]
                    reward-draft:
                      enabled: false
                      choices: 3
                      timeout-seconds: 60
                      timeout-selection: first
                      allow-fallback: true
                      rerolls: 0
                      reroll-credit: %s_reroll
                      reroll-cost: 0
                    fortune:
                      enabled: false
                      credit: %s_fortune
                      amount-per-miss: 1
                      qualifying-tiers: [legendary, mythic, jackpot]
                      message: "&b+%%amount%% %%credit%% &7fortune"
                    opening-theatre:
                      enabled: false
                      style: spotlight
                      duration-ms: 6000
                      audience-hud: false
                    verifiable-receipts: false
                """.formatted(id, human(path), theme, id, id, theme, id, id, id, id));
        return List.of(crate, pool, reward);
    }

    /**
     * Serializes the main-hand stack with a registry-aware JSON context; an encoding error yields
     * JsonNull, which is rejected below.
     */
    public static Path exportHeldItem(ServerPlayer player, String rawId) throws IOException {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) throw new IllegalArgumentException("Hold the item to export in your main hand");
        String id = namespaced(rawId);
        Path target = safe(ConfigManager.root().resolve("rewards").resolve(path(id) + ".yml"));
        JsonElement encoded = ItemStack.CODEC.encodeStart(
                player.registryAccess().createSerializationContext(JsonOps.INSTANCE), held)
                .result().orElse(JsonNull.INSTANCE);
        if (encoded.isJsonNull()) throw new IllegalArgumentException("The held item could not be serialized");
        String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // The hover name and the stack JSON go through quote() so they land as single-quoted YAML
        // scalars.
        writeNew(target, """
                reward:
                  id: %s
                  name: %s
                  description: "Exact item snapshot exported in game."
                  type: item
                  tier: common
                  weight: 1.0
                  data:
                    item: %s
                    stack-json: %s
                  tags: [exported, exact-item]
                  duplicate-group: ""
                  stock: -1
                """.formatted(id, quote(held.getHoverName().getString()), itemId, quote(encoded.toString())));
        return target;
    }

    /**
     * Exceptions from PixelmonBridge.exportParty, for example for an invalid slot, propagate to
     * the caller before any file is touched.
     */
    public static Path exportPokemon(ServerPlayer player, int slot, String rawId) throws IOException {
        PixelmonBridge.ExportedPokemon pokemon = PixelmonBridge.exportParty(player, slot);
        String id = namespaced(rawId);
        Path target = safe(ConfigManager.root().resolve("rewards").resolve(path(id) + ".yml"));
        writeNew(target, """
                reward:
                  id: %s
                  name: %s
                  description: "Sanitized exact Pokémon snapshot exported from party slot %d."
                  type: pokemon
                  tier: rare
                  weight: 1.0
                  preview-dex: %d
                  preview-shiny: %s
                  preview-form: %s
                  preview-palette: %s
                  data:
                    snapshot-snbt: %s
                  tags: [exported, exact-pokemon]
                  duplicate-group: ""
                  stock: -1
                """.formatted(id, quote(pokemon.species()), slot, pokemon.dex(), pokemon.shiny(),
                quote(pokemon.form()), quote(pokemon.palette()), quote(pokemon.snbt())));
        return target;
    }

    /**
     * The existence check runs first, and the random UUID suffix with CREATE_NEW keeps this call
     * from overwriting another temporary file; CRLF line endings become LF.
     */
    private static void writeNew(Path target, String content) throws IOException {
        if (Files.exists(target)) throw new IOException("Authoring target already exists: " + target.getFileName());
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        Files.writeString(temporary, content.replace("\r\n", "\n"), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // When atomic moves are unsupported, a plain move without REPLACE_EXISTING still fails if
        // the target appeared meanwhile.
        try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException exception) { Files.move(temporary, target); }
        catch (IOException exception) { Files.deleteIfExists(temporary); throw exception; }
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling directory such as "config2" is
     * not accepted as lying inside "config"; returns the normalized absolute path.
     */
    private static Path safe(Path target) {
        Path root = ConfigManager.root().toAbsolutePath().normalize();
        Path normalized = target.toAbsolutePath().normalize();
        if (!normalized.startsWith(root)) throw new IllegalArgumentException("Unsafe authoring path");
        return normalized;
    }

    /**
     * "Winter Box" becomes stellar_crates:winter_box; null becomes stellar_crates: with an empty
     * path and is rejected; "a:b:c" splits at the first colon and fails because ':' is not allowed
     * in the path.
     */
    private static String namespaced(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!value.contains(":")) value = "stellar_crates:" + value;
        int separator = value.indexOf(':');
        String namespace = value.substring(0, separator);
        String path = value.substring(separator + 1);
        if (!namespace.matches("[a-z0-9_.-]{1,48}") || !PATH.matcher(path).matches()
                || path.contains("..") || path.startsWith("/") || path.endsWith("/")) throw new IllegalArgumentException("Invalid namespaced authoring ID " + raw);
        return namespace + ":" + path;
    }

    /**
     * Drops the namespace and flattens slashes, so stellar_crates:events/winter becomes
     * events_winter; a:x and b:x map to the same file, and writeNew() refuses the second.
     */
    private static String path(String id) { return id.substring(id.indexOf(':') + 1).replace('/', '_'); }
    /**
     * "winter_box" becomes "Winter box"; a path such as "_" cleans to blank and falls back to "New
     * Crate".
     */
    private static String human(String value) {
        String clean = value.replace('_', ' ').replace('-', ' ').trim();
        if (clean.isBlank()) return "New Crate";
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }
    /**
     * Builds a YAML single-quoted scalar in which '' stands for one quote, so "It's" becomes
     * 'It''s'; NUL is removed, CR becomes a space and LF becomes a literal backslash-n.
     */
    private static String quote(String value) {
        String clean = value == null ? "" : value.replace("\0", "").replace("\r", " ").replace("\n", "\\n");
        return "'" + clean.replace("'", "''") + "'";
    }
}
