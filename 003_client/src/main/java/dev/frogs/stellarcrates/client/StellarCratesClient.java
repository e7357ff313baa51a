/*
 * Bootstraps the client: the constructor registers sounds, loads saved preferences and hooks
 * payload registration onto the mod bus. The nested Events class reacts to joining and leaving a
 * server. Both events clear the server UI customization and any held editor sessions, so nothing
 * carries over from one server to the next.
 */
package dev.frogs.stellarcrates.client;

import dev.frogs.stellarcrates.client.config.ClientPreferences;
import dev.frogs.stellarcrates.client.network.ClientHelloPayload;
import dev.frogs.stellarcrates.client.network.ClientNetwork;
import dev.frogs.stellarcrates.client.sound.ClientSounds;
import dev.frogs.stellarcrates.client.ui.ServerUiCustomization;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@Mod(value = "stellar_crates_client", dist = Dist.CLIENT)
public final class StellarCratesClient {
    public static final String MODID = "stellar_crates_client";
    public static final String SERVER_MODID = "stellar_crates";
    /**
     * Sent in the hello payload and also used as the registrar version string in ClientNetwork, so
     * changing it here changes both.
     */
    public static final int PROTOCOL = 19;

    public StellarCratesClient(IEventBus modEventBus) {
        ClientSounds.REGISTRY.register(modEventBus);
        ClientPreferences.load();
        modEventBus.addListener(ClientNetwork::registerPayloads);
    }

    @EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void loggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
            ServerUiCustomization.reset();
            ClientNetwork.resetEditorSession();
            // Sent only after the resets above, carrying this protocol number and the
            // reduced-motion flag from the preferences loaded in the constructor.
            PacketDistributor.sendToServer(new ClientHelloPayload(PROTOCOL, ClientPreferences.reducedMotion()));
        }

        @SubscribeEvent
        public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
            ServerUiCustomization.reset();
            ClientNetwork.resetEditorSession();
        }
    }
}
