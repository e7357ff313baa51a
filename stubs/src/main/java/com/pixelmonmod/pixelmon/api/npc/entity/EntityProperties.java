// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.npc.entity;

/** NPC entity properties (fluent). */
public final class EntityProperties {
    private boolean invulnerable;

    public static EntityProperties defaultProperties() {
        return new EntityProperties();
    }

    public EntityProperties makeInvulnerable() {
        invulnerable = true;
        return this;
    }

    public EntityProperties makeImmovable() {
        return this;
    }

    public boolean invulnerable() {
        return invulnerable;
    }
}
