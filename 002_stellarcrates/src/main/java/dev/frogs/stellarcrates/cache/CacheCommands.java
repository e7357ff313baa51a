/*
 * Builds a Brigadier command tree for cache events: players list, locate, inspect, claim from and
 * fight in active runs, while branches gated by admin() spawn, cancel, teleport to, edit and
 * toggle the scheduling of caches. Subcommands that take an argument resolve it through
 * definition() or event(), which throw on unknown input, and attempt() turns any thrown exception
 * into a failure message and a result of 0. Run data comes from CacheManager and recipes from
 * CacheConfigs, both read inside the lambdas when a command executes, so new runs and reloaded
 * recipes show up without rebuilding the tree.
 */
package dev.frogs.stellarcrates.cache;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.frogs.stellarcrates.config.CacheConfigs;
import dev.frogs.stellarcrates.permission.CratePermissions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Player and administrator cache commands. */
public final class CacheCommands {
    private CacheCommands() {
    }

    /**
     * Returns the whole tree under the given literal, so the same commands can be registered under
     * any root name; the bare root with no subcommand behaves like list.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree(String name) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name)
                .executes(c -> list(c.getSource()));

        root.then(Commands.literal("list")
                .executes(c -> list(c.getSource())));

        root.then(Commands.literal("locate")
                .executes(c -> locate(c.getSource())));

        root.then(Commands.literal("interact")
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            // getPlayerOrException throws for non-player sources such as the
                            // console, and attempt reports that as a failure, like an expired
                            // event id.
                            CacheRun run = event(StringArgumentType.getString(c, "event"));
                            CacheAdventure.open(c.getSource().getPlayerOrException(), run);
                            return 1;
                        }))));

        root.then(Commands.literal("progress")
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            CacheRun run = event(StringArgumentType.getString(c, "event"));
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            // getOrDefault shows a fresh Participation's values for a player with
                            // no record yet, without adding that player to the run's participation
                            // map.
                            CacheRun.Participation mine = run.participation.getOrDefault(player.getUUID(),
                                    new CacheRun.Participation());
                            CacheFeatures.Cooperative requirements = run.definition.features.cooperative;
                            // The stage number is clamped with Math.min so that once stageIndex
                            // has moved past the last stage, for example index 3 with 3 stages, it
                            // reads 3/3 instead of 4/3. Eligibility is chosen in order: paid
                            // first, then sealed payout, then, only after qualification is frozen,
                            // qualified or not; before that it reports tracking.
                            tell(c.getSource(), "&b" + run.definition.title
                                    + "\n  &7Stage &f" + Math.min(CacheAdventure.stageCount(run), run.stageIndex + 1)
                                    + "/" + CacheAdventure.stageCount(run) + " &8· &f"
                                    + CacheAdventure.stage(run).title
                                    + "\n  &7Victories &f" + mine.victories + "/" + requirements.minVictories
                                    + " &8· &7Seals &f" + mine.puzzles + "/" + requirements.minPuzzleSolves
                                    + "\n  &7Present seconds &f" + mine.seconds + "/"
                                    + requirements.minActiveSeconds + " &8· &7Stages &f"
                                    + mine.stages.size() + "/" + requirements.minStages
                                    + "\n  &7Eligibility &f" + (run.paid.contains(player.getUUID())
                                            ? "Paid"
                                            : run.claiming.contains(player.getUUID())
                                                ? "Payout sealed"
                                            : run.qualifiedFrozen
                                                ? run.qualified.contains(player.getUUID())
                                                        ? "Qualified" : "Not qualified"
                                                : "Tracking; freezes at unlock"));
                            return 1;
                        }))));

        root.then(Commands.literal("plan").requires(CacheCommands::admin)
                .then(cacheArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            CacheDefinition definition = definition(StringArgumentType.getString(c, "cache"));
                            tell(c.getSource(), "&f" + definition.title
                                    + " &8· &7Extended encounters " + definition.features.enabled);
                            // Stages are printed numbered from 1 in list order, each with its
                            // type, timeout in seconds and failure setting.
                            for (int i = 0; i < definition.features.stages.size(); i++) {
                                CacheFeatures.Stage stage = definition.features.stages.get(i);
                                tell(c.getSource(), "&e" + (i + 1) + ". &f" + stage.title
                                        + " &8· &b" + stage.type + " &8· &7"
                                        + stage.timeoutSeconds + "s / " + stage.failure);
                            }
                            tell(c.getSource(), "&7Co-op &f" + definition.features.cooperative.enabled
                                    + " &8· &7Scaling &f" + definition.features.scaling.enabled
                                    + " &8· &7Choices &f" + definition.features.selection.enabled
                                    + "\n  &7Corruption &f" + definition.features.corruption.enabled
                                    + " &8· &7Expedition &f" + definition.features.expedition.enabled
                                    + " &8· &7Environment &f" + definition.features.environment.enabled);
                            return 1;
                        }))));

        root.then(Commands.literal("claim")
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            // The event is resolved before claiming, so an expired or malformed id
                            // fails here and CacheManager.claim is never reached.
                            CacheManager.claim(player, event(StringArgumentType.getString(c, "event")));
                            return 1;
                        }))));

        root.then(Commands.literal("challenge")
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            CacheRun run = event(StringArgumentType.getString(c, "event"));
                            // The player's level must be the run's level itself, compared by
                            // reference, before any guardian lookup is tried.
                            CacheDefinition.require(player.serverLevel() == CacheManager.level(run),
                                    "Travel to the correct world first");
                            // Picks the nearest guardian not yet in verifiedDefeats; ids whose
                            // entity is not loaded in the player's level resolve to null and are
                            // dropped, and if none remain the command fails with "No active
                            // guardian".
                            Entity guardian = run.guardians.stream()
                                    .filter(id -> !run.verifiedDefeats.contains(id))
                                    .map(id -> player.serverLevel().getEntity(id))
                                    .filter(Objects::nonNull)
                                    .min(Comparator.comparingDouble(player::distanceToSqr))
                                    .orElseThrow(() -> new IllegalArgumentException("No active guardian"));
                            // 64 is a squared distance, so the limit is 8 blocks; for example 6
                            // blocks across and 5 up gives 36 + 25 = 61 and passes.
                            CacheDefinition.require(player.distanceToSqr(guardian) <= 64,
                                    "Move within eight blocks of a guardian");
                            CacheChallenge.fight(player, run, guardian);
                            return 1;
                        }))));

        root.then(Commands.literal("studio").requires(CacheCommands::admin)
                .executes(c -> attempt(c.getSource(), () -> {
                    // The studio and editor branches are identical and open the studio with an
                    // empty key, while edit below opens it with a normalized cache id.
                    CacheStudio.open(c.getSource().getPlayerOrException(), "");
                    return 1;
                })));

        root.then(Commands.literal("editor").requires(CacheCommands::admin)
                .executes(c -> attempt(c.getSource(), () -> {
                    CacheStudio.open(c.getSource().getPlayerOrException(), "");
                    return 1;
                })));

        root.then(Commands.literal("enable").requires(CacheCommands::admin)
                .executes(c -> attempt(c.getSource(), () -> {
                    CacheConfigs.setEnabled(true);
                    tell(c.getSource(), "&aCache scheduling enabled.");
                    return 1;
                })));

        root.then(Commands.literal("disable").requires(CacheCommands::admin)
                .executes(c -> attempt(c.getSource(), () -> {
                    CacheConfigs.setEnabled(false);
                    // Only the scheduling flag changes; runs already in CacheManager are not
                    // touched.
                    tell(c.getSource(), "&eScheduling paused. Active caches keep running.");
                    return 1;
                })));

        root.then(Commands.literal("reload").requires(CacheCommands::admin)
                .executes(c -> attempt(c.getSource(), () -> {
                    // The reply counts the recipes loaded after the reload, read from
                    // CacheConfigs.all().
                    CacheConfigs.reload();
                    tell(c.getSource(), "&aReloaded " + CacheConfigs.all().size()
                            + " cache recipes. Active caches retain their original recipe.");
                    return 1;
                })));

        // With no player argument, spawn receives null for the player.
        root.then(Commands.literal("spawn").requires(CacheCommands::admin)
                .then(cacheArg()
                        .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "cache"), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "cache"),
                                        EntityArgument.getPlayer(c, "player"))))));

        root.then(Commands.literal("cancel").requires(CacheCommands::admin)
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            // A single cancel passes true as expire's final flag, while cancelall
                            // passes false for each run.
                            CacheManager.expire(event(StringArgumentType.getString(c, "event")),
                                    "cancelled by admin", true);
                            return 1;
                        }))));

        root.then(Commands.literal("cancelall").requires(CacheCommands::admin)
                .executes(c -> attempt(c.getSource(), () -> {
                    // The loop walks a copy of the runs so that expire can change
                    // CacheManager.runs() without disturbing the iteration.
                    for (CacheRun run : new ArrayList<>(CacheManager.runs())) {
                        CacheManager.expire(run, "cancelled by admin", false);
                    }
                    tell(c.getSource(), "&eActive caches cancelled; committed rewards are not rolled back.");
                    return 1;
                })));

        root.then(Commands.literal("tp").requires(CacheCommands::admin)
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            CacheRun run = event(StringArgumentType.getString(c, "event"));
                            // Set.of() marks no coordinate as relative, so the player lands at
                            // absolute x + 4.5, y + 1, z + 4.5 from the run's stored position,
                            // keeping their current yaw and pitch.
                            player.teleportTo(CacheManager.level(run), run.x + 4.5,
                                    run.y + 1, run.z + 4.5, Set.of(), player.getYRot(), player.getXRot());
                            return 1;
                        }))));

        root.then(Commands.literal("info")
                .then(eventArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            CacheRun run = event(StringArgumentType.getString(c, "event"));
                            c.getSource().sendSuccess(() -> CacheMessages.header("EVENT DETAILS"), false);
                            c.getSource().sendSuccess(() -> CacheMessages.eventInfo(run, System.currentTimeMillis()), false);
                            return 1;
                        }))));

        root.then(Commands.literal("odds")
                .then(cacheArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            CacheDefinition definition = definition(StringArgumentType.getString(c, "cache"));
                            // Each reward's share is its weight over the sum of all weights;
                            // weights 3 and 1 give 3 / 4 * 100 = 75.0000% and 25.0000%.
                            double sum = definition.rewards.stream().mapToDouble(r -> r.weight).sum();
                            c.getSource().sendSuccess(() -> CacheMessages.header("REWARD ODDS"), false);
                            c.getSource().sendSuccess(() -> CacheMessages.line("&f" + definition.title), false);
                            for (CacheDefinition.Loot reward : definition.rewards) {
                                // The label is the reward id, falling back to the name when the id
                                // is blank; Locale.ROOT keeps a dot as the decimal separator
                                // whatever the server locale.
                                c.getSource().sendSuccess(() -> CacheMessages.line("&f"
                                        + (reward.rewardId.isBlank() ? reward.name : reward.rewardId)
                                        + " &8· &e" + String.format(Locale.ROOT, "%.4f%%", reward.weight / sum * 100D)), false);
                            }
                            c.getSource().sendSuccess(() -> CacheMessages.line(
                                    "&7" + definition.rewardRolls + " draws per bundle. "
                                            + "Per-draw odds before stock / personal limits."), false);
                            return 1;
                        }))));

        root.then(Commands.literal("edit").requires(CacheCommands::admin)
                .then(cacheArg()
                        .executes(c -> attempt(c.getSource(), () -> {
                            CacheStudio.open(c.getSource().getPlayerOrException(),
                                    normalize(StringArgumentType.getString(c, "cache")));
                            return 1;
                        }))));
        return root;
    }

    /**
     * Starts an asynchronous spawn and immediately reports that the search began; the outcome
     * arrives later through whenComplete. attempt only catches synchronous errors such as an
     * unknown cache, so a failed spawn is reported in the callback instead, and the callback hands
     * its message to the server thread with execute before touching the command source.
     * String.valueOf turns a null error message into the text "null".
     */
    private static int spawn(CommandSourceStack source, String raw, ServerPlayer near) {
        return attempt(source, () -> {
            CacheManager.spawn(definition(raw), near).whenComplete((run, error) ->
                    source.getServer().execute(() -> {
                        if (error != null) {
                            source.sendFailure(CacheMessages.warning("SPAWN NOT STARTED", String.valueOf(error.getMessage())));
                        } else {
                            tell(source, "&aCache announced: &f" + run.id
                                    + " &7at " + run.x + ", " + run.y + ", " + run.z);
                        }
                    }));
            tell(source, "&7Searching for a safe landing site asynchronously…");
            return 1;
        });
    }

