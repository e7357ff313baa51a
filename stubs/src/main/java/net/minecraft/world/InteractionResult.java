// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world;

public enum InteractionResult { SUCCESS }
