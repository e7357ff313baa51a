// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/** An item kind, known by its registry id. */
public class Item {
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** Translation key of the item's name, e.g. item.minecraft.diamond. */
    public String getDescriptionId() {
        return "item." + BuiltInRegistries.ITEM.getKey(this).toString().replace(':', '.');
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
