// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public LongTag copy() { return this; }

    @Override
    public String toString() { return Long.toString(value) + "L"; }
}
