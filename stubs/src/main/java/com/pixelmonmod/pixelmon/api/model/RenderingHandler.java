// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.model;

import net.minecraft.resources.ResourceLocation;

/** How an NPC is drawn; the stand-in ignores it. */
public final class RenderingHandler {
    private RenderingHandler() {
    }

    public static RenderingHandler slimPlayer(ResourceLocation skin) {
        return new RenderingHandler();
    }
}
