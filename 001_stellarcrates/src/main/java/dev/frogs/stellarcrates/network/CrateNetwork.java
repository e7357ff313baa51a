/*
 * Registers the custom payloads with NeoForge during the payload registration event: six
 * client-bound types and four server-bound types, each bound to its TYPE and STREAM_CODEC.
 */
package dev.frogs.stellarcrates.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CrateNetwork {
	private CrateNetwork() {
	}

	public static void registerPayloads(RegisterPayloadHandlersEvent event) {
		// The registrar is created with a version string and marked optional, so these payloads
		// are not required for a connection to be accepted.
		PayloadRegistrar registrar = event.registrar(Integer.toString(19)).optional();
		// Client-bound payloads are registered with no-op handlers here
		registrar.playToClient(CrateStatePayload.TYPE, CrateStatePayload.STREAM_CODEC,
				(payload, context) -> {});
		registrar.playToClient(CrateCeremonyPayload.TYPE, CrateCeremonyPayload.STREAM_CODEC,
				(payload, context) -> {});
		registrar.playToClient(CreditReceivedPayload.TYPE, CreditReceivedPayload.STREAM_CODEC,
				(payload, context) -> {});
		registrar.playToClient(UiCustomizationPayload.TYPE, UiCustomizationPayload.STREAM_CODEC,
				(payload, context) -> {});
		registrar.playToClient(UiEditorSessionPayload.TYPE, UiEditorSessionPayload.STREAM_CODEC,
				(payload, context) -> {});
		registrar.playToClient(CrateEditorStatePayload.TYPE, CrateEditorStatePayload.STREAM_CODEC,
				(payload, context) -> {});
		// Each server-bound payload delegates to that payload's static handle method, passing
		// along the received context.
		registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC,
				(payload, context) -> ClientHelloPayload.handle(payload, context));
		registrar.playToServer(CrateActionPayload.TYPE, CrateActionPayload.STREAM_CODEC,
				(payload, context) -> CrateActionPayload.handle(payload, context));
		registrar.playToServer(UiEditorActionPayload.TYPE, UiEditorActionPayload.STREAM_CODEC,
				(payload, context) -> UiEditorActionPayload.handle(payload, context));
		registrar.playToServer(CrateEditorActionPayload.TYPE, CrateEditorActionPayload.STREAM_CODEC,
				(payload, context) -> CrateEditorActionPayload.handle(payload, context));
	}
}
