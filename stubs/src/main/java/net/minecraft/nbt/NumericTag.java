// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default byte getAsByte() { return getAsNumber().byteValue(); }
    default int getAsInt() { return getAsNumber().intValue(); }
    default long getAsLong() { return getAsNumber().longValue(); }
}