    /**
     * Runs without attempt and never fails: it sends a header and an active count with the
     * scheduling state, then one info line per run, or a single placeholder line when there are no
     * runs.
     */
    private static int list(CommandSourceStack source) {
        source.sendSuccess(() -> CacheMessages.header("ACTIVE SIGNALS"), false);
        source.sendSuccess(() -> CacheMessages.line("&7Active &f" + CacheManager.runs().size()
                + " &8· &7Scheduling " + (CacheConfigs.enabled ? "&aON" : "&ePAUSED")), false);
        for (CacheRun run : CacheManager.runs()) {
            source.sendSuccess(() -> CacheMessages.eventInfo(run, System.currentTimeMillis()), false);
        }
        if (CacheManager.runs().isEmpty()) {
            source.sendSuccess(() -> CacheMessages.line("&7No cache signals currently active."), false);
        }
        return 1;
    }

    /**
     * Compares each run's world string with the player's dimension id, then picks the smallest
     * squared distance to the centre of the run's block, x + 0.5 and z + 0.5; the reported
     * distance is the square root cut down to whole blocks, so 12.9 shows as 12.
     */
    private static int locate(CommandSourceStack source) {
        return attempt(source, () -> {
            ServerPlayer player = source.getPlayerOrException();
            CacheRun nearest = CacheManager.runs().stream()
                    .filter(r -> r.world.equals(player.level().dimension().location().toString()))
                    .min(Comparator.comparingDouble(r -> player.distanceToSqr(r.x + 0.5, r.y, r.z + 0.5)))
                    .orElseThrow(() -> new IllegalArgumentException("No active cache in this world"));
            source.sendSuccess(() -> CacheMessages.header("NEAREST SIGNAL"), false);
            source.sendSuccess(() -> CacheMessages.eventInfo(nearest, System.currentTimeMillis()), false);
            source.sendSuccess(() -> CacheMessages.line("&7Distance &b"
                    + (int) Math.sqrt(player.distanceToSqr(nearest.x + 0.5, nearest.y, nearest.z + 0.5))
                    + " blocks"), false);
            return 1;
        });
    }

