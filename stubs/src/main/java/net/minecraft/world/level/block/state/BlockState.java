// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean canBeReplaced() {
        return !block.isSolid();
    }

    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        return block.isSolid();
    }

    @Override
    public String toString() {
        return "BlockState[" + block + "]";
    }
}
