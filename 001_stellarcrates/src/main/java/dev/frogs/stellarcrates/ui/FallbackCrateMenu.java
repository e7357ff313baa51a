/*
 * Shows a player's crate state as a 54-slot chest menu of named, locked items, and turns clicks on
 * chosen slots into crate actions. The constructor lays out the slots, then rebuild fills the grid
 * in a fixed order: filler panes, the top navigation row, one body view, and the bottom controls.
 * Each body view writes items and records a slot-to-Action entry for every clickable slot. clicked
 * looks up that map on the server and hands the entry to run. run either reopens the menu through
 * the service's opener or closes it and calls a crate operation. The payload never changes within
 * one menu instance.
 */
package dev.frogs.stellarcrates.ui;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.util.helpers.SpriteItemHelper;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.PixelmonBallDefinition;
import dev.frogs.stellarcrates.integration.ItemStackSupport;
import dev.frogs.stellarcrates.integration.PixelmonBallSupport;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.ClaimSummary;
import dev.frogs.stellarcrates.network.CrateStatePayload;
import dev.frogs.stellarcrates.network.CrateSummary;
import dev.frogs.stellarcrates.network.DraftChoiceSummary;
import dev.frogs.stellarcrates.network.HistorySummary;
import dev.frogs.stellarcrates.network.RewardSummary;
import dev.frogs.stellarcrates.network.RiskOptionSummary;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.util.ColorTranslator;
import dev.frogs.stellarcrates.util.ItemPreviewToken;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * A read-only menu. Vanilla item movement is turned off by the overrides below and by DisplaySlot,
 * so the only effect of a click is the Action mapped to that slot.
 */
