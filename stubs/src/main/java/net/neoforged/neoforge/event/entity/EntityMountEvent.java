// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends Event implements ICancellableEvent {
    private final Entity entityMounting;
    private final boolean mounting;

    public EntityMountEvent(Entity entityMounting, boolean mounting) { this.entityMounting = entityMounting; this.mounting = mounting; }

    public Entity getEntityMounting() { return entityMounting; }

    public boolean isMounting() { return mounting; }
}
