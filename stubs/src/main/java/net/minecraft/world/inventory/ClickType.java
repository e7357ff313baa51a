// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE }
