// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.level.block.piston;

import java.util.List;

import net.minecraft.core.BlockPos;

/** What a piston would move: set by the host that fires the piston event. */
public class PistonStructureResolver {
    private final boolean resolves;
    private final List<BlockPos> toPush;
    private final List<BlockPos> toDestroy;

    public PistonStructureResolver(boolean resolves, List<BlockPos> toPush, List<BlockPos> toDestroy) {
        this.resolves = resolves;
        this.toPush = List.copyOf(toPush);
        this.toDestroy = List.copyOf(toDestroy);
    }

    public boolean resolve() {
        return resolves;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
