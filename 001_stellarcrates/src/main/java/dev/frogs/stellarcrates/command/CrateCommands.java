/*
 * Builds the Brigadier command tree for the crate system and registers it under three root
 * aliases, plus a separate cache tree. Each branch gates itself with a CratePermissions check in
 * requires, parses its arguments and hands off to a private handler. The handlers mostly delegate
 * to CrateService, its storage, ConfigManager or the block and authoring services. Storage calls
 * return futures, so their callbacks post replies back onto the server thread with
 * getServer().execute, and any exception text passes through clean first. A handler returns 1 once
 * a request is accepted, even if the async work later fails, and returns 0 when input or sender
 * checks reject it up front.
 */
package dev.frogs.stellarcrates.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.frogs.stellarcrates.api.event.CrateEvents;
import dev.frogs.stellarcrates.cache.CacheCommands;
import dev.frogs.stellarcrates.config.AdminAuthoringService;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.CrateContentEditorService;
import dev.frogs.stellarcrates.config.PhoenixCratesMigrator;
import dev.frogs.stellarcrates.config.PokemonPreviewRepairService;
import dev.frogs.stellarcrates.config.RuntimeDefinitionValidator;
import dev.frogs.stellarcrates.config.UiCustomizationService;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.OpeningSummary;
import dev.frogs.stellarcrates.operations.StellarMetrics;
import dev.frogs.stellarcrates.operations.WebhookDispatcher;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.probability.ProbabilityEngine;
import dev.frogs.stellarcrates.security.VoucherService;
import dev.frogs.stellarcrates.service.CrateBattleManager;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.service.CreditRouter;
import dev.frogs.stellarcrates.service.LegacyCreditAccounts;
import dev.frogs.stellarcrates.util.ColorTranslator;
import dev.frogs.stellarcrates.util.DefinitionIds;
import dev.frogs.stellarcrates.world.CrateBlockManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Static-only holder for the command tree and its handlers. The private constructor keeps it from
 * being instantiated.
 */
public final class CrateCommands {
    private CrateCommands() {}

    /**
     * Calls root once per alias, so each alias gets its own tree with identical behaviour. The
     * cache commands are also registered as a top-level "caches" root, and root() nests them again
     * as "cache" under every alias.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(root("crates"));
        dispatcher.register(root("crate"));
        dispatcher.register(root("stellarcrates"));
        dispatcher.register(CacheCommands.tree("caches"));
    }

    /**
     * The MENU requirement on the root hides the whole tree from sources without it, so every
     * subcommand needs MENU in addition to its own node. Subcommands with no extra requires, such
     * as balance and redeem, need only MENU. Brigadier enforces the declared argument bounds
     * before any handler runs: for example, "/crates open x 0" is rejected because amount must be
     * 1 to 100. Running the bare alias opens the crate menu.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> root(String alias) {
        return Commands.literal(alias)
            .requires(source -> CratePermissions.has(source, CratePermissions.MENU))
            .executes(context -> open(context.getSource()))
            .then(Commands.literal("open")
                .requires(source -> CratePermissions.has(source, CratePermissions.OPEN))
                .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                    .executes(context -> openCrate(context.getSource(), definitionId(context, "crate"), 1))
                    .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                        .executes(context -> openCrate(context.getSource(), definitionId(context, "crate"), IntegerArgumentType.getInteger(context, "amount"))))))
            .then(Commands.literal("preview")
                .requires(source -> CratePermissions.has(source, CratePermissions.PREVIEW))
                .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                    .executes(context -> view(context.getSource(), "detail", definitionId(context, "crate")))))
            .then(Commands.literal("balance")
                .executes(context -> balance(context.getSource(), ""))
                .then(creditTargetArgument("credit")
                    .executes(context -> balance(context.getSource(), definitionId(context, "credit")))))
            .then(Commands.literal("claims")
                .requires(source -> CratePermissions.has(source, CratePermissions.CLAIMS))
                .executes(context -> view(context.getSource(), "claims", "")))
            .then(Commands.literal("history")
                .requires(source -> CratePermissions.has(source, CratePermissions.HISTORY))
                .executes(context -> view(context.getSource(), "history", "")))
            .then(Commands.literal("receipt")
                .requires(source -> CratePermissions.has(source, CratePermissions.HISTORY))
                .then(Commands.argument("opening", StringArgumentType.word())
                    .executes(context -> receipt(context.getSource(), StringArgumentType.getString(context, "opening"), false))))
            .then(Commands.literal("redeem")
                .then(Commands.argument("voucher", StringArgumentType.greedyString())
                    .executes(context -> redeem(context.getSource(), StringArgumentType.getString(context, "voucher")))))
            .then(Commands.literal("transfer")
                .requires(source -> CratePermissions.has(source, CratePermissions.TRANSFER))
                .then(Commands.argument("player", EntityArgument.player())
                    .then(creditTargetArgument("credit").then(Commands.argument("amount", LongArgumentType.longArg(1)).executes(context -> transfer(context.getSource(), EntityArgument.getPlayer(context, "player"), definitionId(context, "credit"), LongArgumentType.getLong(context, "amount")))))))
            .then(Commands.literal("fusion")
                .requires(source -> CratePermissions.has(source, CratePermissions.OPEN))
                .then(definitionArgument("recipe", () -> ConfigManager.snapshot().fusions().keySet())
                    .executes(context -> processFusion(context.getSource(), definitionId(context, "recipe")))))
            .then(battle())
            .then(CacheCommands.tree("cache"))
            .then(admin());
    }

    /**
     * Admin nodes stack two checks: ADMIN on this literal, then a narrower node on each child. The
     * editor branch needs both ADMIN_CONTENT and ADMIN_UI. The simulate branch defaults to 10,000
     * iterations with a seed drawn from SecureRandom, and an explicit seed can be given only after
     * iterations. The odds branch always runs 100,000 iterations with one fixed seed. The voucher
     * issue branch needs valid-seconds of at least 60, and the player argument that binds the
     * voucher is optional.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin() {
        return Commands.literal("admin")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN))
            .then(Commands.literal("validate")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT))
                .executes(context -> validate(context.getSource(), false)))
            .then(Commands.literal("reload")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT))
                .executes(context -> validate(context.getSource(), true)))
            .then(Commands.literal("fixpokemon")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT))
                .executes(context -> fixPokemonPreviews(context.getSource())))
            .then(Commands.literal("ui")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_UI))
                .executes(context -> openUiEditor(context.getSource())))
            .then(Commands.literal("editor")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT)
                    && CratePermissions.has(source, CratePermissions.ADMIN_UI))
                .executes(context -> openCrateEditor(context.getSource(), ""))
                .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                    .executes(context -> openCrateEditor(context.getSource(), definitionId(context, "crate")))))
            .then(Commands.literal("wizard")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT))
                .then(Commands.argument("id", StringArgumentType.word())
                    .executes(context -> wizard(context.getSource(), StringArgumentType.getString(context, "id"), "event_horizon"))
                    .then(Commands.argument("theme", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(ConfigManager.THEMES, builder))
                        .executes(context -> wizard(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "theme"))))))
            .then(Commands.literal("exportitem")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT))
                .then(Commands.argument("id", StringArgumentType.word())
                    .executes(context -> exportItem(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(Commands.literal("exportpokemon")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT))
                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(context -> exportPokemon(context.getSource(), IntegerArgumentType.getInteger(context, "slot"), StringArgumentType.getString(context, "id"))))))
            .then(migrationAdmin())
            .then(crateBlockAdmin())
            .then(crateAttachCommand("attachcrate"))
            .then(crateRemoveCommand("detachcrate"))
            .then(balanceMutation("grant"))
            .then(balanceMutation("take"))
            .then(balanceMutation("set"))
            .then(Commands.literal("balances")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BALANCE))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(context -> adminBalances(context.getSource(), EntityArgument.getPlayer(context, "player")))))
            .then(giveAllMutation())
            .then(pityAdmin())
            .then(stockAdmin())
            .then(storageAdmin())
            .then(ledgerAdmin())
            .then(claimAdmin())
            .then(catalystAdmin())
            .then(Commands.literal("simulate")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_SIMULATE))
                .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                    .executes(context -> simulate(context.getSource(), definitionId(context, "crate"), 10_000, new SecureRandom().nextLong()))
                    .then(Commands.argument("iterations", IntegerArgumentType.integer(100, 1_000_000))
                        .executes(context -> simulate(context.getSource(), definitionId(context, "crate"), IntegerArgumentType.getInteger(context, "iterations"), new SecureRandom().nextLong()))
                        .then(Commands.argument("seed", LongArgumentType.longArg())
                            .executes(context -> simulate(context.getSource(), definitionId(context, "crate"), IntegerArgumentType.getInteger(context, "iterations"), LongArgumentType.getLong(context, "seed")))))))
            .then(Commands.literal("odds")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_SIMULATE))
                .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                    .executes(context -> simulate(context.getSource(), definitionId(context, "crate"), 100_000, 1592614637L))))
            .then(Commands.literal("health")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_DEBUG))
                .executes(context -> {
                    // Shows the health object's toString to the caller only. The false flag keeps
                    // the message from being relayed to other operators.
                    context.getSource().sendSuccess(() -> Component.literal(CrateService.health().toString()), false);
                    return 1;
                }))
            .then(Commands.literal("metrics")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_DEBUG))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(StellarMetrics.snapshot().toString()), false);
                    return 1;
                }))
            .then(Commands.literal("reconcile")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_RECOVERY))
                .executes(context -> {
                    // reconcileNow is called without waiting for a result, so the only reply is
                    // that the work was scheduled. The true flag also relays this message to other
                    // operators and the server log.
                    CrateService.reconcileNow();
                    context.getSource().sendSuccess(() -> Component.literal("StellarCrates reconciliation scheduled."), true);
                    return 1;
                }))
            .then(Commands.literal("transaction")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_RECOVERY))
                .then(Commands.literal("inspect")
                    .then(Commands.argument("opening", StringArgumentType.word())
                        .executes(context -> inspect(context.getSource(), StringArgumentType.getString(context, "opening"))))))
            .then(Commands.literal("receipt")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_AUDIT))
                .then(Commands.literal("verify")
                    .then(Commands.argument("opening", StringArgumentType.word())
                        .executes(context -> receipt(context.getSource(), StringArgumentType.getString(context, "opening"), true)))))
            .then(Commands.literal("voucher")
                .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_VOUCHER))
                .then(Commands.literal("issue")
                    .then(creditTargetArgument("credit").then(Commands.argument("amount", LongArgumentType.longArg(1)).then(Commands.argument("valid-seconds", LongArgumentType.longArg(60))
                        .executes(context -> issueVoucher(context.getSource(), definitionId(context, "credit"), LongArgumentType.getLong(context, "amount"), LongArgumentType.getLong(context, "valid-seconds"), null))
                        .then(Commands.argument("player", EntityArgument.player()).executes(context -> issueVoucher(context.getSource(), definitionId(context, "credit"), LongArgumentType.getLong(context, "amount"), LongArgumentType.getLong(context, "valid-seconds"), EntityArgument.getPlayer(context, "player"))))))))
                .then(Commands.literal("invalidate")
                    .then(Commands.argument("voucher-id", StringArgumentType.word())
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(context -> invalidateVoucher(context.getSource(), StringArgumentType.getString(context, "voucher-id"), StringArgumentType.getString(context, "reason")))))));
    }

    /**
     * Groups the block-attachment commands behind ADMIN_BLOCKS. The attach and remove builders are
     * shared with the admin-level attachcrate and detachcrate literals, so both spellings run the
     * same handlers. The particle node shows the current preset when given no argument, lists
     * presets with "list", and otherwise treats the word as a preset name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> crateBlockAdmin() {
        return Commands.literal("block")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BLOCKS))
            .then(crateAttachCommand("attach"))
            .then(crateRemoveCommand("remove"))
            .then(Commands.literal("info")
                .executes(context -> crateBlockInfo(context.getSource())))
            .then(Commands.literal("particle")
                .executes(context -> crateBlockParticleInfo(context.getSource()))
                .then(Commands.literal("list")
                    .executes(context -> listCrateBlockParticles(context.getSource())))
                .then(Commands.argument("preset", StringArgumentType.word())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(CrateBlockManager.particlePresets(), builder))
                    .executes(context -> setCrateBlockParticle(context.getSource(), StringArgumentType.getString(context, "preset")))))
            .then(Commands.literal("count")
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("StellarCrates has " + CrateBlockManager.count() + " persistent crate block attachment(s)."), false);
                    return 1;
                }));
    }

    /**
     * The UI editor needs a player, so a console source gets the player-only failure and a result
     * of 0.
     */
    private static int openUiEditor(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        UiCustomizationService.openEditor(player);
        return 1;
    }

