// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's LongArrayTag is a list of LongTag; this stub exposes no elements.
 */
public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) { this.values = values; }

    @Override
    public byte getId() { return TAG_LONG_ARRAY; }

    @Override
    public LongArrayTag copy() { return new LongArrayTag(values.clone()); }

    @Override
    public boolean equals(Object other) { return other instanceof LongArrayTag tag && Arrays.equals(values, tag.values); }

    @Override
    public int hashCode() { return Arrays.hashCode(values); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append("L");
        return out.append(']').toString();
    }
}
