// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.level.biome;

/** Type marker: biomes are reached through holders that carry their key and tags. */
public final class Biome {
}
