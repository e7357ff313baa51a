// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.storage;

/** Where a Pokémon sits: box -1 is the party, 0.. a PC box; order is the slot. */
public final class StoragePosition {
    public final int box;
    public final int order;

    public StoragePosition(int box, int order) {
        this.box = box;
        this.order = order;
    }

    @Override
    public String toString() {
        return box < 0 ? "party slot " + (order + 1) : "PC box " + (box + 1) + " slot " + (order + 1);
    }
}
