// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public ByteTag copy() { return this; }

    @Override
    public String toString() { return Byte.toString(value) + "b"; }
}
