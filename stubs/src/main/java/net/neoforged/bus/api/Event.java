// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled; // state behind ICancellableEvent's default methods

    protected Event() {}
}
