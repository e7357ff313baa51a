// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** An immutable wrapper around a private copy of a CompoundTag. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    /** The wrapped tag itself: read it, never change it. */
    public CompoundTag getUnsafe() {
        return tag;
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
