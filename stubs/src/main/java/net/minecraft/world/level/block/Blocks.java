// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(true));
    public static final Block CHEST = register("chest", new Block(true));

    static {
        // The blocks the cache defaults name.
        for (String path : new String[] {"amethyst_block", "crying_obsidian", "cyan_stained_glass", "deepslate", "gold_block",
                "redstone_block"}) {
            register(path, new Block(true));
        }
    }

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), block);
    }
}
