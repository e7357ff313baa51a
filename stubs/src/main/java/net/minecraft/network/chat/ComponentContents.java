// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.chat;

/** What a component holds itself (before siblings): literal text or a translation. */
public interface ComponentContents {
    /** The plain text of these contents. */
    String text();
}
