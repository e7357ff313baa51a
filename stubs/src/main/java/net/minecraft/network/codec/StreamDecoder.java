// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
