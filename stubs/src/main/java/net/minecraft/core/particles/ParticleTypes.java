// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType());

    static {
        // The particles CrateParticlePreset and the cache defaults name.
        for (String path : new String[] {"angry_villager", "ash", "bubble", "bubble_pop", "cherry_leaves", "cloud", "crit",
                "dragon_breath", "electric_spark", "enchant", "firework", "flame", "glow", "happy_villager", "heart",
                "nautilus", "ominous_spawning", "portal", "reverse_portal", "scrape", "sculk_soul", "smoke", "snowflake",
                "sonic_boom", "soul", "soul_fire_flame", "splash", "spore_blossom_air", "totem_of_undying",
                "trial_spawner_detection", "wax_on", "white_ash", "witch"}) {
            register(path, new SimpleParticleType());
        }
        // A coloured particle: it takes parameters, so it is not a SimpleParticleType.
        register("entity_effect", new ParticleType<>());
    }

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String path, T type) {
        return BuiltInRegistries.PARTICLE_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), type);
    }
}
