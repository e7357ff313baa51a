// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.model;

import net.minecraft.resources.ResourceLocation;

/** How an NPC is drawn; only carried along. */
public final class RenderingHandler {
    private final ResourceLocation texture;
    private final boolean slim;

    private RenderingHandler(ResourceLocation texture, boolean slim) {
        this.texture = texture;
        this.slim = slim;
    }

    public static RenderingHandler slimPlayer(ResourceLocation skin) {
        return new RenderingHandler(skin, true);
    }

    public ResourceLocation texture() {
        return texture;
    }

    public boolean slim() {
        return slim;
    }
}
