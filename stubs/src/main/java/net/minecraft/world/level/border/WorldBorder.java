// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** No border: every position is inside. */
public class WorldBorder {
    public boolean isWithinBounds(BlockPos pos) {
        return true;
    }
}
