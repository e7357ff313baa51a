// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.event.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;

        /** The list is copied; listeners edit the copy, which the host reads back. */
        public Detonate(Level level, List<BlockPos> affectedBlocks) { super(level); this.affectedBlocks = new ArrayList<>(affectedBlocks); }

        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
    }
}