    /**
     * The lookup uses the normalized id, but the error message repeats the raw input as typed.
     */
    public static CacheDefinition definition(String raw) {
        CacheDefinition definition = CacheConfigs.all().get(normalize(raw));
        CacheDefinition.require(definition != null, "Unknown cache " + raw);
        return definition;
    }

    /**
     * Strips at most one namespace prefix, checking stellar_crates: before stellarcrates:;
     * "stellar_crates:meteor" becomes "meteor", and anything without either prefix passes through
     * unchanged.
     */
    private static String normalize(String raw) {
        return raw.startsWith("stellar_crates:") ? raw.substring("stellar_crates:".length())
                : raw.startsWith("stellarcrates:") ? raw.substring("stellarcrates:".length())
                : raw;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on text that is not a UUID, so a malformed
     * id and an expired one both surface through attempt as failures.
     */
    private static CacheRun event(String raw) {
        CacheRun run = CacheManager.run(UUID.fromString(raw));
        CacheDefinition.require(run != null, "This event has expired");
        return run;
    }

    /**
     * Suggestions compare recipe ids against the lowercased input, so typing "MET" still suggests
     * an id starting with "met".
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> cacheArg() {
        return Commands.argument("cache", StringArgumentType.word())
                .suggests((c, b) -> {
                    for (String id : CacheConfigs.all().keySet()) {
                        if (id.startsWith(b.getRemainingLowerCase())) b.suggest(id);
                    }
                    return b.buildFuture();
                });
    }

    /**
     * Suggestions are matched case-sensitively against each run's UUID string, which UUID.toString
     * writes in lowercase.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> eventArg() {
        return Commands.argument("event", StringArgumentType.word())
                .suggests((c, b) -> {
                    for (CacheRun run : CacheManager.runs()) {
                        if (run.id.toString().startsWith(b.getRemaining())) b.suggest(run.id.toString());
                    }
                    return b.buildFuture();
                });
    }

    /**
     * Used as a requires predicate, so sources without ADMIN_CACHES do not get those branches at
     * all.
     */
    private static boolean admin(CommandSourceStack source) {
        return CratePermissions.has(source, CratePermissions.ADMIN_CACHES);
    }

    /**
     * Any Exception from the job becomes a "NOT AVAILABLE" failure carrying its message, and the
     * command returns 0; otherwise the job's own value, 1 in every branch here, is returned.
     */
    private static int attempt(CommandSourceStack source, Job job) {
        try {
            return job.run();
        } catch (Exception error) {
            source.sendFailure(CacheMessages.warning("NOT AVAILABLE", String.valueOf(error.getMessage())));
            return 0;
        }
    }

    /**
     * Wraps the text in a notice labelled DIRECTOR; the false argument keeps the message from
     * being broadcast to other operators.
     */
    private static void tell(CommandSourceStack source, String text) {
        source.sendSuccess(() -> CacheMessages.notice("DIRECTOR", text), false);
    }

    /**
     * Works like a supplier of an int result, except that run may throw checked exceptions, which
     * attempt catches.
     */
    private interface Job {
        int run() throws Exception;
    }
}
