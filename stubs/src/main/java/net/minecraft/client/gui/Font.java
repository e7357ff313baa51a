// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Fixed-width text metrics: every character is 6 px wide, lines are 9 px tall. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }
}
