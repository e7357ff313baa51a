// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's IntArrayTag is a list of IntTag; this stub exposes no elements.
 */
public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) { this.values = values; }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public IntArrayTag copy() { return new IntArrayTag(values.clone()); }

    @Override
    public boolean equals(Object other) { return other instanceof IntArrayTag tag && Arrays.equals(values, tag.values); }

    @Override
    public int hashCode() { return Arrays.hashCode(values); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]);
        return out.append(']').toString();
    }
}
