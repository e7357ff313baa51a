// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

/** A particle kind; subclasses that are not SimpleParticleType need extra parameters to be sent. */
public class ParticleType<T extends ParticleOptions> {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(this));
    }
}