    /**
     * An empty crate id is passed when no crate argument was given. The editor service decides
     * what an empty id means.
     */
    private static int openCrateEditor(CommandSourceStack source, String crate) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        CrateContentEditorService.openEditor(player, crate);
        return 1;
    }

    /**
     * Builds an attach literal that takes a crate id. It is reused under two names, and each one
     * repeats the ADMIN_BLOCKS requirement.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> crateAttachCommand(String literal) {
        return Commands.literal(literal)
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BLOCKS))
            .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                .executes(context -> attachCrateBlock(context.getSource(), definitionId(context, "crate"))));
    }

    /**
     * Builds a remove literal with no arguments; the handler acts on whichever block the player is
     * looking at.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> crateRemoveCommand(String literal) {
        return Commands.literal(literal)
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BLOCKS))
            .executes(context -> removeCrateBlock(context.getSource()));
    }

    /**
     * One builder serves grant, take and set. The operation string is both the literal's name and
     * the key that mutate dispatches on. The amount must be 0 or more. The reason is optional and
     * defaults to "Administrative " plus the operation, e.g. "Administrative take". The credit
     * argument comes from adminCreditTargetArgument, so its suggestions differ by operation.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> balanceMutation(String operation) {
        return Commands.literal(operation)
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BALANCE))
            .then(Commands.argument("player", EntityArgument.player())
                .then(adminCreditTargetArgument(operation)
                    .then(Commands.argument("amount", LongArgumentType.longArg(0))
                        .executes(context -> mutate(context.getSource(), operation, EntityArgument.getPlayer(context, "player"), definitionId(context, "credit"), LongArgumentType.getLong(context, "amount"), "Administrative " + operation))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(context -> mutate(context.getSource(), operation, EntityArgument.getPlayer(context, "player"), definitionId(context, "credit"), LongArgumentType.getLong(context, "amount"), StringArgumentType.getString(context, "reason")))))));
    }

    /**
     * Unlike grant, giveall requires an amount of at least 1 and targets every online player
     * instead of one named player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> giveAllMutation() {
        return Commands.literal("giveall")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BALANCE))
            .then(creditTargetArgument("credit")
                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                    .executes(context -> giveAll(
                        context.getSource(), definitionId(context, "credit"),
                        LongArgumentType.getLong(context, "amount"),
                        "Administrative giveall"))
                    .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(context -> giveAll(
                            context.getSource(), definitionId(context, "credit"),
                            LongArgumentType.getLong(context, "amount"),
                            StringArgumentType.getString(context, "reason"))))));
    }

    /**
     * The credit is parsed as a resource location, so both "gem" and "ns:gem" are accepted.
     * Suggestions are recomputed from the current config snapshot on every request.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> creditTargetArgument(String name) {
        return Commands.argument(name, ResourceLocationArgument.id())
            .suggests((context, builder) -> SharedSuggestionProvider.suggest(CreditRouter.commandSuggestions(ConfigManager.snapshot()), builder));
    }

    /**
     * Grant suggests only configured credit targets. Take and set also suggest the target player's
     * stored account ids, so old accounts that are no longer configured can still be cleared.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> adminCreditTargetArgument(String operation) {
        if ("grant".equals(operation)) {
            return creditTargetArgument("credit");
        }
        // take/set also suggest the target player's stored accounts, including legacy ones
        return Commands.argument("credit", ResourceLocationArgument.id())
            .suggests((context, builder) -> {
                // Returns no suggestions without ADMIN_BALANCE, so a source lacking that node
                // triggers no storage lookup.
                if (!CratePermissions.has(context.getSource(), CratePermissions.ADMIN_BALANCE)) {
                    return builder.buildFuture();
                }
                // Reads the player argument typed earlier on the line. The suggestions depend on
                // that player's stored accounts.
                ServerPlayer target = EntityArgument.getPlayer(context, "player");
                List<String> configured = CreditRouter.commandSuggestions(ConfigManager.snapshot());
                // The history and claim limits of 0 ask storage for balances only, which is all
                // the suggestions need.
                return CrateService.storage().view(
                    ConfigManager.snapshot().engine().networkScope(), target.getUUID(), 0, 0
                ).thenCompose(view -> {
                    // The LinkedHashSet puts configured targets first and drops stored ids that
                    // match one already added. Stored ids are sorted and capped at 512 before
                    // being converted to command form. If the lookup fails, only the configured
                    // targets are suggested.
                    LinkedHashSet<String> suggestions = new LinkedHashSet<>(configured);
                    view.balances().keySet().stream()
                        .sorted()
                        .limit(512)
                        .map(LegacyCreditAccounts::commandTarget)
                        .forEach(suggestions::add);
                    return SharedSuggestionProvider.suggest(suggestions, builder);
                }).exceptionally(ignored -> SharedSuggestionProvider.suggest(configured, builder).join());
            });
    }

    /**
     * The supplier runs on every suggestion request rather than once at build time, so ids added
     * by a reload appear without rebuilding the tree.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> definitionArgument(
        String name,
        Supplier<? extends Collection<String>> values
    ) {
        return Commands.argument(name, ResourceLocationArgument.id())
            .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                DefinitionIds.commandSuggestions(values.get()), builder
            ));
    }

    /**
     * Turns a parsed id into a definition key. For example, "legendary" parses as
     * minecraft:legendary and becomes "legendary", while "stellar:legendary" keeps its namespace.
     * Both results then pass through DefinitionIds.normalize. An explicitly typed
     * "minecraft:legendary" is reduced to its path in the same way.
     */
    private static String definitionId(CommandContext<CommandSourceStack> context, String name) {
        ResourceLocation parsed = ResourceLocationArgument.getId(context, name);
        // Unqualified ids parse into the minecraft namespace; keep only their path
        return DefinitionIds.normalize("minecraft".equals(parsed.getNamespace()) ? parsed.getPath() : parsed.toString());
    }

    /**
     * Collects the pity group of every configured crate, skipping null and blank groups, and turns
     * them into command suggestions.
     */
    private static List<String> pityGroupSuggestions() {
        return DefinitionIds.commandSuggestions(ConfigManager.snapshot().crates().values().stream()
            .map(crate -> crate.pity().group())
            .filter(value -> value != null && !value.isBlank())
            .toList());
    }

    /**
     * Reset is set with a value of 0, so both go through setPity. Set and reset require a reason,
     * but get does not.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pityAdmin() {
        return Commands.literal("pity")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_PITY))
            .then(Commands.literal("get")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(definitionArgument("group", CrateCommands::pityGroupSuggestions)
                        .executes(context -> getPity(context.getSource(), EntityArgument.getPlayer(context, "player"), definitionId(context, "group"))))))
            .then(Commands.literal("set")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(definitionArgument("group", CrateCommands::pityGroupSuggestions)
                        .then(Commands.argument("value", IntegerArgumentType.integer(0))
                            .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(context -> setPity(context.getSource(), EntityArgument.getPlayer(context, "player"), definitionId(context, "group"), IntegerArgumentType.getInteger(context, "value"), StringArgumentType.getString(context, "reason"))))))))
            .then(Commands.literal("reset")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(definitionArgument("group", CrateCommands::pityGroupSuggestions)
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(context -> setPity(context.getSource(), EntityArgument.getPlayer(context, "player"), definitionId(context, "group"), 0, StringArgumentType.getString(context, "reason")))))));
    }

    /**
     * Stock overrides sit under ADMIN_RECOVERY rather than a stock-specific node. The value must
     * be 0 or more and a reason is required.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> stockAdmin() {
        return Commands.literal("stock")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_RECOVERY))
            .then(Commands.literal("set")
                .then(definitionArgument("reward", () -> ConfigManager.snapshot().rewards().keySet())
                    .then(Commands.argument("value", LongArgumentType.longArg(0))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(context -> setStock(context.getSource(), definitionId(context, "reward"), LongArgumentType.getLong(context, "value"), StringArgumentType.getString(context, "reason")))))));
    }

    /**
     * Status runs on the server thread and prints the storage diagnostics object. Check and backup
     * go through async handlers that reply when storage finishes.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> storageAdmin() {
        return Commands.literal("storage")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_STORAGE))
            .then(Commands.literal("status")
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(CrateService.storage().diagnostics().toString()), false);
                    return 1;
                }))
            .then(Commands.literal("check")
                .executes(context -> storageCheck(context.getSource())))
            .then(Commands.literal("backup")
                .executes(context -> storageBackup(context.getSource())));
    }

    /**
     * A bare reconcile runs with repair off. Repair needs ADMIN_RECOVERY on top of ADMIN_AUDIT,
     * plus the literal word CONFIRM, so a mistyped or incomplete command never reaches the repair
     * call.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> ledgerAdmin() {
        return Commands.literal("ledger")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_AUDIT))
            .then(Commands.literal("reconcile")
                .executes(context -> reconcileBalances(context.getSource(), false))
                .then(Commands.literal("repair")
                    .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_RECOVERY))
                    .then(Commands.literal("CONFIRM")
                        .executes(context -> reconcileBalances(context.getSource(), true)))));
    }

    /**
     * Reassigning a claim needs a claim id, a target player and a reason. The handler checks that
     * the id is a UUID before touching storage.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> claimAdmin() {
        return Commands.literal("claim")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_RECOVERY))
            .then(Commands.literal("reassign")
                .then(Commands.argument("claim", StringArgumentType.word())
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(context -> reassignClaim(context.getSource(), StringArgumentType.getString(context, "claim"), EntityArgument.getPlayer(context, "player"), StringArgumentType.getString(context, "reason")))))));
    }


    /**
     * Adds one subtree per Provider enum value, named by the provider's command(), so a new enum
     * constant gets commands without editing this method.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> migrationAdmin() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("migrate")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_CONTENT));
        for (PhoenixCratesMigrator.Provider provider : PhoenixCratesMigrator.Provider.values()) {
            root.then(migrationProvider(provider));
        }
        return root;
    }

    /**
     * Preview and apply both accept an optional greedy source path, so paths with spaces work, and
     * an omitted path means the provider's default location. Apply is reachable only through the
     * literal CONFIRM, and preview never passes apply=true.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> migrationProvider(PhoenixCratesMigrator.Provider provider) {
        return Commands.literal(provider.command())
            .then(Commands.literal("preview")
                .executes(context -> migrateCrates(context.getSource(), provider, false, ""))
                .then(Commands.argument("source", StringArgumentType.greedyString())
                    .executes(context -> migrateCrates(context.getSource(), provider, false, StringArgumentType.getString(context, "source")))))
            .then(Commands.literal("apply")
                .then(Commands.literal("CONFIRM")
                    .executes(context -> migrateCrates(context.getSource(), provider, true, ""))
                    .then(Commands.argument("source", StringArgumentType.greedyString())
                        .executes(context -> migrateCrates(context.getSource(), provider, true, StringArgumentType.getString(context, "source")))))); }

    /**
     * The bare root alias lands here and opens the crate menu for the calling player.
     */
    private static int open(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        CrateService.opener().open(player);
        return 1;
    }

    /**
     * The player must be looking at a block within 10 blocks. attach returns the stored attachment
     * and whether an existing one was replaced, which picks "Updated" or "Attached". The title
     * comes from the current snapshot and falls back to the raw crate id when the crate is not
     * found. The first message is relayed to operators; the two follow-up tips go to the caller
     * only. Any exception from attach becomes a failure message and a result of 0.
     */
    private static int attachCrateBlock(CommandSourceStack source, String crateId) { ServerPlayer player = player(source); if (player == null) return 0; BlockHitResult target = targetedBlock(player); if (target == null) {
            source.sendFailure(Component.literal("Look directly at a block within 10 blocks and try again.")); return 0; }
        try {
            CrateBlockManager.AttachResult result = CrateBlockManager.attach(
                    player.serverLevel(), target.getBlockPos(), crateId);
            CrateModels.CrateDefinition crate = ConfigManager.snapshot()
                    .crates().get(result.attachment().crateId());
            source.sendSuccess(() -> Component.literal(
                            result.replaced() ? "Updated crate block at " : "Attached crate block at ")
                    .append(Component.literal(target.getBlockPos().toShortString()))
                    .append(Component.literal(" to "))
                    .append(ColorTranslator.translate(crate == null
                            ? result.attachment().crateId() : crate.title()))
                    .append(Component.literal(".")), true);
            source.sendSuccess(() -> Component.literal(
                    "It is persistent, protected, and opens from either left or right click."), false);
            source.sendSuccess(() -> Component.literal(
                    "Particle preset: " + result.attachment().particlePreset()
                            + " (change with /crates admin block particle <preset>)"), false);
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Could not attach crate block: "
                    + clean(exception.getMessage())));
            return 0;
        }
    }

    /**
     * detach returns an empty Optional when the targeted block has no attachment. That case is
     * reported as a failure rather than a success.
     */
    private static int removeCrateBlock(CommandSourceStack source) { ServerPlayer player = player(source); if (player == null) return 0; BlockHitResult target = targetedBlock(player); if (target == null) {
            source.sendFailure(Component.literal("Look directly at a block within 10 blocks and try again.")); return 0; }
        try { Optional<CrateBlockManager.Attachment> removed = CrateBlockManager.detach(
                    player.serverLevel(), target.getBlockPos());
            if (removed.isEmpty()) {
                source.sendFailure(Component.literal("That block is not an attached StellarCrates block."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Detached crate block at "
                    + target.getBlockPos().toShortString()
                    + ". The original block is now destructible."), true);
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Could not detach crate block: "
                    + clean(exception.getMessage())));
            return 0;
        }
    }

    /**
     * Shows the attachment's crate id and particle preset. The crate's label is added only when
     * that id still exists in the current snapshot.
     */
    private static int crateBlockInfo(CommandSourceStack source) { ServerPlayer player = player(source); if (player == null) return 0; BlockHitResult target = targetedBlock(player); if (target == null) {
            source.sendFailure(Component.literal("Look directly at a block within 10 blocks and try again.")); return 0; } Optional<CrateBlockManager.Attachment> attachment = CrateBlockManager.attachment(player.serverLevel(), target.getBlockPos());
        if (attachment.isEmpty()) {
            source.sendFailure(Component.literal("That block is not an attached StellarCrates block.")); return 0; }
        CrateModels.CrateDefinition crate = ConfigManager.snapshot().crates().get(attachment.get().crateId());
        source.sendSuccess(() -> Component.literal("Crate block "
            + target.getBlockPos().toShortString() + " -> "
            + attachment.get().crateId()), false);
        source.sendSuccess(() -> Component.literal("Particle preset: "
            + attachment.get().particlePreset()), false);
        if (crate != null) source.sendSuccess(
            () -> CrateBlockManager.label(crate), false);
        return 1;
    }


    /**
     * Needs a targeted attached block and shows its preset. Changing the preset is handled by
     * setCrateBlockParticle.
     */
    private static int crateBlockParticleInfo(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        BlockHitResult target = targetedBlock(player);
        if (target == null) {
            source.sendFailure(Component.literal("Look directly at a crate block within 10 blocks and try again.")); return 0;
        }
        Optional<CrateBlockManager.Attachment> attachment = CrateBlockManager.attachment(
            player.serverLevel(), target.getBlockPos());
        if (attachment.isEmpty()) {
            source.sendFailure(Component.literal("That block is not an attached StellarCrates block.")); return 0;
        }
        source.sendSuccess(() -> Component.literal("Current particle preset: " + attachment.get().particlePreset()), false);
        source.sendSuccess(() -> Component.literal("Use /crates admin block particle list to see every preset."), false);
        return 1;
    }

    /**
     * Any rejection from setParticle, such as a non-attached block or an unknown preset name,
     * arrives as an exception and is shown as a failure.
     */
    private static int setCrateBlockParticle(CommandSourceStack source, String preset) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        BlockHitResult target = targetedBlock(player);
        if (target == null) {
            source.sendFailure(Component.literal("Look directly at a crate block within 10 blocks and try again.")); return 0;
        }
        try {
            CrateBlockManager.Attachment attachment = CrateBlockManager.setParticle(
                player.serverLevel(), target.getBlockPos(), preset);
            source.sendSuccess(() -> Component.literal("Applied particle preset " + attachment.particlePreset()
                + " to the crate at " + target.getBlockPos().toShortString() + "."), true);
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Could not update crate particles: " + clean(exception.getMessage())));
            return 0;
        }
    }

    /**
     * Prints presets ten per line. For example, 23 presets give lines for indexes 0–9, 10–19 and
     * 20–22, since Math.min stops the last slice at the list size. Returns the preset count, so an
     * empty list gives a result of 0.
     */
    private static int listCrateBlockParticles(CommandSourceStack source) {
        List<String> presets = CrateBlockManager.particlePresets();
        source.sendSuccess(() -> Component.literal("StellarCrates particle presets (" + presets.size() + "):"), false);
        for (int start = 0; start < presets.size(); start += 10) {
            String line = String.join(", ", presets.subList(start, Math.min(start + 10, presets.size())));
            source.sendSuccess(() -> Component.literal(line), false);
        }
        source.sendSuccess(() -> Component.literal("Look at a crate and run /crates admin block particle <preset>."), false);
        return presets.size();
    }

    /**
     * Ray-traces 10 blocks from the eye with a partial tick of 1.0 and fluids ignored. A miss
     * returns null, and every caller turns that into its "look at a block" failure.
     */
    private static BlockHitResult targetedBlock(ServerPlayer player) {
        HitResult target = player.pick(10.0D, 1.0F, false);
        return target.getType() == HitResult.Type.BLOCK ? (BlockHitResult) target : null;
    }

    /**
     * The wizard writes starter files and reports only their file names. The created crate is
     * disabled, and the reply points to validate and reload as the next steps.
     */
    private static int wizard(CommandSourceStack source, String id, String theme) { try { List<Path> files = AdminAuthoringService.wizard(id, theme);
            source.sendSuccess(() -> Component.literal("Created disabled crate starter: " + files.stream().map(path -> path.getFileName().toString()).toList()), true);
            source.sendSuccess(() -> Component.literal("Edit the files, then run /crates admin validate and /crates admin reload."), false); return 1;
        } catch (Exception exception) { source.sendFailure(Component.literal("Wizard failed safely: " + clean(exception.getMessage()))); return 0; } }

    /**
     * Fusion runs in two async stages. First it loads the player's balances and checks that every
     * input has enough available credit. Then it deducts each input in turn, grants one result
     * crate and, if any step fails, returns the inputs already deducted. The method returns 1 as
     * soon as the lookup starts; every reply arrives later on the server thread.
     */
    private static int processFusion(CommandSourceStack source, String recipeId) { ServerPlayer player = player(source); if (player == null) return 0;
        CrateModels.CatalogSnapshot snapshot = ConfigManager.snapshot(); CrateModels.FusionRecipeDefinition recipe = snapshot.fusions().get(recipeId); if (recipe == null) {
            source.sendFailure(Component.literal("Unknown fusion recipe: " + recipeId)); return 0; }
        CrateService.storage().view(snapshot.engine().networkScope(), player.getUUID(), snapshot.engine().historyLimit(), snapshot.engine().claimLimit())
            .thenAccept(view -> {
                for (Map.Entry<String, Integer> entry : recipe.inputs().entrySet()) {
                    long needed = entry.getValue();
                    // A missing account counts the same as too little. For example, with inputs
                    // {a:3, b:1} and 2 of a available, the check fails on a, and the return leaves
                    // this callback before any deduction is queued.
                    var balance = view.balances().get(entry.getKey());
                    if (balance == null || balance.available() < needed) {
                        player.getServer().execute(() -> source.sendFailure(Component.literal("Missing inputs. You need " + needed + "x " + entry.getKey() + " for this fusion.")));
                        return;
                    }
                }
                // One random id per fusion prefixes every key. Each step adds its own suffix
                // (":<input>", ":result", ":return:<input>"), so the steps never share a key.
                String idempotency = "fusion:" + UUID.randomUUID();
                // Deduct each input in sequence, then grant the result
                CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
                // Deductions complete on whatever thread storage uses, so the list is
                // synchronized, and it is copied before the refund loop reads it.
                List<Map.Entry<String, Integer>> deducted = Collections.synchronizedList(new ArrayList<>());
                for (Map.Entry<String, Integer> entry : recipe.inputs().entrySet()) {
                    // Each deduction starts only after the previous one completes. If one fails,
                    // the later deductions and the result grant are skipped, the inputs already
                    // deducted are returned, and the failure goes to the exceptionally handler below.
                    chain = chain.thenCompose(v -> CrateService.adjustBalance(player.getUUID(), entry.getKey(), -entry.getValue(), "fusion", "Crafted " + recipe.resultCrateId(), idempotency + ":" + entry.getKey()).thenApply(ignored -> { deducted.add(entry); return null; }));
                }
                // The result is granted only after every deduction in the chain has succeeded.
                chain.thenCompose(v -> CrateService.adjustBalance(player.getUUID(), recipe.resultCrateId(), 1L, "fusion", "Fusion result", idempotency + ":result"))
                    .whenComplete((v, error) -> {
                        // whenComplete passes the original outcome on unchanged. On failure, the
                        // success step is skipped and the exceptionally handler reports the error.
                        if (error == null) return;
                        // Refunds exactly the inputs recorded as deducted. If every deduction
                        // succeeded but the result grant failed, all inputs are returned. The
                        // refund futures are started but not waited on.
                        for (Map.Entry<String, Integer> entry : List.copyOf(deducted)) {
                            CrateService.adjustBalance(player.getUUID(), entry.getKey(), entry.getValue(), "fusion", "Returned for " + recipe.resultCrateId(), idempotency + ":return:" + entry.getKey());
                        }
                    })
                    .thenAccept(v -> player.getServer().execute(() -> {
                        source.sendSuccess(() -> Component.literal("Fusion successful! Granted 1 " + recipe.resultCrateId()), true);
                        CrateService.refreshOpenMenu(player, "Fusion complete");
                    }))
                    .exceptionally(exception -> {
                        player.getServer().execute(() -> source.sendFailure(Component.literal("Fusion failed safely: " + clean(exception.getMessage()))));
                        return null;
                    });
            }).exceptionally(exception -> {
                player.getServer().execute(() -> source.sendFailure(Component.literal("Could not load balances: " + clean(exception.getMessage()))));
                return null;
            });
        return 1;
    }


    /**
     * Writes the held item out as an exact reward definition under the given id and tells the
     * caller the path. Any exception from the export becomes a failure.
     */
    private static int exportItem(CommandSourceStack source, String id) { ServerPlayer player = player(source); if (player == null) return 0; try { Path path = AdminAuthoringService.exportHeldItem(player, id);
            source.sendSuccess(() -> Component.literal("Exported exact item reward to " + path), true); return 1;
        } catch (Exception exception) { source.sendFailure(Component.literal("Item export failed safely: " + clean(exception.getMessage()))); return 0; } }

    /**
     * The slot argument is limited to 1–6 by its argument type before this runs.
     */
    private static int exportPokemon(CommandSourceStack source, int slot, String id) { ServerPlayer player = player(source); if (player == null) return 0; try { Path path = AdminAuthoringService.exportPokemon(player, slot, id);
            source.sendSuccess(() -> Component.literal("Exported sanitized exact Pok\u00e9mon reward to " + path), true); return 1;
        } catch (Exception exception) { source.sendFailure(Component.literal("Pok\u00e9mon export failed safely: " + clean(exception.getMessage()))); return 0; } }

    /**
     * Resolves the migration source, confines it to the server directory, and then runs or
     * previews the import. Without a path, the provider's default source is used. For ENVYCRATES,
     * if that default does not exist, the server root is used instead. A relative custom path is
     * resolved against the server root, so "old/crates" becomes "<root>/old/crates". A custom path
     * given with the ENVYCRATES provider skips both containment checks.
     */
    private static int migrateCrates(CommandSourceStack source,
                                     PhoenixCratesMigrator.Provider provider,
                                     boolean apply,
                                     String rawSource) {
        try {
            Path serverRoot = Path.of("").toAbsolutePath().normalize();
            boolean customSource = rawSource != null && !rawSource.isBlank();
            boolean externalEnvySource = customSource
                && provider == PhoenixCratesMigrator.Provider.ENVYCRATES;
            String sourceText = customSource ? unquotePath(rawSource) : "";
            Path requested = !customSource
                ? serverRoot.resolve(provider.defaultSource())
                : Path.of(sourceText);
            if (!customSource
                && provider == PhoenixCratesMigrator.Provider.ENVYCRATES
                && !Files.exists(requested)) {
                requested = serverRoot;
            }
            if (!requested.isAbsolute()) requested = serverRoot.resolve(requested);
            requested = requested.toAbsolutePath().normalize();
            // This first check is lexical. normalize has already folded "..", so "../other"
            // resolves to a sibling of the root and is rejected here.
            if (!requested.startsWith(serverRoot) && !externalEnvySource) {
                source.sendFailure(Component.literal(provider.displayName()
                    + " source must stay inside the server directory: " + serverRoot));
                return 0;
            }
            // Check again after resolving symlinks
            Path canonicalServerRoot = serverRoot.toRealPath();
            // For any provider other than ENVYCRATES, a "crates" subfolder of the chosen path is
            // used when present, so pointing at a plugin folder or at its crates folder both work.
            Path selectedSource = provider != PhoenixCratesMigrator.Provider.ENVYCRATES
                && Files.isDirectory(requested.resolve("crates"))
                ? requested.resolve("crates") : requested;
            requested = selectedSource.toRealPath();
            if (!requested.startsWith(canonicalServerRoot) && !externalEnvySource) {
                source.sendFailure(Component.literal(provider.displayName()
                    + " source resolves outside the server directory: " + requested));
                return 0;
            }

            PhoenixCratesMigrator.MigrationReport report = PhoenixCratesMigrator.migrate(
                provider, requested, ConfigManager.root(), apply, source.getServer());
            // On success, shows at most 8 warnings and then a count of the rest; on failure, shows
            // at most 12 errors the same way. For example, 15 warnings show 8 lines plus "7
            // additional warnings…".
            if (report.successful()) {
                source.sendSuccess(() -> Component.literal(report.summary()), true);
                report.warnings().stream().limit(8).forEach(warning ->
                    source.sendSuccess(() -> Component.literal(
                        "Migration warning: " + clean(warning)), false));
                if (report.warnings().size() > 8) {
                    int remaining = report.warnings().size() - 8;
                    source.sendSuccess(() -> Component.literal(remaining
                        + " additional warnings are available in the migration report."), false);
                }
                if (apply) {
                    source.sendSuccess(() -> Component.literal("Imported crates are disabled. Review "
                        + report.reportFile()
                        + " and enable each approved crate explicitly."), false);
                } else {
                    // The lambda below needs an effectively final copy, because requested was
                    // reassigned above.
                    Path finalRequested = requested;
                    source.sendSuccess(() -> Component.literal("No files were changed. Apply with /crates admin migrate "
                        + provider.command() + " apply CONFIRM " + finalRequested), false);
                }
                return 1;
            }

            source.sendFailure(Component.literal(report.summary()));
            report.errors().stream().limit(12).forEach(error -> source.sendFailure(
                Component.literal("Migration error: " + clean(error))));
            if (report.errors().size() > 12) {
                source.sendFailure(Component.literal((report.errors().size() - 12)
                    + " additional migration errors were suppressed."));
            }
            return 0;
        } catch (Exception exception) {
            source.sendFailure(Component.literal(provider.displayName()
                + " migration failed safely: " + clean(exception.getMessage())));
            return 0;
        }
    }

    /**
     * Strips one matching pair of outer quotes and trims again. For example, "\"my dir\"" becomes
     * "my dir". A single quote character or mismatched quotes such as "'a\"" are returned
     * unchanged. Null becomes an empty string.
     */
    private static String unquotePath(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return value.substring(1, value.length() - 1).trim();
            }
        }
        return value;
    }

    /**
     * Each command run gets a fresh "command:<uuid>" key, so two identical commands count as two
     * separate opening requests.
     */
    private static int openCrate(CommandSourceStack source, String crate, int amount) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        CrateService.open(player, crate, amount, "command:" + UUID.randomUUID());
        return 1;
    }

    /**
     * Serves preview, claims and history. A player with a compatible client and the CLIENT
     * permission gets a state update. Anyone else gets the fallback menu for the same view and
     * crate.
     */
    private static int view(CommandSourceStack source, String view, String crate) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        if (CrateService.clients().hasCompatible(player.getUUID())
                && CratePermissions.has(player, CratePermissions.CLIENT)) {
            CrateService.sendState(player, view, crate, OpeningSummary.EMPTY, "");
        } else {
            CrateService.opener().openFallback(player, view, crate);
        }
        return 1;
    }

    /**
     * Receipts are looked up by opening UUID. The administrator path is the only one that accepts
     * a non-player source, and it then passes a null player id. A malformed id is rejected before
     * any lookup. Errors show the cause's message when there is one, because future failures
     * usually arrive wrapped.
     */
    private static int receipt(CommandSourceStack source,
                               String rawOpening,
                               boolean administrator) {
        UUID opening;
        try { opening = UUID.fromString(rawOpening); }
        catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Invalid opening UUID."));
            return 0;
        }
        // getPlayer returns null for a console or other non-player source instead of throwing,
        // which the administrator path relies on.
        ServerPlayer player = source.getPlayer();
        if (!administrator && player == null) {
            source.sendFailure(Component.literal("Player-only command."));
            return 0;
        }
        CrateService.receiptReport(
            player == null ? null : player.getUUID(), opening, administrator
        ).thenAccept(report -> source.getServer().execute(
            () -> source.sendSuccess(() -> Component.literal(report), false)
        )).exceptionally(exception -> {
            source.getServer().execute(() -> source.sendFailure(Component.literal(
                "Receipt lookup failed: " + clean(exception.getCause() == null
                    ? exception.getMessage() : exception.getCause().getMessage()))));
            return null;
        });
        return 1;
    }

    /**
     * Loads up to 5 history and 5 claim entries along with the balances. With a credit argument,
     * the id is resolved on the server thread, and an account not found is shown as 0. Without
     * one, every stored account is listed as "id: available (reserved)", e.g. "gem: 12 (3
     * reserved)".
     */
    private static int balance(CommandSourceStack source, String credit) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        CrateService.storage().view(ConfigManager.snapshot().engine().networkScope(), player.getUUID(), 5, 5)
            .thenAccept(view -> player.getServer().execute(() -> {
                if (credit != null && !credit.isBlank()) {
                    String id;
                    try { id = CreditRouter.resolveCommandTarget(ConfigManager.snapshot(), credit); }
                    catch (IllegalArgumentException exception) {
                        source.sendFailure(Component.literal(clean(exception.getMessage()))); return;
                    }
                    var balance = view.balances().get(id);
                    player.sendSystemMessage(ColorTranslator.translate(balance == null
                        ? "&b" + id + "&7: &f0"
                        : "&b" + id + "&7: &f" + balance.available() + " &8(" + balance.reserved() + " reserved)"));
                } else if (view.balances().isEmpty()) {
                    player.sendSystemMessage(
                        ColorTranslator.translate("&7You own no virtual crate credits yet.")
                    );
                } else {
                    view.balances().values().forEach(balance ->
                        player.sendSystemMessage(ColorTranslator.translate("&b"
                            + balance.creditId() + "&7: &f" + balance.available()
                            + " &8(" + balance.reserved() + " reserved)"))
                    );
                }
            }));
        return 1;
    }

    /**
     * The voucher token is handed to CrateService as typed; the greedy argument keeps any spaces
     * in it.
     */
    private static int redeem(CommandSourceStack source, String token) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        CrateService.redeemVoucher(player, token);
        return 1;
    }

    /**
     * Validate checks config without applying it and then runs the runtime checks on the
     * candidate. Any runtime errors replace the report, with a null candidate. Reload applies the
     * config through ConfigManager and does not run RuntimeDefinitionValidator here. At most 20
     * errors or warnings are shown.
     */
    private static int validate(CommandSourceStack source, boolean reload) {
        // The revision is read before reloading, so the event and webhook can report both the old
        // and new values.
        String previous = ConfigManager.snapshot().revision();
        CrateModels.ValidationReport report = reload ? ConfigManager.reload(source.getServer()) : ConfigManager.validate();
        if (!reload && report.valid()) {
            List<String> runtimeErrors = RuntimeDefinitionValidator.validate(
                source.getServer(), report.candidate());
            if (!runtimeErrors.isEmpty()) {
                report = new CrateModels.ValidationReport(runtimeErrors, report.warnings(), null);
            }
        }
        // An effectively final copy for the lambdas below, because report may have been replaced.
        CrateModels.ValidationReport checked = report;
        if (!checked.valid()) {
            source.sendFailure(Component.literal("StellarCrates configuration rejected:"));
            checked.errors().stream().limit(20).forEach(error -> source.sendFailure(Component.literal(" - " + error)));
            return 0;
        }
        source.sendSuccess(() -> Component.literal((reload ? "Reloaded" : "Validated") + " StellarCrates revision "
            + checked.candidate().revision() + " with " + checked.candidate().crates().size() + " crates, "
            + checked.candidate().pools().size() + " pools, and " + checked.candidate().rewards().size() + " rewards."), true);
        checked.warnings().stream().limit(20).forEach(warning -> source.sendSuccess(() -> Component.literal("Warning: " + warning), false));
        // After a successful reload, the webhook dispatcher restarts with the new security
        // settings, the reload event is posted, and a config.reloaded webhook is sent.
        if (reload) {
            WebhookDispatcher.start(checked.candidate().security());
            NeoForge.EVENT_BUS.post(new CrateEvents.ConfigReloaded(
                previous, checked.candidate().revision()));
            WebhookDispatcher.emit("config.reloaded", Map.of(
                "oldRevision", previous, "newRevision", checked.candidate().revision()
            ));
        }
        return 1;
    }

    /**
     * Runs the repair service and reports scanned, repaired and unresolved counts. At most 12
     * warnings are shown, followed by a count of the rest.
     */
    private static int fixPokemonPreviews(CommandSourceStack source) {
        try {
            PokemonPreviewRepairService.RepairReport report =
                PokemonPreviewRepairService.repair(source.getServer());
            source.sendSuccess(() -> Component.literal("Pok\u00e9mon sprite repair scanned "
                + report.cratesScanned() + " crates and " + report.pokemonRewards()
                + " Pok\u00e9mon rewards."), true);
            source.sendSuccess(() -> Component.literal("Repaired: " + report.changed()
                + " | Already correct: " + report.alreadyCorrect()
                + " | Unresolved: " + report.unresolved()), false);
            report.warnings().stream().limit(12).forEach(warning ->
                source.sendFailure(Component.literal("Could not repair " + clean(warning))));
            if (report.warnings().size() > 12) {
                source.sendFailure(Component.literal((report.warnings().size() - 12)
                    + " additional repair warnings were suppressed."));
            }
            // A repair that changed files is handled like a reload: webhook restart, reload event,
            // webhook emit, and a menu refresh for every online player. With no changes, none of
            // this runs.
            if (report.changed() > 0) {
                source.sendSuccess(() -> Component.literal("Original reward files were backed up to "
                    + report.backupDirectory()), false);
                WebhookDispatcher.start(ConfigManager.snapshot().security());
                NeoForge.EVENT_BUS.post(new CrateEvents.ConfigReloaded(
                    report.previousRevision(), report.newRevision()));
                WebhookDispatcher.emit("config.reloaded", Map.of(
                    "oldRevision", report.previousRevision(),
                    "newRevision", report.newRevision(),
                    "reason", "fixpokemon",
                    "changedRewards", report.changed()));
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    CrateService.refreshOpenMenu(player,
                        "Pok\u00e9mon reward sprites repaired by an administrator.");
                }
            }
            // Returns at least 1 on success. For example, 0 changed gives 1 and 5 changed gives 5.
            return Math.max(1, report.changed());
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Pok\u00e9mon sprite repair failed safely: "
                + clean(exception.getMessage())));
            return 0;
        }
    }

    /**
     * Changes one player's balance. The permission is checked again here, because the handler can
     * be called with a stored source. The credit is resolved first, and errors are shown at once.
     * A stored legacy account id is accepted only for take and set. On success the caller sees the
     * new balance, and take and set also notify the player.
     */
    private static int mutate(CommandSourceStack source, String operation, ServerPlayer target, String credit, long amount, String reason) {
        if (!CratePermissions.has(source, CratePermissions.ADMIN_BALANCE)) return 0;
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        boolean stored;
        final String id; try {
            // storedId returns non-null when the argument names a historical stored account. That
            // id is used directly instead of being routed through the configured credit targets.
            String historical = LegacyCreditAccounts.storedId(credit); stored = historical != null;
            if (stored && !("take".equals(operation) || "set".equals(operation))) {
                throw new IllegalArgumentException("Stored account recovery targets support take/set only."); }
            id = stored ? historical : CreditRouter.resolveCommandTarget(catalog, credit);
        } catch (IllegalArgumentException exception) { source.sendFailure(Component.literal(clean(exception.getMessage()))); return 0; }

        // The actor is the sender's name, and each mutation gets its own random idempotency key.
        String actor = source.getTextName(); String idempotency = "admin:" + UUID.randomUUID();
        CompletableFuture<Long> future;
        // Stored accounts bypass CrateService and go straight to storage after validateMutation
        // checks the request against the current balances. Take becomes a negative adjust of type
        // "REVOKE".
        if (stored) {
            future = CrateService.storage().view(catalog.engine().networkScope(), target.getUUID(), 0, 0).thenCompose(view -> {
                LegacyCreditAccounts.validateMutation(operation, id, amount, view.balances());
                return "set".equals(operation)
                    ? CrateService.storage().set(catalog.engine().networkScope(), target.getUUID(), id, amount, actor, reason, idempotency)
                    : CrateService.storage().adjust(catalog.engine().networkScope(), target.getUUID(), id, -amount, "REVOKE", actor, reason, idempotency);
            });
        } else {
            // Configured credits go through CrateService. Take negates the amount. Grant, and any
            // other string, adds it.
            future = switch (operation) {
                case "set" -> CrateService.setBalance(target.getUUID(), id, amount, actor, reason, idempotency);
                case "take" -> CrateService.adjustBalance(target.getUUID(), id, -Math.abs(amount), actor, reason, idempotency);
                default -> CrateService.adjustBalance(target.getUUID(), id, Math.abs(amount), actor, reason, idempotency);
            };
        }
        future.thenAccept(balance -> target.getServer().execute(() -> {
                source.sendSuccess(() -> Component.literal("Balance " + id + " for "
                    + target.getGameProfile().getName() + " is now " + balance + "."), true);
                if (!"grant".equals(operation)) {
                    target.sendSystemMessage(ColorTranslator.translate(
                        "&bYour " + id + " balance is now &f" + balance + "&b."
                    ));
                }
                CrateService.refreshOpenMenu(target, "Balance synchronized: " + balance + " " + id);
                // After take or set, and after any failure, explainRemainingBalances points out
                // related credits that still count toward the same crates.
                if (!"grant".equals(operation)) explainRemainingBalances(source, target, id);
            })).exceptionally(exception -> {
                target.getServer().execute(() -> {
                    source.sendFailure(Component.literal("Balance mutation failed safely: "
                        + clean(exception.getMessage())));
                    explainRemainingBalances(source, target, id);
                });
                return null;
            });
        return 1;
    }


    /**
     * Lists every stored account for a player, sorted by credit id. Each line shows available and
     * reserved amounts and can be clicked to suggest "/crates admin set <name> <target> 0". The
     * permission is checked again inside the callback, in case it changed while storage was
     * loading.
     */
    private static int adminBalances(CommandSourceStack source, ServerPlayer target) {
        if (!CratePermissions.has(source, CratePermissions.ADMIN_BALANCE)) {
            return 0;
        }
        CrateService.storage()
            .view(ConfigManager.snapshot().engine().networkScope(),
                target.getUUID(), 0, 0)
            .thenAccept(view -> source.getServer().execute(() -> {
                if (!CratePermissions.has(source, CratePermissions.ADMIN_BALANCE)) {
                    return;
                }
                source.sendSuccess(() -> Component.literal(
                    "Stored credit accounts for " + target.getGameProfile().getName()
                        + " (not combined GUI totals):"), false);
                if (view.balances().isEmpty()) {
                    source.sendSuccess(
                        () -> Component.literal("No stored accounts."), false);
                }
                view.balances().values().stream()
                    .sorted(Comparator.comparing(balance -> balance.creditId()))
                    .forEach(balance -> {
                        String clear = "/crates admin set "
                            + target.getGameProfile().getName() + " "
                            + LegacyCreditAccounts.commandTarget(balance.creditId())
                            + " 0";
                        source.sendSuccess(() -> Component.literal(
                            balance.creditId() + ": "
                                + balance.available() + " available, "
                                + balance.reserved()
                                + " reserved. Clear available: " + clear
                        ).withStyle(style -> style.withClickEvent(
                            new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND, clear))), false);
                    });
            })).exceptionally(exception -> {
                source.getServer().execute(
                    () -> source.sendFailure(Component.literal(
                        "Could not inspect credit accounts: "
                            + clean(exception.getMessage()))));
                return null;
            });
        return 1;
    }

    /**
     * Builds the set of credits that share a spend route with the adjusted one. For example, if
     * crate A spends {x,y}, crate B spends {x,z} and crate C spends {w}, adjusting x gives {y,z}.
     * At most 8 of those with available balance above 0 are shown, each with a clear command. A
     * note follows when the adjusted account still has reserved credits. A failed lookup is
     * ignored without a message.
     */
    private static void explainRemainingBalances(
        CommandSourceStack source,
        ServerPlayer target,
        String adjustedId
    ) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        LinkedHashSet<String> related = new LinkedHashSet<>();
        catalog.crates().values().stream()
            .filter(crate -> CreditRouter.spendAccounts(crate).contains(adjustedId))
            .forEach(crate -> related.addAll(CreditRouter.spendAccounts(crate)));
        related.remove(adjustedId);
        CrateService.storage().view(
                catalog.engine().networkScope(), target.getUUID(), 0, 0)
            .thenAccept(view -> source.getServer().execute(() -> {
                if (!CratePermissions.has(source, CratePermissions.ADMIN_BALANCE)) {
                    return;
                }
                related.stream()
                    .map(view.balances()::get)
                    .filter(Objects::nonNull)
                    .filter(balance -> balance.available() > 0L)
                    .limit(8)
                    .forEach(balance -> {
                        String clear = "/crates admin set "
                            + target.getGameProfile().getName() + " "
                            + LegacyCreditAccounts.commandTarget(balance.creditId())
                            + " 0";
                        source.sendSuccess(() -> Component.literal(
                            "Other usable credits still contribute to the crate UI: "
                                + balance.creditId() + " = " + balance.available()
                                + ". To clear only those: " + clear), false);
                    });
                CrateModels.Balance selected = view.balances().get(adjustedId);
                if (selected != null && selected.reserved() > 0L) {
                    source.sendSuccess(() -> Component.literal(
                        selected.reserved() + " credits remain reserved in "
                            + adjustedId
                            + "; active openings/marketplace escrow were not changed."),
                        false);
                }
            })).exceptionally(exception -> null);
    }

    /**
     * Grants one credit amount to every player online at the moment of the call. The list is
     * copied first, so players who join later are not included.
     */
    private static int giveAll(
        CommandSourceStack source,
        String credit,
        long amount,
        String reason
    ) {
        final String id;
        try {
            id = CreditRouter.resolveCommandTarget(ConfigManager.snapshot(), credit);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(clean(exception.getMessage())));
            return 0;
        }
        List<ServerPlayer> players = List.copyOf(
            source.getServer().getPlayerList().getPlayers());
        if (players.isEmpty()) {
            source.sendFailure(Component.literal("No players are currently online."));
            return 0;
        }

        UUID operation = UUID.randomUUID();
        String actor = source.getTextName();
        List<CompletableFuture<Boolean>> jobs = new ArrayList<>();
        for (ServerPlayer target : players) {
            // Each player gets a key built from the shared operation id and their UUID. Each
            // failure is mapped to false, so allOf always completes normally and the total can be
            // counted.
            jobs.add(CrateService.adjustBalance(
                target.getUUID(), id, Math.abs(amount), actor, reason,
                "admin:giveall:" + operation + ":" + target.getUUID()
            ).thenApply(balance -> {
                target.getServer().execute(() ->
                    CrateService.refreshOpenMenu(
                        target, "Balance synchronized: " + balance + " " + id));
                return true;
            }).exceptionally(exception -> false));
        }
        CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new))
            .thenRun(() -> source.getServer().execute(() -> {
                // join does not block here, because allOf has already finished. For example, with
                // 5 players and one failure, the reply reads "to 4 online player(s); 1 failed …".
                long succeeded = jobs.stream().filter(CompletableFuture::join).count();
                long failed = jobs.size() - succeeded;
                source.sendSuccess(() -> Component.literal(
                    "Granted " + amount + " " + id + " to " + succeeded
                        + " online player(s)" + (failed == 0 ? "."
                        : "; " + failed + " failed safely.")), true);
            }));
        return 1;
    }

    /**
     * Sends credit from the caller to another player. The actor is recorded as "<uuid>/<name>",
     * and the amount is at least 1 from its argument. On success, both sender and recipient get a
     * message.
     */
    private static int transfer(CommandSourceStack source, ServerPlayer target, String credit, long amount) { ServerPlayer sender = player(source); if (sender == null) return 0;
        final String id; try { id = CreditRouter.resolveCommandTarget(ConfigManager.snapshot(), credit); } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(clean(exception.getMessage()))); return 0; }
        CrateService.transferBalance(sender.getUUID(),target.getUUID(),id,amount,sender.getUUID()+"/"+sender.getGameProfile().getName(),
            "Player transfer to "+target.getUUID(),"transfer:"+UUID.randomUUID()).thenAccept(balance ->
                sender.getServer().execute(() -> {
                    sender.sendSystemMessage(ColorTranslator.translate("&aTransferred &f"
                        + amount + " " + id + " &ato &f" + target.getGameProfile().getName() + "&a."));
                    target.sendSystemMessage(ColorTranslator.translate("&aReceived &f"
                        + amount + " " + id + " &afrom &f" + sender.getGameProfile().getName() + "&a."));
                })).exceptionally(exception -> {
                    sender.getServer().execute(() -> source.sendFailure(Component.literal("Transfer failed safely: " + clean(exception.getMessage())))); return null;
                }); return 1; }

    /**
     * Reads the player's pity counter for the normalized group, and shows 0 when the player has no
     * counter for it.
     */
    private static int getPity(CommandSourceStack source, ServerPlayer target, String group) { String id = namespaced(group);
        CrateService.storage().view(ConfigManager.snapshot().engine().networkScope(), target.getUUID(), 5, 5)
            .thenAccept(view -> source.getServer().execute(() -> source.sendSuccess(() -> Component.literal("Pity " + id + " for "
                + target.getGameProfile().getName() + " is " + view.pity().getOrDefault(id, 0) + "."), false)));
        return 1; }

    /**
     * Writes the counter through CrateService with the sender's name and the reason. The
     * confirmation is relayed to operators.
     */
    private static int setPity(CommandSourceStack source, ServerPlayer target, String group, int value, String reason) { String id = namespaced(group);
        CrateService.setPity(target.getUUID(), id, value, source.getTextName(), reason).thenRun(() -> source.getServer().execute(() ->
            source.sendSuccess(() -> Component.literal("Pity " + id + " for " + target.getGameProfile().getName() + " is now " + value + "."), true)))
            .exceptionally(exception -> { source.getServer().execute(() -> source.sendFailure(Component.literal("Pity update failed safely: " + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * Sets a reward's global stock and reports the value returned by storage.
     */
    private static int setStock(CommandSourceStack source, String reward, long value, String reason) { String id = namespaced(reward);
        CrateService.setStock(id, value, source.getTextName(), reason).thenAccept(result -> source.getServer().execute(() ->
            source.sendSuccess(() -> Component.literal("Global stock " + id + " is now " + result + "."), true)))
            .exceptionally(exception -> { source.getServer().execute(() -> source.sendFailure(Component.literal("Stock update failed safely: " + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * Runs the storage self-check asynchronously and relays its result to operators.
     */
    private static int storageCheck(CommandSourceStack source) { CrateService.storage().storageCheck()
            .thenAccept(result -> source.getServer().execute(() -> source.sendSuccess(() -> Component.literal("Storage check: " + result), true)))
            .exceptionally(exception -> { source.getServer().execute(() -> source.sendFailure(Component.literal("Storage check failed: " + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * Reports the path returned by the storage backup, or its failure.
     */
    private static int storageBackup(CommandSourceStack source) { CrateService.storage().backup()
            .thenAccept(path -> source.getServer().execute(() -> source.sendSuccess(() -> Component.literal("Consistent StellarCrates backup created at "
                + path), true))).exceptionally(exception -> { source.getServer().execute(() -> source.sendFailure(
                    Component.literal("Backup failed safely: " + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * Passes the repair flag through from the ledger commands. Only the CONFIRM branch sends true.
     */
    private static int reconcileBalances(CommandSourceStack source, boolean repair) { CrateService.storage().reconcileBalances(
                ConfigManager.snapshot().engine().networkScope(), repair, source.getTextName()).thenAccept(report ->
                source.getServer().execute(() -> source.sendSuccess(() -> Component.literal("Ledger reconciliation: " + report), true)))
                .exceptionally(exception -> { source.getServer().execute(() -> source.sendFailure(
                    Component.literal("Ledger reconciliation failed safely: " + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * The claim id must parse as a UUID before any storage call is made.
     */
    private static int reassignClaim(CommandSourceStack source, String rawClaim, ServerPlayer target, String reason) { final UUID claim;
        try { claim = UUID.fromString(rawClaim); } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Claim ID must be a UUID.")); return 0; }
        CrateService.storage().reassignClaim(ConfigManager.snapshot().engine().networkScope(), claim, target.getUUID(), source.getTextName(), reason)
            .thenRun(() -> source.getServer().execute(() -> source.sendSuccess(() -> Component.literal("Claim " + claim + " reassigned to "
                + target.getGameProfile().getName() + "."), true))).exceptionally(exception -> { source.getServer().execute(() ->
                    source.sendFailure(Component.literal("Claim reassignment failed safely: " + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * Marks the voucher id invalid in storage, recording the sender and the reason.
     */
    private static int invalidateVoucher(CommandSourceStack source, String voucherId, String reason) { CrateService.storage()
            .invalidateVoucher(ConfigManager.snapshot().engine().networkScope(), voucherId, source.getTextName(), reason)
            .thenRun(() -> source.getServer().execute(() -> source.sendSuccess(() -> Component.literal("Voucher " + voucherId + " is now invalid."), true)))
            .exceptionally(exception -> { source.getServer().execute(() -> source.sendFailure(Component.literal("Voucher invalidation failed safely: "
                + clean(exception.getMessage())))); return null; });
        return 1; }

    /**
     * Runs the simulation on the server thread and prints at most 20 reward lines. Locale.ROOT
     * keeps a dot as the decimal separator, so a probability of 0.0123 prints as "1.23000%".
     */
    private static int simulate(CommandSourceStack source, String crate, int iterations, long seed) { try {
            ProbabilityEngine.SimulationReport report = CrateService.simulate(crate, iterations, seed);
            source.sendSuccess(() -> Component.literal("Simulation seed=" + report.seed() + ", iterations=" + report.iterations()
                + ", rewards=" + report.totalRewards()), false);
            report.entries().stream().limit(20).forEach(entry -> source.sendSuccess(() -> Component.literal(
                    String.format(Locale.ROOT, " - %s: %d (%.5f%%)", entry.rewardId(), entry.observedCount(), entry.observedProbability() * 100.0D)), false));
            return 1;
        } catch (RuntimeException exception) { source.sendFailure(Component.literal(clean(exception.getMessage()))); return 0; } }

    /**
     * Prints the stored opening's toString, or "Opening not found." when storage returns an empty
     * Optional.
     */
    private static int inspect(CommandSourceStack source, String raw) { final UUID id;
        try { id = UUID.fromString(raw); } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Opening ID must be a UUID.")); return 0; }
        CrateService.storage().opening(ConfigManager.snapshot().engine().networkScope(), id).thenAccept(opening ->
            source.getServer().execute(() -> {
                if (opening.isEmpty()) source.sendFailure(Component.literal("Opening not found.")); else
                    source.sendSuccess(() -> Component.literal(opening.get().toString()), false);
            })); return 1; }

    /**
     * A null audience issues a voucher bound to no player. The token is sent only to the caller,
     * because the false flag keeps it out of operator relays.
     */
    private static int issueVoucher(CommandSourceStack source, String credit, long amount, long seconds, ServerPlayer audience) {
        try { String id = CreditRouter.resolveCommandTarget(ConfigManager.snapshot(), credit);
            String token = VoucherService.issue(ConfigManager.snapshot().security(), id, amount, audience == null ? null : audience.getUUID(), seconds);
            source.sendSuccess(() -> Component.literal("Voucher (store securely; shown once): " + token), false); return 1;
        } catch (RuntimeException exception) { source.sendFailure(Component.literal(clean(exception.getMessage()))); return 0; } }

    /**
     * Returns null and sends a failure for non-player sources. Every caller checks for null and
     * returns 0.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        try { return source.getPlayerOrException(); } catch (Exception exception) {
            source.sendFailure(Component.literal("This command requires a player.")); return null;
        }
    }

    /**
     * Normalizes an id that has already passed through definitionId.
     */
    private static String namespaced(String value) {
        return DefinitionIds.normalize(value);
    }

    /**
     * Makes an exception message fit on one chat line. For example, "Disk\nfull" becomes "Disk
     * full". Text is cut at 400 characters, and null or blank input becomes "Unknown failure".
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) return "Unknown failure";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(400, clean.length()));
    }

    /**
     * Catalyst items are handed out under ADMIN_BALANCE. The command accepts several target
     * players, and the amount is 1–64, which defaults to 1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> catalystAdmin() {
        return Commands.literal("catalyst")
            .requires(source -> CratePermissions.has(source, CratePermissions.ADMIN_BALANCE))
            .then(Commands.literal("give")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(definitionArgument("catalyst", () -> ConfigManager.snapshot().catalysts().keySet())
                        .executes(context -> giveCatalyst(context.getSource(), EntityArgument.getPlayers(context, "targets"), definitionId(context, "catalyst"), 1))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                            .executes(context -> giveCatalyst(context.getSource(), EntityArgument.getPlayers(context, "targets"), definitionId(context, "catalyst"), IntegerArgumentType.getInteger(context, "amount")))))));
    }

    /**
     * Builds one tagged item stack from the catalyst definition and gives a copy to each target.
     * The definition's item string must parse as a resource location, and the registry must not
     * return air for it; otherwise the command fails before anything is given. Returns the number
     * of targets.
     */
    private static int giveCatalyst(
            CommandSourceStack source,
            Collection<ServerPlayer> targets,
            String catalystId,
            int amount
    ) {
        CrateModels.CatalystDefinition catalyst = ConfigManager.snapshot().catalysts().get(catalystId);
        if (catalyst == null)  {
            source.sendFailure(Component.literal("Unknown catalyst ID: " + catalystId));
            return 0;
        }

        ResourceLocation loc = ResourceLocation.tryParse(catalyst.item());
        if (loc == null) {
            source.sendFailure(Component.literal("Invalid item in catalyst definition: " + catalyst.item()));
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.get(loc);
        if (item == Items.AIR) {
            source.sendFailure(Component.literal("Unknown item in catalyst definition: " + catalyst.item()));
            return 0;
        }

        ItemStack stack = new ItemStack(item, amount);

        // Writes the catalyst id into custom data under "stellar_crates_catalyst", so the stack
        // can later be recognized as this catalyst.
        CustomData customData = CustomData.of(Util.make(new CompoundTag(), tag -> tag.putString("stellar_crates_catalyst", catalyst.id())));
        stack.set(DataComponents.CUSTOM_DATA, customData);

        // The display name is built from the id's path. For example, "stellar:fire_core" gives
        // "Fire Core Catalyst". With more than one colon, only the segment after the first colon
        // is used.
        String baseName = catalyst.id().contains(":") ? catalyst.id().split(":")[1] : catalyst.id();
        String displayName = Arrays.stream(baseName.split("_"))
                .map(w -> w.substring(0, 1).toUpperCase() + w.substring(1))
                .collect(Collectors.joining(" ")) + " Catalyst";
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(displayName)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));

        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        for (ServerPlayer player : targets) {
            // Each player gets a separate copy of the template stack. Whatever the inventory does
            // not take is dropped at the player.
            ItemStack given = stack.copy();
            if (!player.getInventory().add(given) && !given.isEmpty()) {
                player.drop(given, false);
            }
        }

        source.sendSuccess(() -> Component.literal("Gave " + amount + " " + displayName + " to " + targets.size() + " players"), true);
        return targets.size();
    }

    /**
     * Battle commands need only OPEN. The challenge amount is 1–100 and rounds are 1–50. When the
     * opponent crate is omitted, the challenger's own crate is passed for it. Accept and deny act
     * on the calling player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> battle() {
        return Commands.literal("battle")
            .requires(source -> CratePermissions.has(source, CratePermissions.OPEN))
            .then(Commands.literal("challenge")
                .then(Commands.argument("target", EntityArgument.player())
                    .then(definitionArgument("crate", () -> ConfigManager.snapshot().crates().keySet())
                        .executes(context -> battleChallenge(context, 1, 1, definitionId(context, "crate")))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                            .executes(context -> battleChallenge(context, IntegerArgumentType.getInteger(context, "amount"), 1, definitionId(context, "crate")))
                            .then(Commands.argument("rounds", IntegerArgumentType.integer(1, 50))
                                .executes(context -> battleChallenge(context, IntegerArgumentType.getInteger(context, "amount"), IntegerArgumentType.getInteger(context, "rounds"), definitionId(context, "crate")))
                                .then(definitionArgument("opponent-crate", () -> ConfigManager.snapshot().crates().keySet())
                                   .executes(context -> battleChallenge(context, IntegerArgumentType.getInteger(context, "amount"), IntegerArgumentType.getInteger(context, "rounds"), definitionId(context, "opponent-crate")))))))))
            .then(Commands.literal("accept")
                .executes(context -> {
                    ServerPlayer player = player(context.getSource());
                    if (player == null) return 0;
                    CrateBattleManager.accept(player);
                    return 1;
                }))
            .then(Commands.literal("deny")
                .executes(context -> {
                    ServerPlayer player = player(context.getSource());
                    if (player == null) return 0;
                    CrateBattleManager.deny(player);
                    return 1;
                }));
    }

    /**
     * Reads the challenger's crate again from the "crate" argument. The opponentCrate parameter
     * carries either that same id or the explicit opponent-crate argument.
     */
    private static int battleChallenge(CommandContext<CommandSourceStack> context, int quantity, int rounds, String opponentCrate) throws CommandSyntaxException {
        ServerPlayer player = player(context.getSource());
        if (player == null) return 0;
        CrateBattleManager.challenge(player, EntityArgument.getPlayer(context, "target"), definitionId(context, "crate"), quantity, rounds, opponentCrate);
        return 1;
    }
}
