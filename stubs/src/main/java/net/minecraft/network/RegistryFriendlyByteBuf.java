// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The buffer payload codecs read and write (registry access is never used by the project). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
