// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Pixelmon's items in the item registry: the shared Poké Ball item and the sprite ("photo") item. */
public final class PixelmonItems {
    public static final Item POKE_BALL = item("poke_ball");
    public static final Item PIXELMON_SPRITE = item("pixelmon_sprite");

    private PixelmonItems() {
    }

    private static Item item(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("pixelmon", path);
        synchronized (BuiltInRegistries.ITEM) {
            return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                    : BuiltInRegistries.ITEM.register(id, new Item());
        }
    }
}
