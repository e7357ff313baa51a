/*
 * Connects the mod to NeoForge and runs its server lifecycle. The constructor registers network
 * payloads on the mod bus and attaches three listener classes to the game bus. Events then drives
 * the services. On server start it prepares and validates config, then starts five services in
 * order. On stop it shuts them down, and after each tick it advances three of them. Login and
 * logout pass the player to the crate service, and logout also closes the content editor. Startup
 * is all-or-nothing: any exception stops all five services and is rethrown.
 */
package dev.frogs.stellarcrates;

import com.mojang.logging.LogUtils;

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

@Mod(StellarCrates.MODID)
public final class StellarCrates {
    public static final String MODID = "stellar_crates";
    public static final String NAME = "StellarCrates";
    public static final Logger LOGGER = LogUtils.getLogger();

    public StellarCrates(IEventBus modEventBus) {
        // addListener picks the event type from the referenced method's parameter. Payload
        // registration is a mod-bus event, while the classes below listen on the game bus.
        modEventBus.addListener(CrateNetwork::registerPayloads);
        NeoForge.EVENT_BUS.register(Events.class);
        NeoForge.EVENT_BUS.register(CrateBlockEvents.class);
        NeoForge.EVENT_BUS.register(CinematicProtectionEvents.class);
        LOGGER.info("{} bootstrapped", NAME);
    }

    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void registerCommands(RegisterCommandsEvent event) {
            CrateCommands.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void registerPermissions(PermissionGatherEvent.Nodes event) {
            event.addNodes(CratePermissions.nodes());
        }

        @SubscribeEvent
        public static void serverStarted(ServerStartedEvent event) {
            try {
                // This runs before reload, so reload reads whatever this step puts in place.
                ConfigManager.ensureDefaults();
                CrateModels.ValidationReport report = ConfigManager.reload(event.getServer());
                // An invalid report becomes an exception so it takes the same rollback path as any
                // other startup failure.
                if (!report.valid()) {
                    throw new IllegalStateException("Configuration validation failed: " + report.errors());
                }
                // The services start only after config has passed validation, in this order: UI,
                // editor, crates, protection, then blocks.
                UiCustomizationService.start(event.getServer());
                CrateContentEditorService.start(event.getServer());
                CrateService.start(event.getServer());
                CinematicProtectionService.start(event.getServer());
                CrateBlockManager.start(event.getServer());
            } catch (Exception exception) {
                // All five stop calls run even when the failure came before some services were
                // started. Each stop can therefore be reached with no matching start.
                CrateBlockManager.stop();
                CinematicProtectionService.stop();
                CrateService.stop();
                UiCustomizationService.stop();
                CrateContentEditorService.stop();
                LOGGER.error("StellarCrates could not start safely", exception);
                // Rethrowing stops the server from running on with the crate services half
                // started.
                throw new IllegalStateException("StellarCrates startup aborted", exception);
            }
        }

        @SubscribeEvent
        public static void serverStopping(ServerStoppingEvent event) {
            // The block manager stops and block-event state is reset before the other services
            // stop. The reset happens only here and not in the startup rollback.
            CrateBlockManager.stop();
            CrateBlockEvents.reset();
            CinematicProtectionService.stop();
            CrateService.stop();
            UiCustomizationService.stop();
            CrateContentEditorService.stop();
        }

        @SubscribeEvent
        public static void serverTick(ServerTickEvent.Post event) {
            CrateService.tick();
            CinematicProtectionService.tick();
            CrateBlockManager.tick();
        }

        @SubscribeEvent
        public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            // The pattern match skips non-server players and binds the typed player in one step.
            if (event.getEntity() instanceof ServerPlayer player) {
                CrateService.playerLoggedIn(player);
            }
        }

        @SubscribeEvent
        public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The editor session closes before the crate service handles the logout.
                CrateContentEditorService.close(player);
                CrateService.playerLoggedOut(player);
            }
        }
    }
}
