// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Invisible hit box; its width/height/response stay in loadedData(). */
public class Interaction extends Entity {
    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
    }
}
