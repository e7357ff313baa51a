// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.entity.item;

import net.minecraft.world.item.ItemStack;

/** A dropped stack lying in the world; it holds only the stack. */
public class ItemEntity {
    private final ItemStack item;

    public ItemEntity(ItemStack item) { this.item = item; }

    public ItemStack getItem() { return item; }
}
