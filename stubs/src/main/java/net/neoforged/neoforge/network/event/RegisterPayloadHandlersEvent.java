// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.network.event;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The host posts one per side: Dist.DEDICATED_SERVER to the server mod's bus, Dist.CLIENT to the client mod's bus. */
public class RegisterPayloadHandlersEvent extends Event {
    private final Dist side;

    public RegisterPayloadHandlersEvent(Dist side) { this.side = side; }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(side); }
}
