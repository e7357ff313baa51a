// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core.particles;

/** A particle without parameters: it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
