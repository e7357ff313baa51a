/*
 * Registers every payload the crate mod exchanges and routes server messages into the open screen.
 * Crate state opens or refreshes the crate screen. Editor sessions that arrive while that screen
 * is closed are held in two static fields and handed over the next time crate state brings the
 * screen up. resetEditorSession clears those holds and runs on login and logout.
 */
package dev.frogs.stellarcrates.client.network;

import dev.frogs.stellarcrates.client.StellarCratesClient;
import dev.frogs.stellarcrates.client.ui.ServerUiCustomization;
import dev.frogs.stellarcrates.client.ui.StellarCratesScreen;
import dev.frogs.stellarcrates.client.ui.StellarCratesSettingsScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientNetwork {
    // Sessions received while no crate screen is open, handed over once it opens.
    private static UiEditorSessionPayload editorSession;
    /**
     * Held the same way as editorSession, but for the crate editor.
     */
    private static CrateEditorStatePayload crateEditorSession;

    private ClientNetwork() {
    }

    public static void resetEditorSession() {
        editorSession = null;
        crateEditorSession = null;
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The protocol number doubles as the channel version, and optional() lets a connection go
        // ahead when the other side lacks these payloads.
        PayloadRegistrar registrar = event.registrar(Integer.toString(StellarCratesClient.PROTOCOL)).optional();
        registrar.playToClient(CrateStatePayload.TYPE, CrateStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    StellarCratesScreen screen;
                    if (minecraft.screen instanceof StellarCratesScreen current) {
                        current.update(payload);
                        screen = current;
                    } else if (minecraft.screen instanceof StellarCratesSettingsScreen settings) {
                        settings.update(payload);
                        return;
                    } else {
                        screen = new StellarCratesScreen(payload);
                        minecraft.setScreen(screen);
                    }
                    // A held session with a blank token is neither delivered nor cleared, so it
                    // stays held until a later message or a reset replaces it.
                    if (editorSession != null && !editorSession.token().isBlank()) {
                        screen.updateEditorSession(editorSession);
                        editorSession = null;
                    }
                    if (crateEditorSession != null && !crateEditorSession.token().isBlank()) {
                        screen.updateCrateEditorSession(crateEditorSession);
                        crateEditorSession = null;
                    }
                }));
        registrar.playToClient(UiCustomizationPayload.TYPE, UiCustomizationPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ServerUiCustomization.apply(payload)));
        registrar.playToClient(UiEditorSessionPayload.TYPE, UiEditorSessionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.screen instanceof StellarCratesScreen screen) {
                        screen.updateEditorSession(payload);
                        // A live delivery makes any held session stale, so it is dropped.
                        editorSession = null;
                    } else {
                        // A blank token with expiresAt 0 clears the hold: token "" with expiresAt
                        // 0 gives null, while token "abc" with expiresAt 0 is held.
                        editorSession = payload.token().isBlank() && payload.expiresAt() == 0L ? null : payload;
                    }
                }));
        registrar.playToClient(CrateEditorStatePayload.TYPE, CrateEditorStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.screen instanceof StellarCratesScreen screen) {
                        screen.updateCrateEditorSession(payload);
                        crateEditorSession = null;
                    } else {
                        crateEditorSession = payload.token().isBlank() && payload.expiresAt() == 0L ? null : payload;
                    }
                }));
        // Server-bound payloads are registered here too so the client can encode and send them;
        // their handlers are empty because these payloads travel only to the server.
        registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC,
                (payload, context) -> {
                });
        registrar.playToServer(CrateActionPayload.TYPE, CrateActionPayload.STREAM_CODEC, (payload, context) -> {
        });
        registrar.playToServer(UiEditorActionPayload.TYPE, UiEditorActionPayload.STREAM_CODEC,
                (payload, context) -> {
                });
        registrar.playToServer(CrateEditorActionPayload.TYPE, CrateEditorActionPayload.STREAM_CODEC,
                (payload, context) -> {
                });
    }
}
