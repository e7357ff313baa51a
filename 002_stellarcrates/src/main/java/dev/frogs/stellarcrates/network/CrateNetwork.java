/*
 * Registers every StellarCrates payload type with NeoForge during the payload registration event.
 * Cache payloads go on a registrar versioned "1", and crate, UI and editor payloads go on one
 * versioned by PROTOCOL_VERSION. Both registrars are optional, so a peer without these channels
 * can still connect. Client-bound types get handlers that do nothing here, while server-bound
 * types go to each payload's static handle method.
 */
package dev.frogs.stellarcrates.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class CrateNetwork {
    /**
     * Sent as the version string "19" for the crate payloads only; the cache payloads keep their
     * own version "1".
     */
    private static final int PROTOCOL_VERSION = 19;
    private CrateNetwork() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Cache payloads carry their own fixed version, so raising PROTOCOL_VERSION does not
        // change what peers must match for the cache channels.
        var caches = event.registrar("1").optional();
        caches.playToClient(CacheStatePayload.TYPE, CacheStatePayload.STREAM_CODEC, (p,c)->{});
        caches.playToServer(CacheActionPayload.TYPE, CacheActionPayload.STREAM_CODEC, CacheActionPayload::handle);

        var registrar = event.registrar(Integer.toString(PROTOCOL_VERSION)).optional();
        registrar.playToClient(CrateStatePayload.TYPE, CrateStatePayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToClient(CrateCeremonyPayload.TYPE, CrateCeremonyPayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToClient(CreditReceivedPayload.TYPE, CreditReceivedPayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToClient(UiCustomizationPayload.TYPE, UiCustomizationPayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToClient(UiEditorSessionPayload.TYPE, UiEditorSessionPayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToClient(CrateEditorStatePayload.TYPE, CrateEditorStatePayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC, ClientHelloPayload::handle);
        registrar.playToServer(CrateActionPayload.TYPE, CrateActionPayload.STREAM_CODEC, CrateActionPayload::handle);
        registrar.playToServer(UiEditorActionPayload.TYPE, UiEditorActionPayload.STREAM_CODEC, UiEditorActionPayload::handle);
        registrar.playToServer(CrateEditorActionPayload.TYPE, CrateEditorActionPayload.STREAM_CODEC, CrateEditorActionPayload::handle);
    }
}
