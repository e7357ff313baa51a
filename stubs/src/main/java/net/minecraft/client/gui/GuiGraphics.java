// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Draws into a Java2D image, in GUI coordinates (scaled by the image's scale). Colours are ARGB ints. */
public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private final Graphics2D g;

    /** Host: draw onto an image whose pixels are GUI pixels times scale. */
    public GuiGraphics(BufferedImage image, int scale) {
        this.g = image.createGraphics();
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(AWT_FONT);
    }

    /** Host: a screenshot of the screen at its current size, 2 image pixels per GUI pixel. */
    public static BufferedImage render(Screen screen) {
        return render(screen, 2);
    }

    public static BufferedImage render(Screen screen, int scale) {
        BufferedImage image = new BufferedImage(Math.max(1, screen.width * scale), Math.max(1, screen.height * scale),
                BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image, scale);
        graphics.fill(0, 0, screen.width, screen.height, 0xFF000000);
        screen.render(graphics, -1, -1, 0.0F);
        graphics.g.dispose();
        return image;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** Vertical gradient from the top colour to the bottom colour. */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        g.setPaint(new GradientPaint(0, y0, new Color(top, true), 0, y1, new Color(bottom, true)));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** Text top-left at (x, y); a colour with no alpha bits is drawn opaque. Returns the x after the text. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null) {
            return x;
        }
        int color = (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
        if (shadow) {
            int rgb = color & 0xFFFFFF;
            int dark = ((rgb >> 2) & 0x3F3F3F) | (color & 0xFF000000);
            glyphs(text, x + 1, y + 1, dark);
        }
        glyphs(text, x, y, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, argb, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int argb) {
        drawString(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int argb) {
        drawCenteredString(font, text == null ? null : text.getString(), centerX, y, argb);
    }

    // One glyph per 6 px cell so the picture matches Font.width; baseline 7 px below the top.
    private void glyphs(String text, int x, int y, int argb) {
        g.setColor(new Color(argb, true));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isWhitespace(cp)) {
                g.drawString(new String(Character.toChars(cp)), cx, y + 7);
            }
            cx += Font.CHAR_WIDTH;
        }
    }
}