public final class FallbackCrateMenu extends AbstractContainerMenu {
    /**
     * 6 rows of 9 columns, the same as the GENERIC_9x6 menu type passed to super.
     */
    private static final int SIZE = 54;
    /**
     * 21 body slots, columns 1 to 7 of rows 1 to 3 (10–16, 19–25, 28–34). Each list view shows at
     * most 21 entries and drops the rest.
     */
    private static final int[] CONTENT = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Formats claim and history times in the server's default time zone, not the viewer's.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault());

    private final ServerPlayer viewer;
    private final CrateStatePayload payload;
    private final SimpleContainer container = new SimpleContainer(SIZE);
    /**
     * Keys are container slot indices. A slot with no entry does nothing when clicked.
     */
    private final Map<Integer, Action> actions = new HashMap<>();

    private enum ActionType {VIEW, SELECT, OPEN, SERVER_ALL, DRAFT, CLAIM, CLIENT, REFRESH, CLOSE}

    /**
     * target holds a view name, crate id, draft opening id or claim id, depending on type. amount
     * holds the number of openings for OPEN and the choice index for DRAFT.
     */
    private record Action(ActionType type, String target, int amount) {}

    /**
     * Stops drag-splitting across slots.
     */
    @Override
    public boolean canDragTo(Slot slot) {
        return false;
    }

    /**
     * Stops double-click collection from pulling display items onto the cursor.
     */
    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return false;
    }

    /**
     * The cast throws ClassCastException if the inventory's player is not a ServerPlayer, so this
     * menu can only be built on the server.
     */
    public FallbackCrateMenu(int containerId, Inventory inventory, CrateStatePayload payload) {
        super(MenuType.GENERIC_9x6, containerId);
        this.viewer = (ServerPlayer) inventory.player;
        this.payload = payload;
        // Slot index is row * 9 + column, on an 18-pixel grid. For example, row 2, column 3 gives
        // index 21 at x 62, y 54.
        for (int row = 0; row < 6; row++) for (int column = 0; column < 9; column++) {
            int index = row * 9 + column;
            addSlot(new DisplaySlot(container, index, 8 + column * 18, 18 + row * 18));
        }
        rebuild();
    }

    /**
     * Matching ignores case. A null or unrecognised view gets the catalog label.
     */
    public static Component title(String view) {
        String label = switch (view == null ? "" : view.toLowerCase(Locale.ROOT)) {
            case "detail" -> "Crate Observatory";
            case "claims" -> "Secure Claims";
            case "history" -> "Opening Archive";
            default -> "Virtual Crate Catalog";
        };
        return ColorTranslator.translate("<gradient:#7DF9FF:#B388FF>StellarCrates</gradient> &8• &f" + label);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        return false;
    }

    /**
     * super.clicked is never called, so vanilla click handling is skipped entirely. Only a normal
     * click (PICKUP) or shift-click (QUICK_MOVE) on a mapped slot runs an action.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The client copy of the menu does nothing; actions run only on the server.
        if (player.level().isClientSide()) return;
        try {
            if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)
                    && actions.containsKey(slotId)
                    && player instanceof ServerPlayer serverPlayer) {
                // run may close or replace this menu, but the finally block still runs afterwards
                // and resets the cursor and slots.
                run(actions.get(slotId), serverPlayer);
            }
        } finally {
            setCarried(ItemStack.EMPTY);
            // Clear the item held on the client's cursor
            viewer.connection.send(new ClientboundContainerSetSlotPacket(-1, 1, 0, ItemStack.EMPTY));
            // Resends slot contents so any item the client predicted as moved snaps back to its
            // display stack.
            broadcastChanges();
        }
    }

    /**
     * Clears the old actions and items first, so no action from an earlier layout stays attached
     * to a slot.
     */
    private void rebuild() {
        actions.clear();
        container.clearContent();
        ItemStack filler = item(Items.BLACK_STAINED_GLASS_PANE, "&0", List.of(), false);
        // A separate copy goes in each slot, so no two slots share one mutable ItemStack.
        for (int slot = 0; slot < SIZE; slot++) container.setItem(slot, filler.copy());

        set(0, item(Items.CHEST, "&bCatalog", List.of("&7Browse all configured virtual crates."), "catalog".equals(payload.view())),
                new Action(ActionType.VIEW, "catalog", 0));
        set(2, item(Items.SPYGLASS, "&dSelected Crate", List.of("&7Preview rewards, odds, pity, and limits."), "detail".equals(payload.view())),
                new Action(ActionType.VIEW, "detail", 0));
        set(6, item(Items.ENDER_CHEST, "&eClaims", List.of("&7Safely retry pending item and Pokémon delivery."), !payload.claims().isEmpty()),
                new Action(ActionType.VIEW, "claims", 0));
        set(8, item(Items.WRITABLE_BOOK, "&fHistory", List.of("&7Review committed openings and support references."), false),
                new Action(ActionType.VIEW, "history", 0));

        // A pending draft takes priority over every view; the player must resolve it before other
        // bodies are shown.
        if (payload.draft() != null && payload.draft().pending()) {
            draft();
        } else switch (payload.view()) {
            // "opening" renders the same body as "detail".
            case "detail", "opening" -> detail();
            case "claims" -> claims();
            case "history" -> history();
            default -> catalog();
        }

        // The client button is active only when a compatible companion is registered for this
        // player and they hold the CLIENT permission. Otherwise its action is null and clicking it
        // does nothing.
        boolean client = CrateService.clients().hasCompatible(viewer.getUUID())
                && CratePermissions.has(viewer, CratePermissions.CLIENT);
        set(45, item(client ? Items.NETHER_STAR : Items.REDSTONE, "&dCinematic Client",
                        List.of(client ? "&aDetected. Click to open the full interface." : "&7Optional companion not detected.",
                                "&7The fallback remains fully authoritative."), client),
                client ? new Action(ActionType.CLIENT, payload.view(), 0) : null);
        set(49, item(Items.CLOCK, "&bRefresh", List.of("&7Reload balances, stock, pity, claims, and history."), false),
                new Action(ActionType.REFRESH, "", 0));
        set(53, item(Items.BARRIER, "&cClose", List.of(), false), new Action(ActionType.CLOSE, "", 0));
        broadcastChanges();
    }

    /**
     * Each crate gets a SELECT action carrying its id. Pity shows as "pity/target", for example
     * 3/10, and shows "Disabled" when the target is zero or less.
     */
    private void catalog() {
        for (int index = 0; index < Math.min(CONTENT.length, payload.crates().size()); index++) {
            CrateSummary crate = payload.crates().get(index);
            List<String> lore = new ArrayList<>();
            lore.add("&7" + crate.description());
            lore.add("");
            lore.add("&7Owned credits: &b" + crate.balance());
            lore.add("&7Cost: &f" + crate.cost() + " " + crate.creditId());
            lore.add("&7Pity: &d" + (crate.pityTarget() > 0 ? crate.pity() + "/" + crate.pityTarget() : "Disabled"));
            lore.add("&7Featured: &e" + crate.featured());
            lore.add(crate.available() ? "&aAvailable now" : "&cUnavailable");
            lore.add("");
            lore.add("&eClick to inspect.");
            set(CONTENT[index], item(icon(crate.icon()), (crate.available() ? "&b" : "&7") + crate.title(),
                            lore, crate.available()),
                    new Action(ActionType.SELECT, crate.id(), 0));
        }
    }

    /**
     * selected() falls back to the first crate. With no crates at all it returns null, and only
     * the navigation and bottom controls are shown.
     */
    private void detail() {
        CrateSummary crate = selected();
        if (crate == null) return;
        set(4, item(icon(crate.icon()), "&b" + crate.title(), List.of(
                "&7" + crate.description(),
                "&7Credits: &b" + crate.balance(),
                "&7Cost: &f" + crate.cost(),
                "&7Pity: &d" + (crate.pityTarget() > 0 ? crate.pity() + "/" + crate.pityTarget() : "Disabled"),
                "&7Stock floor: &f" + (crate.stock() < 0 ? "Unlimited" : crate.stock())), crate.available()), null);
        for (int index = 0; index < Math.min(CONTENT.length, payload.rewards().size()); index++) {
            RewardSummary reward = payload.rewards().get(index);
            // Icon order: an explicit preview string first, then a Pokémon sprite when previewDex
            // is positive, then a generic icon for the reward type.
            ItemStack stack = !reward.icon().isBlank() ? previewStack(reward.icon())
                    : reward.previewDex() > 0
                    ? sprite(reward.previewDex(), reward.previewShiny(), reward.previewForm(), reward.previewPalette())
                    : rewardIcon(reward.type());
            decorate(stack, tierColor(reward.tier()) + reward.name(), List.of(
                    "&7" + reward.description(),
                    "&7Tier: " + tierColor(reward.tier()) + reward.tier().toUpperCase(Locale.ROOT),
                    "&7Type: &f" + reward.type(),
                    "&7Effective odds: &b" + reward.odds(),
                    "&7Stock: &f" + (reward.stock() < 0 ? "Unlimited" : reward.stock()),
                    reward.tags().isBlank() ? "&8No public tags" : "&7Tags: &f" + reward.tags()
            ), reward.previewShiny() || rarityRank(reward.tier()) >= 5);
            set(CONTENT[index], stack, null);
        }
        boolean canOpen = crate.available() && CratePermissions.has(viewer, CratePermissions.OPEN);
        CrateModels.CrateDefinition configured = ConfigManager.snapshot().crates().get(crate.id());
        // Fallback opening passes when the crate is missing from the config snapshot or is not a
        // draft crate. A draft crate passes only if its config allows fallback.
        boolean fallbackDraft = configured == null || !crate.features().draftEnabled()
                || configured.features().draft().allowFallback();
        canOpen &= fallbackDraft;
        // Uses the option whose id matches defaultRisk, otherwise the first option. With no
        // options it is null, and the crate's base cost is used.
        RiskOptionSummary defaultRisk = crate.features().riskOptions().stream()
                .filter(option -> option.id().equals(crate.features().defaultRisk())).findFirst()
                .orElse(crate.features().riskOptions().isEmpty() ? null : crate.features().riskOptions().getFirst());
        long singleCost = defaultRisk == null ? crate.cost() : defaultRisk.cost();
        List<String> singleLore = new ArrayList<>();
        singleLore.add("&7Cost: &f" + singleCost);
        if (defaultRisk != null) {
            singleLore.add("&7Risk lane: &e" + defaultRisk.label());
            if (!defaultRisk.description().isBlank()) singleLore.add("&8" + defaultRisk.description());
        }
        // Explains why opening is blocked. A draft crate without fallback support gets its own
        // message.
        singleLore.add(canOpen ? "&eClick to commit an opening." : crate.features().draftEnabled() && !fallbackDraft
                ? "&cThis draft requires StellarEngine." : "&cUnavailable.");
        set(37, item(canOpen ? Items.EMERALD : Items.GRAY_DYE, "&aOpen One", singleLore, canOpen),
                canOpen ? new Action(ActionType.OPEN, crate.id(), 1) : null);
        // Bulk opening is never offered for draft crates and also needs the BULK permission.
        boolean bulk = canOpen && !crate.features().draftEnabled() && CratePermissions.has(viewer, CratePermissions.BULK);
        set(43, item(bulk ? Items.DIAMOND : Items.GRAY_DYE, "&dOpen Five", List.of(
                "&7Cost: &f" + (singleCost > Long.MAX_VALUE / 5L ? Long.MAX_VALUE : singleCost * 5L),
                defaultRisk == null ? "&7Uses the normal reward pool." : "&7Risk lane: &e" + defaultRisk.label(),
                bulk ? "&eClick to commit five openings." : "&cBulk permission required."), bulk),
                bulk ? new Action(ActionType.OPEN, crate.id(), 5) : null);
        // The server-wide button appears only while the player holds at least one server-wide
        // credit.
        if (crate.serverAllBalance() > 0) {
            set(40, item(Items.BEACON, "<gradient:#7DF9FF:#FFD166>Open For Everyone</gradient>", List.of(
                    "&7Owned server-wide credits: &f" + crate.serverAllBalance(),
                    "&7Credit: &f" + crate.serverAllCreditId(),
                    "&eGives one independently rolled reward to every online player.",
                    "&cThis activation is immediate and consumes one credit."), true),
                    new Action(ActionType.SERVER_ALL, crate.id(), 1));
        }
    }

    /**
     * There are five fixed choice slots, so any choices past the fifth are not shown.
     */
    private void draft() {
        int[] slots = {19, 21, 23, 25, 29};
        set(4, item(Items.AMETHYST_SHARD, "<gradient:#7DF9FF:#FFD166>Choose Your Reward</gradient>", List.of(
                "&7These candidates were generated and stored by the server.",
                "&7Only the choice you click can be committed.",
                "&eTime remaining: &f" + Math.max(0, (payload.draft().expiresAt() - System.currentTimeMillis() + 999) / 1000) + "s"), true), null);
        for (int index = 0; index < Math.min(slots.length, payload.draft().choices().size()); index++) {
            DraftChoiceSummary choice = payload.draft().choices().get(index);
            // The icon order differs from the detail view: sprite first, then the type icon if no
            // preview string is set, and only then the preview string.
            ItemStack stack = choice.previewDex() > 0
                    ? sprite(choice.previewDex(), choice.shiny(), choice.form(), choice.palette())
                    : choice.previewIcon().isBlank() ? rewardIcon(choice.type())
                    : previewStack(choice.previewIcon());
            decorate(stack, tierColor(choice.rarity()) + choice.name(), List.of(
                    "&7" + choice.description(),
                    "&7Rarity: " + tierColor(choice.rarity()) + choice.rarity().toUpperCase(Locale.ROOT),
                    "&7Type: &f" + choice.type(),
                    "",
                    "&eClick to lock this reward."), rarityRank(choice.rarity()) >= 5);
            set(slots[index], stack, new Action(ActionType.DRAFT, payload.draft().openingId(), choice.index()));
        }
    }

    /**
     * With no claims, a single inert pane fills the centre slot 22.
     */
    private void claims() {
        if (payload.claims().isEmpty()) {
            set(22, item(Items.LIME_STAINED_GLASS_PANE, "&aClaims Mailbox Clear",
                    List.of("&7No rewards are waiting for delivery."), true), null);
            return;
        }
        for (int index = 0; index < Math.min(CONTENT.length, payload.claims().size()); index++) {
            ClaimSummary claim = payload.claims().get(index);
            set(CONTENT[index], item(claimIcon(claim.type()), "&e" + claim.title(), List.of(
                    "&7Type: &f" + claim.type(),
                    "&7Status: &e" + claim.status(),
                    "&7Attempts: &f" + claim.attempts(),
                    "&7Created: &f" + TIME.format(Instant.ofEpochMilli(claim.createdAt())),
                    "&7Support: &b" + claim.supportCode(),
                    claim.error().isBlank() ? "&aReady to retry." : "&c" + claim.error(),
                    "",
                    "&eClick to retry safely."), true), new Action(ActionType.CLAIM, claim.id(), 0));
        }
    }

    /**
     * History entries are display only. Only entries with status exactly "completed" glow.
     */
    private void history() {
        for (int index = 0; index < Math.min(CONTENT.length, payload.history().size()); index++) {
            HistorySummary history = payload.history().get(index);
            set(CONTENT[index], item(Items.PAPER, tierColor(history.rarity()) + history.crateTitle(), List.of(
                    "&7Rewards: &f" + history.rewards(),
                    "&7Rarity: " + tierColor(history.rarity()) + history.rarity(),
                    "&7Status: &f" + history.status(),
                    "&7Time: &f" + TIME.format(Instant.ofEpochMilli(history.createdAt())),
                    "&7Reference: &b" + history.reference()), "completed".equals(history.status())), null);
        }
    }

    /**
     * VIEW, SELECT, CLIENT and REFRESH reopen a screen through the opener. OPEN, SERVER_ALL, DRAFT
     * and CLAIM close this menu before calling the service.
     */
    private void run(Action action, ServerPlayer player) {
        switch (action.type()) {
            // Changes the view but keeps the currently selected crate.
            case VIEW -> CrateService.opener().openFallback(player, action.target(), payload.selectedCrate());
            case SELECT -> CrateService.opener().openFallback(player, "detail", action.target());
            case OPEN -> {
                player.closeContainer();
                // Each click builds a new "fallback:" string from System.nanoTime, so separate
                // clicks pass different values.
                CrateService.open(player, action.target(), action.amount(), "fallback:" + System.nanoTime());
            }
            case SERVER_ALL -> {
                player.closeContainer();
                CrateService.openForServer(player, action.target(), "fallback:" + System.nanoTime());
            }
            case DRAFT -> {
                player.closeContainer();
                CrateService.selectDraftFallback(player, action.target(), action.amount());
            }
            case CLAIM -> {
                player.closeContainer();
                CrateService.claim(player, action.target());
            }
            case CLIENT -> CrateService.opener().openClient(player, payload.view(), payload.selectedCrate());
            // Reopens the same view and crate without changing the selection.
            case REFRESH -> CrateService.opener().openFallback(player, payload.view(), payload.selectedCrate());
            case CLOSE -> player.closeContainer();
        }
    }

    /**
     * Returns the crate whose id equals selectedCrate, else the first crate, else null when the
     * list is empty.
     */
    private CrateSummary selected() {
        return payload.crates().stream().filter(crate -> crate.id().equals(payload.selectedCrate())).findFirst()
                .orElse(payload.crates().isEmpty() ? null : payload.crates().getFirst());
    }

    /**
     * A null action leaves the slot inert, because rebuild has already cleared the map.
     */
    private void set(int slot, ItemStack stack, Action action) {
        container.setItem(slot, stack);
        if (action != null) actions.put(slot, action);
    }

    private static ItemStack item(net.minecraft.world.item.Item material, String name, List<String> lore, boolean glow) {
        ItemStack stack = new ItemStack(material);
        decorate(stack, name, lore, glow);
        return stack;
    }

    /**
     * Changes the given stack in place. Empty lore leaves the LORE component unset, and glow
     * forces the enchantment shimmer.
     */
    private static void decorate(ItemStack stack, String name, List<String> lore, boolean glow) {
        stack.set(DataComponents.CUSTOM_NAME, ColorTranslator.translate(name));
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore.stream().map(ColorTranslator::translate)
                    .map(component -> (Component) component).toList()));
        }
        if (glow) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
    }

    /**
     * An unparseable id or one not in the item registry falls back to a chest.
     */
    private static net.minecraft.world.item.Item icon(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        return id == null ? Items.CHEST : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.CHEST);
    }

    /**
     * Tries in order: a serialized stack token decoded at count 1, a Pixelmon ball named by the
     * string, and finally a registry item. If decoding throws, the token's fallback string is used
     * for the remaining steps.
     */
    private ItemStack previewStack(String raw) {
        if (ItemPreviewToken.isStack(raw)) {
            try {
                return ItemStackSupport.decode(viewer.registryAccess(), ItemPreviewToken.json(raw)).copyWithCount(1);
            } catch (RuntimeException ignored) {
                raw = ItemPreviewToken.fallback(raw);
            }
        }
        String ball = PixelmonBallDefinition.previewBall(raw);
        if (!ball.isBlank()) try {
            return PixelmonBallSupport.stack(ball, 1);
        } catch (RuntimeException ignored) {}
        return new ItemStack(icon(raw));
    }

    /**
     * An unknown dex number or any runtime error while building the Pokémon gives a plain paper
     * item. Form and shiny are set before the palette is applied.
     */
    private static ItemStack sprite(int dex, boolean shiny, String form, String palette) {
        try {
            Species species = PixelmonSpecies.fromDex(dex).orElse(null);
            if (species != null) {
                Pokemon pokemon = PokemonFactory.create(species);
                if (form != null && !form.isBlank()) pokemon.setForm(form);
                pokemon.setShiny(shiny);
                if (palette != null && !palette.isBlank()) pokemon.setPalette(palette, true);
                return SpriteItemHelper.getPhoto(pokemon);
            }
        } catch (RuntimeException ignored) {}
        return new ItemStack(Items.PAPER);
    }

    /**
     * Reward types without a specific icon show a nether star.
     */
    private static ItemStack rewardIcon(String type) {
        return new ItemStack(switch (type.toLowerCase(Locale.ROOT)) {
            case "pokemon" -> Items.DRAGON_EGG;
            case "command" -> Items.COMMAND_BLOCK;
            case "permission" -> Items.NAME_TAG;
            case "currency" -> Items.GOLD_NUGGET;
            default -> Items.NETHER_STAR;
        });
    }

    /**
     * Claim types without a specific icon show an ender eye.
     */
    private static net.minecraft.world.item.Item claimIcon(String type) {
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "pokemon" -> Items.DRAGON_EGG;
            case "item" -> Items.CHEST;
            case "currency" -> Items.GOLD_INGOT;
            default -> Items.ENDER_EYE;
        };
    }

    /**
     * The cosmic, jackpot and apex tiers share the top colour. Unknown tiers render white.
     */
    private static String tierColor(String tier) {
        return switch (tier.toLowerCase(Locale.ROOT)) {
            case "cosmic", "jackpot", "apex" -> "<#FF78D1>";
            case "mythic" -> "<#E879F9>";
            case "legendary" -> "<#FBBF24>";
            case "epic" -> "<#A78BFA>";
            case "rare" -> "<#38BDF8>";
            case "uncommon" -> "<#4ADE80>";
            default -> "&f";
        };
    }

    /**
     * Ranges from 1 to 7 and follows the same tier order as tierColor. Views compare the result
     * against 5 to decide glow.
     */
    private static int rarityRank(String tier) {
        return switch (tier.toLowerCase(Locale.ROOT)) {
            case "cosmic", "jackpot", "apex" -> 7;
            case "mythic" -> 6;
            case "legendary" -> 5;
            case "epic" -> 4;
            case "rare" -> 3;
            case "uncommon" -> 2;
            default -> 1;
        };
    }

    /**
     * Refuses all placing and taking, so display items cannot leave the menu through slot logic.
     */
    private static final class DisplaySlot extends Slot {
        private DisplaySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
