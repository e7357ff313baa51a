/*
 * Sends a credit-received notice to one player when deliver is called with a grant receipt. The
 * receipt's credit id selects an override map, and its enabled, chat and animation entries win
 * over the global settings when present. CreditPresentation.resolve supplies the label, crate
 * title, theme and icon used by both outputs. The chat line is a rendered, colour-translated
 * template. The animation packet is sent only to a player with a compatible client registered in
 * CrateService, the client permission and the payload channel open.
 */
package dev.frogs.stellarcrates.service;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.CreditNotificationSettings;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CreditReceivedPayload;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.storage.CreditGrantReceipt;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tells a player about credit they received: a chat line and, for the matching client, the
 * credit animation. The settings come from config.yml credit-received, where overrides.<credit id>
 * may replace enabled, chat, animation and message for one credit.
 */
final class CreditNotifications {
    /**
     * A sound the client registers.
     */
    private static final String SOUND = "stellar_crates_client:claim_delivered";

    private CreditNotifications() {
    }

    /**
     * preferredCrateId is used only as an argument to CreditPresentation.resolve.
     */
    static void deliver(ServerPlayer player, CreditGrantReceipt receipt, String preferredCrateId) {
        CreditNotificationSettings settings = CreditNotificationSettings.current();
        // The tests show override returning an empty map for a credit without overrides, so the
        // get calls below need no null check.
        Map<?, ?> override = settings.override(receipt.creditId());
        if (!flag(override, "enabled", settings.enabled())) return;
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        CreditPresentation presentation = CreditPresentation.resolve(catalog, receipt.creditId(), preferredCrateId);
        if (flag(override, "chat", settings.chat())) {
            // An override message replaces only the template and is stringified first. The
            // placeholders are still filled from the receipt and presentation.
            String message = override.get("message") == null ? settings.message() : override.get("message").toString();
            player.sendSystemMessage(ColorTranslator.translate(CreditNotificationSettings.render(message,
                    player.getGameProfile().getName(), Long.toString(receipt.amount()), presentation.label(),
                    presentation.crateTitle(), Long.toString(receipt.balanceAfter()), receipt.source())));
        }
        // Chat and animation are decided independently, so either can go out without the other.
        // All four conditions must hold for the packet.
        if (flag(override, "animation", settings.animation()) && CrateService.clients().hasCompatible(player.getUUID())
                && CratePermissions.has(player, CratePermissions.CLIENT)
                && player.connection.hasChannel(CreditReceivedPayload.TYPE)) {
            // eligibleCrates is capped at 4096 before it goes into the packet.
            PacketDistributor.sendToPlayer(player, new CreditReceivedPayload(receipt.eventId(), receipt.creditId(),
                    receipt.amount(), receipt.balanceAfter(), presentation.label(), presentation.crateId(),
                    presentation.crateTitle(), presentation.theme(), presentation.icon(),
                    Math.min(4096, presentation.eligibleCrates()), settings.durationMillis(), presentation.universal(),
                    presentation.serverWide(), catalog.engine().animations(), catalog.engine().sounds(), SOUND));
        }
    }

    private static boolean flag(Map<?, ?> override, String key, boolean fallback) {
        Object value = override.get(key);
        // Boolean.parseBoolean is true only for "true" in any case. So an override such as "yes"
        // counts as false rather than falling back to the default.
        return value == null ? fallback : Boolean.parseBoolean(value.toString());
    }
}
