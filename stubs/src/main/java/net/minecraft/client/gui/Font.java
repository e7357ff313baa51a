// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.client.gui;

/** Fixed-width text metrics: every character is 6 px wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}
