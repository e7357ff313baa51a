/*
 * Sends a player to a StellarCrates interface, either the client companion UI through a state
 * message or a server-side chest menu. Both open and openCrate check permissions, read the engine
 * config snapshot, and try options in a fixed order: the client UI if it is preferred and usable,
 * then a refusal if the client UI is required, then the chest fallback if it is allowed and
 * permitted, and otherwise an error message. openFallback builds the menu state asynchronously
 * through CrateService.state and opens the menu back on the server thread.
 */
package dev.frogs.stellarcrates.ui;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.OpeningSummary;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class CrateOpener {
    /**
     * Opens the catalog view, which takes no crate id, so an empty id is passed along.
     */
    public void open(ServerPlayer player) {
        if (!CratePermissions.has(player, CratePermissions.MENU)) {
            player.sendSystemMessage(ColorTranslator.translate("&cYou do not have permission to open StellarCrates."));
            return;
        }
        CrateModels.EngineConfig engine = ConfigManager.snapshot().engine();
        // The client UI counts as usable only when the registry reports a compatible companion and
        // the player also holds the CLIENT permission.
        boolean client = CrateService.clients().hasCompatible(player.getUUID())
            && CratePermissions.has(player, CratePermissions.CLIENT);
        if (engine.preferClientUi() && client) {
            player.closeContainer();
            CrateService.sendState(player, "catalog", "", OpeningSummary.EMPTY, "");
            return;
        }
        // Reached only when the client UI is not preferred or not usable. For example, with
        // preferClientUi false and requireClientUi true, even a player with a compatible client
        // gets this refusal and never reaches the fallback.
        if (engine.requireClientUi()) {
            player.sendSystemMessage(ColorTranslator.translate("&cThe StellarCrates client companion is required on this server."));
            return;
        }
        if (engine.allowChestFallback() && CratePermissions.has(player, CratePermissions.CHEST)) {
            openFallback(player, "catalog", "");
            return;
        }
        player.sendSystemMessage(ColorTranslator.translate("&cNo permitted StellarCrates interface is available."));
    }

    public void openCrate(ServerPlayer player, String rawCrateId) {
        if (!CratePermissions.has(player, CratePermissions.MENU) || !CratePermissions.has(player, CratePermissions.VIEW)) {
            player.sendSystemMessage(ColorTranslator.translate("&cYou do not have permission to view this crate."));
            return;
        }
        // Trace: " Gold " becomes "gold", then "stellar_crates:gold". A null id becomes
        // "stellar_crates:", which then has to be a configured key.
        String crateId = rawCrateId == null ? "" : rawCrateId.trim().toLowerCase(Locale.ROOT);
        // Ids without a namespace belong to this mod
        if (!crateId.contains(":")) crateId = "stellar_crates:" + crateId;
        if (!ConfigManager.snapshot().crates().containsKey(crateId)) {
            player.sendSystemMessage(ColorTranslator.translate("&cThat crate is no longer configured."));
            return;
        }
        CrateModels.EngineConfig engine = ConfigManager.snapshot().engine();
        boolean client = CrateService.clients().hasCompatible(player.getUUID())
            && CratePermissions.has(player, CratePermissions.CLIENT);
        if (engine.preferClientUi() && client) {
            player.closeContainer();
            CrateService.sendState(player, "crate", crateId, OpeningSummary.EMPTY, "");
            return;
        }
        if (engine.requireClientUi()) {
            player.sendSystemMessage(ColorTranslator.translate("&cThe StellarCrates client companion is required on this server."));
            return;
        }
        if (engine.allowChestFallback() && CratePermissions.has(player, CratePermissions.CHEST)) {
            // The chest menu names this view "detail", while the client state above uses "crate".
            openFallback(player, "detail", crateId);
            return;
        }
        player.sendSystemMessage(ColorTranslator.translate("&cNo permitted StellarCrates interface is available."));
    }

    /**
     * Only companion detection gates this path; the permission checks and engine flags used by the
     * methods above are not applied here.
     */
    public void openClient(ServerPlayer player, String view, String crateId) {
        if (!CrateService.clients().hasCompatible(player.getUUID())) {
            player.sendSystemMessage(ColorTranslator.translate("&cThe matching StellarCrates client companion was not detected."));
            return;
        }
        player.closeContainer();
        CrateService.sendState(player, view, crateId, OpeningSummary.EMPTY, "");
    }

    public void openFallback(ServerPlayer player, String view, String crateId) {
        // Returns silently without a message, because both callers above check CHEST before
        // calling.
        if (!CratePermissions.has(player, CratePermissions.CHEST)) return;
        // State is built asynchronously; the menu is opened back on the server thread
        CrateService.state(player, view, crateId, OpeningSummary.EMPTY, "").thenAccept(payload -> player.getServer().execute(() -> {
            // The player may have left while the state was being built.
            if (player.hasDisconnected()) return;
            player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new FallbackCrateMenu(id, inventory, payload), FallbackCrateMenu.title(view)));
        })).exceptionally(exception -> {
            player.getServer().execute(() -> player.sendSystemMessage(ColorTranslator.translate("&cThe StellarCrates ledger is temporarily unavailable.")));
            return null;
        });
    }
}
