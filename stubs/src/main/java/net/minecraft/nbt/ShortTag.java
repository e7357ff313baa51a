// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public ShortTag copy() { return this; }

    @Override
    public String toString() { return Short.toString(value) + "s"; }
}
