package dev.frogs.stellarcrates.service;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.CrateCinematicSettings;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CeremonyCrate;
import dev.frogs.stellarcrates.network.CrateCeremonyPayload;
import dev.frogs.stellarcrates.network.OpeningRewardSummary;
import dev.frogs.stellarcrates.network.OpeningSummary;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.util.ItemPreviewToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ceremony packets for crate battles and server-wide openings. They are cosmetic: they go only to
 * players with the matching client and its channel, and a failure is logged, never thrown.
 */
final class CrateCeremonies {
    /**
     * A server-wide session is forgotten this long after it started, even if some result never
     * arrived.
     */
    private static final long SESSION_MILLIS = 10 * 60_000L;
    /**
     * Server-wide sessions by opening id. Every opening of one activation shares the session.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private CrateCeremonies() {
    }

    /**
     * battle_* kinds follow ui.battle-cinematics and server_* kinds ui.server-wide-cinematics.
     */
    static void send(ServerPlayer player, CrateCeremonyPayload payload) {
        if (player == null || player.hasDisconnected()) return;
        try {
            CrateCinematicSettings settings = CrateCinematicSettings.current();
            boolean enabled = payload.kind().startsWith("battle_") ? settings.battleCinema() : settings.serverWide();
            if (enabled && CrateService.clients().hasCompatible(player.getUUID())
                    && CratePermissions.has(player, CratePermissions.CLIENT)
                    && player.connection.hasChannel(CrateCeremonyPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        } catch (RuntimeException error) {
            StellarCrates.LOGGER.warn("Crate ceremony {} could not be sent to {}", payload.kind(),
                    player.getGameProfile().getName(), error);
        }
    }

    /**
     * The crate as the ceremony shows it: its look, the main-menu theme's sounds, at most 32 rarity
     * sounds and at most 32 of its rewards as reel candidates.
     */
    static CeremonyCrate crate(CrateModels.CrateDefinition crate) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        CrateModels.EngineConfig engine = catalog.engine();
        CrateModels.ThemeSoundProfile sounds = engine.themeSounds(engine.mainMenuTheme());
        Map<String, String> raritySounds = new LinkedHashMap<>();
        engine.raritySounds().entrySet().stream().limit(32)
                .forEach(entry -> raritySounds.put(entry.getKey(), entry.getValue()));
        // Candidate previews share a 64 KiB budget.
        ItemPreviewToken.Budget previewBudget = new ItemPreviewToken.Budget(64 * 1024);
        List<OpeningRewardSummary> candidates = CrateService.rewards(catalog, crate).stream().limit(32)
                .map(reward -> new OpeningRewardSummary(reward.id(), reward.displayName(), reward.tier(),
                        reward.type().name().toLowerCase(Locale.ROOT),
                        previewBudget.accept(CrateService.rewardPreviewIcon(reward)), reward.previewDex(),
                        reward.previewShiny(), reward.previewForm(), reward.previewPalette(), 0))
                .toList();
        return new CeremonyCrate(crate.id(), crate.title(), crate.theme(), crate.icon(), engine.animations(),
                engine.sounds(), sounds.opening(), sounds.lock(), sounds.reveal(), raritySounds, candidates);
    }

    /**
     * Starts the ceremony of a new server-wide opening for every recipient online.
     */
    static void serverStart(ServerPlayer sponsor, CrateModels.CrateDefinition crate,
                            List<CrateModels.OpeningRecord> openings) {
        Session session = new Session(UUID.randomUUID().toString(), sponsor.getUUID().toString(),
                sponsor.getGameProfile().getName(), crate(crate), openings.size(), System.currentTimeMillis(),
                cut(sponsor.getGameProfile().getName() + " opened " + crate.title() + " for everyone!"));
        for (CrateModels.OpeningRecord opening : openings) {
            SESSIONS.put(opening.id(), session);
            send(sponsor.getServer().getPlayerList().getPlayer(opening.playerId()),
                    session.payload("server_start", List.of(), false));
        }
    }

    /**
     * Shows the player the reward of their part of a server-wide opening.
     */
    static void serverResult(ServerPlayer player, OpeningSummary summary) {
        Session session = SESSIONS.remove(UUID.fromString(summary.openingId()));
        if (session != null) send(player, session.payload("server_result", summary.rewards(), true));
    }

    static void tick() {
        long now = System.currentTimeMillis();
        SESSIONS.values().removeIf(session -> session.startedAt() + SESSION_MILLIS < now);
    }

    static void clear() {
        SESSIONS.clear();
    }

    private static String cut(String value) {
        return value.substring(0, Math.min(400, value.length()));
    }

    private record Session(String id, String sponsorId, String sponsorName, CeremonyCrate crate, int audience,
                           long startedAt, String message) {
        CrateCeremonyPayload payload(String kind, List<OpeningRewardSummary> rewards, boolean settled) {
            return new CrateCeremonyPayload(id, kind, sponsorId, sponsorName, "", "", 1, 1, audience, startedAt,
                    crate, CeremonyCrate.EMPTY, 0, 1, rewards, List.of(), 0.0D, 0.0D, "", message, settled);
        }
    }
}
