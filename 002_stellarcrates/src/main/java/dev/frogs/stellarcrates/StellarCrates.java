/*
 * Sets up the mod and runs its services across the server's life. The constructor hooks payload
 * registration onto the mod bus and registers handler classes on the NeoForge and Pixelmon game
 * buses. The nested Events class gathers permission nodes, then on server start writes the
 * defaults, reloads and validates the config, and starts the services in a fixed order. Each
 * server tick is passed on to four tickers, and server stop tears the services down. Login and
 * logout pass the player on to the crate, editor and cache services.
 */
package dev.frogs.stellarcrates;

import java.io.IOException;

import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.Pixelmon;

import dev.frogs.stellarcrates.cache.CacheBattleEvents;
import dev.frogs.stellarcrates.cache.CacheEvents;
import dev.frogs.stellarcrates.cache.CacheManager;
import dev.frogs.stellarcrates.cache.CacheStudio;
import dev.frogs.stellarcrates.command.CrateCommands;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.CrateContentEditorService;
import dev.frogs.stellarcrates.config.UiCustomizationService;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CrateNetwork;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CinematicProtectionService;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.world.CinematicProtectionEvents;
import dev.frogs.stellarcrates.world.CrateBlockEvents;
import dev.frogs.stellarcrates.world.CrateBlockManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;

@Mod(value = StellarCrates.MODID)
@SuppressWarnings("removal")
public final class StellarCrates {
    public static final String MODID = "stellar_crates";
    public static final String NAME = "StellarCrates";
    public static final Logger LOGGER = LogUtils.getLogger();

    public StellarCrates(final IEventBus modEventBus) {
        modEventBus.addListener(CrateNetwork::registerPayloads);
        NeoForge.EVENT_BUS.register(Events.class);
        NeoForge.EVENT_BUS.register(CrateBlockEvents.class);
        NeoForge.EVENT_BUS.register(CinematicProtectionEvents.class);
        NeoForge.EVENT_BUS.register(CacheEvents.class);
        // Pixelmon fires its battle events on its own bus, so the battle guard has to be
        // registered there rather than on the NeoForge bus.
        Pixelmon.EVENT_BUS.register(CacheBattleEvents.class);
        LOGGER.info("{} bootstrapped", NAME);
    }

    /**
     * The constructor is private and every handler is static, because the class is registered as a
     * Class and never created.
     */
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void registerCommands(final RegisterCommandsEvent event) {
            CrateCommands.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void registerPermissions(final PermissionGatherEvent.Nodes event) {
            event.addNodes(CratePermissions.nodes());
            // A crate's own permission strings need registered nodes too, or every lookup of them
            // fails. The gather comes before the start's reload, so they are read from the files,
            // after the defaults are written (reading creates the folders, which would stop that).
            try {
                ConfigManager.ensureDefaults();
                event.addNodes(CratePermissions.nodes(ConfigManager.validate().candidate()));
            } catch (final IOException ignored) {
                // serverStarted writes the defaults again and aborts the start on the same failure.
            }
        }

        @SubscribeEvent
        public static void serverStarted(final ServerStartedEvent event) {
            try {
                ConfigManager.ensureDefaults();
                // An invalid report is turned into an exception here. The catch below then catches
                // it and aborts the whole server start.
                final CrateModels.ValidationReport report = ConfigManager.reload(event.getServer());
                if (!report.valid()) {
                    throw new IllegalStateException("Configuration validation failed: " + report.errors());
                }
                // The services start in this order, with the cache manager last. If any step
                // throws, the remaining starts are skipped.
                UiCustomizationService.start(event.getServer());
                CrateContentEditorService.start(event.getServer());
                CrateService.start(event.getServer());
                CinematicProtectionService.start(event.getServer());
                CrateBlockManager.start(event.getServer());
                CacheManager.start(event.getServer());
            } catch (final Exception exception) {
                CacheManager.stop();
                CrateBlockManager.stop();
                CinematicProtectionService.stop();
                CrateService.stop();
                UiCustomizationService.stop();
                CrateContentEditorService.stop();
                LOGGER.error("{} could not start safely", NAME, exception);
                throw new IllegalStateException("StellarCrates startup aborted", exception);
            }
        }

        @SubscribeEvent
        public static void serverStopping(final ServerStoppingEvent event) {
            // The cache studio is cleared before the cache manager stops. Block event state is
            // reset only on this path, not in the startup failure path.
            CacheStudio.clear();
            CacheManager.stop();
            CrateBlockManager.stop();
            CrateBlockEvents.reset();
            CinematicProtectionService.stop();
            CrateService.stop();
            UiCustomizationService.stop();
            CrateContentEditorService.stop();
        }

        @SubscribeEvent
        public static void serverTick(final ServerTickEvent.Post event) {
            // This runs on the Post phase, once per server tick after the tick's own work. The
            // four services are ticked in a fixed order.
            CrateService.tick();
            CinematicProtectionService.tick();
            CrateBlockManager.tick();
            CacheManager.tick();
        }

        @SubscribeEvent
        public static void loggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
            // Only server-side players are passed on, and any other entity is ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                CrateService.playerLoggedIn(player);
            }
        }

        @SubscribeEvent
        public static void loggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The studio and editor sessions are closed before the crate service handles the
                // logout.
                CacheStudio.close(player);
                CrateContentEditorService.close(player);
                CrateService.playerLoggedOut(player);
            }
        }
    }
}
