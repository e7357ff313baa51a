// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends Event {
    private final Level level;
    private final PistonStructureResolver structureHelper;

    protected PistonEvent(Level level, PistonStructureResolver structureHelper) { this.level = level; this.structureHelper = structureHelper; }

    public Level getLevel() { return level; }

    /**
     * Returns the stored resolver; NeoForge builds a fresh one per call, or null outside a full
     * Level.
     */
    public PistonStructureResolver getStructureHelper() { return structureHelper; }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, PistonStructureResolver structureHelper) { super(level, structureHelper); }
    }
}
