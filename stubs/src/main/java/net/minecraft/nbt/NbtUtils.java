// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    /** {Name:"<block>"} for a block display's block_state. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(state.getBlock()));
        return tag;
    }
}
