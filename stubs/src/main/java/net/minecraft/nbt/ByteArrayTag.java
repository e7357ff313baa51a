// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's ByteArrayTag is a list of ByteTag; this stub exposes no elements.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] values;

    public ByteArrayTag(byte[] values) { this.values = values; }

    @Override
    public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public ByteArrayTag copy() { return new ByteArrayTag(values.clone()); }

    @Override
    public boolean equals(Object other) { return other instanceof ByteArrayTag tag && Arrays.equals(values, tag.values); }

    @Override
    public int hashCode() { return Arrays.hashCode(values); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append("b");
        return out.append(']').toString();
    }
}
