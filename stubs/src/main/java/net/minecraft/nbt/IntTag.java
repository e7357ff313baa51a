// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public IntTag copy() { return this; }

    @Override
    public String toString() { return Integer.toString(value); }
}
