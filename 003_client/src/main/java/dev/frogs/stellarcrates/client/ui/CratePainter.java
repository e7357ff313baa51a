/*
 * Static drawing helpers that build every shape from axis-aligned GuiGraphics fills, plus the two
 * colour helpers alpha() and mix(). Lines are drawn as runs of one-pixel-thick rectangles, and
 * dashed() and hex() are built on line(). ring() reads point offsets from a static cache that is
 * filled lazily per radius and shared across all calls.
 */
package dev.frogs.stellarcrates.client.ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Low-level ARGB painting primitives shared by every crate front end. */
final class CratePainter {
    /**
     * Maps a radius to flattened x,y offset pairs relative to the centre; it gains one entry for
     * each distinct radius drawn.
     */
    private static final Map<Integer, int[]> RING_POINTS = new HashMap<>();

    private CratePainter() {
    }

    static void gradient(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        g.fillGradient(x, y, x + w, y + h, top, bottom);
    }

    static void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Four one-pixel edges whose corners overlap; a zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    static void bracket(GuiGraphics g, int x, int y, int w, int h, int len, int c) {
        // Arm length is clamped to half the shorter side, so arms from opposite corners cannot
        // cross: w=20, h=10, len=8 gives arms of 5. Every arm is 2 pixels thick.
        int l = Math.min(len, Math.min(w, h) / 2);
        g.fill(x, y, x + l, y + 2, c);
        g.fill(x, y, x + 2, y + l, c);
        g.fill(x + w - l, y, x + w, y + 2, c);
        g.fill(x + w - 2, y, x + w, y + l, c);
        g.fill(x, y + h - 2, x + l, y + h, c);
        g.fill(x, y + h - l, x + 2, y + h, c);
        g.fill(x + w - l, y + h - 2, x + w, y + h, c);
        g.fill(x + w - 2, y + h - l, x + w, y + h, c);
    }

    /** Pixel line drawn as straight horizontal or vertical runs. */
    static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        if (y0 == y1) {
            // The +1 makes the end pixel inclusive, so a zero-length line still fills one pixel.
            g.fill(Math.min(x0, x1), y0, Math.max(x0, x1) + 1, y0 + 1, c);
            return;
        }
        if (x0 == x1) {
            g.fill(x0, Math.min(y0, y1), x0 + 1, Math.max(y0, y1) + 1, c);
            return;
        }
        // Walks the longer axis one pixel at a time, rounds the other coordinate, and emits one
        // fill per run of equal minor coordinate. Trace for (0,0)→(4,1): step 1 rounds 0.25 to 0,
        // step 2 rounds 0.5 to 1, which flushes x 0..1 at y=0; the final fill covers x 2..4 at
        // y=1.
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        if (dx >= dy) {
            int sx = x0 < x1 ? 1 : -1;
            int start = x0;
            int lastY = y0;
            for (int step = 1; step <= dx; step++) {
                int x = x0 + step * sx;
                int y = Math.round(y0 + (y1 - y0) * ((float) step / dx));
                if (y != lastY) {
                    // x - sx is the last pixel of the finished run, because the current x already
                    // belongs to the new row.
                    g.fill(Math.min(start, x - sx), lastY, Math.max(start, x - sx) + 1, lastY + 1, c);
                    start = x;
                }
                lastY = y;
            }
            // Flushes the last run, which always ends at the endpoint.
            g.fill(Math.min(start, x1), lastY, Math.max(start, x1) + 1, lastY + 1, c);
            return;
        }
        int sy = y0 < y1 ? 1 : -1;
        int start = y0;
        int lastX = x0;
        for (int step = 1; step <= dy; step++) {
            int y = y0 + step * sy;
            int x = Math.round(x0 + (x1 - x0) * ((float) step / dy));
            if (x != lastX) {
                g.fill(lastX, Math.min(start, y - sy), lastX + 1, Math.max(start, y - sy) + 1, c);
                start = y;
            }
            lastX = x;
        }
        g.fill(lastX, Math.min(start, y1), lastX + 1, Math.max(start, y1) + 1, c);
    }

    static void dashed(GuiGraphics g, int x0, int y0, int x1, int y1, int dash, int c) {
        // Length is measured along the longer axis. dash is forced to at least 1 so the loop
        // always advances, and a zero-length segment draws a single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        int safe = Math.max(1, dash);
        if (steps == 0) {
            g.fill(x0, y0, x0 + 1, y0 + 1, c);
            return;
        }
        // Each dash spans dash positions, followed by an equal gap. With dash 3 over 10 steps,
        // dashes cover positions 0–2 and 6–8; a and b are those positions as fractions of the
        // segment.
        for (int start = 0; start <= steps; start += safe * 2) {
            int end = Math.min(steps, start + safe - 1);
            float a = start / (float) steps, b = end / (float) steps;
            line(g, Math.round(x0 + (x1 - x0) * a), Math.round(y0 + (y1 - y0) * a),
                    Math.round(x0 + (x1 - x0) * b), Math.round(y0 + (y1 - y0) * b), c);
        }
    }

    /** Solid integer disc. */
    static void disc(GuiGraphics g, int cx, int cy, int r, int c) {
        for (int y = -r; y <= r; y++) {
            // The row half-width comes from the circle equation and is truncated, for example r=3,
            // y=2 gives sqrt(5), which becomes 2.
            int h = (int) Math.sqrt(Math.max(0, r * r - y * y));
            g.fill(cx - h, cy + y, cx + h + 1, cy + y + 1, c);
        }
    }

    static void ring(GuiGraphics g, int cx, int cy, int r, int c) {
        if (r <= 0) return;
        int[] points = RING_POINTS.computeIfAbsent(r, CratePainter::buildRing);
        for (int i = 0; i < points.length; i += 2) {
            g.fill(cx + points[i], cy + points[i + 1], cx + points[i] + 1, cy + points[i + 1] + 1, c);
        }
    }

    private static int[] buildRing(int r) {
        // Sample count is 1.5×r but at least 16, so r=20 gives 30 samples. Only consecutive
        // samples that round to the same pixel are skipped.
        int steps = Math.max(16, r * 3 / 2);
        int[] temp = new int[steps * 2];
        int used = 0;
        int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
        for (int i = 0; i < steps; i++) {
            double angle = Math.PI * 2 * i / steps;
            int x = (int) Math.round(Math.cos(angle) * r);
            int y = (int) Math.round(Math.sin(angle) * r);
            if (x != lastX || y != lastY) {
                temp[used++] = x;
                temp[used++] = y;
                lastX = x;
                lastY = y;
            }
        }
        // Trims the buffer to the pairs actually kept, so ring() loops over real points only.
        int[] result = new int[used];
        System.arraycopy(temp, 0, result, 0, used);
        return result;
    }

    static void diamond(GuiGraphics g, int cx, int cy, int r, int c) {
        // Radius is at least 1, and each row's half-width shrinks by one per row away from the
        // centre.
        int safe = Math.max(1, r);
        for (int y = -safe; y <= safe; y++) {
            int h = safe - Math.abs(y);
            g.fill(cx - h, cy + y, cx + h + 1, cy + y + 1, c);
        }
    }

    static void triangle(GuiGraphics g, int cx, int top, int half, int h, int c) {
        // The apex row has width 0, a single pixel, and the rows widen linearly. half=4, h=4 gives
        // half-widths 0,1,2,3, so the last row stops short of half.
        int safe = Math.max(1, h);
        for (int row = 0; row < safe; row++) {
            int width = Math.max(0, Math.round((float) (half * row) / safe));
            g.fill(cx - width, top + row, cx + width + 1, top + row + 1, c);
        }
    }

    /** Rounded-rectangle fill. */
    static void rounded(GuiGraphics g, int x, int y, int w, int h, int r, int c) {
        // The radius is clamped to half the shorter side and is at least 1. Two overlapping cross
        // rectangles cover the body, and the loop adds the curved corner rows. With safe=3, the
        // insets for rows 0,1,2 are 3,1,1.
        int safe = Math.max(1, Math.min(r, Math.min(w, h) / 2));
        g.fill(x + safe, y, x + w - safe, y + h, c);
        g.fill(x, y + safe, x + w, y + h - safe, c);
        for (int yy = 0; yy < safe; yy++) {
            int inset = safe - (int) Math.sqrt(Math.max(0, safe * safe - (safe - yy) * (safe - yy)));
            g.fill(x + inset, y + yy, x + w - inset, y + yy + 1, c);
            g.fill(x + inset, y + h - yy - 1, x + w - inset, y + h - yy, c);
        }
    }

    static void progress(GuiGraphics g, int x, int y, int w, int h, double v, int bg, int fill) {
        // Values outside 0–1 are clamped, and the border uses the fill colour at alpha 150.
        double t = Mth.clamp(v, 0, 1);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + (int) Math.round(w * t), y + h, fill);
        border(g, x, y, w, h, alpha(fill, 150));
    }

    static void grid(GuiGraphics g, int x, int y, int w, int h, int spacing, int c) {
        // spacing must be positive, because zero would never advance these loops.
        for (int xx = x; xx < x + w; xx += spacing) g.fill(xx, y, xx + 1, y + h, c);
        for (int yy = y; yy < y + h; yy += spacing) g.fill(x, yy, x + w, yy + 1, c);
    }

    static void hex(GuiGraphics g, int cx, int cy, int r, int c) {
        // Vertices of a flat-topped hexagon, with r/2 truncated: r=5 puts the top edge from cx-2
        // to cx+2.
        int[] xs = {cx - r, cx - r / 2, cx + r / 2, cx + r, cx + r / 2, cx - r / 2};
        int[] ys = {cy, cy - r, cy - r, cy, cy + r, cy + r};
        for (int i = 0; i < 6; i++) line(g, xs[i], ys[i], xs[(i + 1) % 6], ys[(i + 1) % 6], c);
    }

    static int alpha(int rgb, int a) {
        // Replaces the alpha byte after clamping it to 0–255: alpha(0xFF123456, 150) gives
        // 0x96123456.
        return (Mth.clamp(a, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    static int mix(int first, int second, float ratio) {
        float t = Mth.clamp(ratio, 0, 1);
        // Interpolates each RGB channel linearly, ignores both input alphas and always returns an
        // opaque colour. mix(black, white, 0.5f) rounds 127.5 to 128 per channel and gives
        // 0xFF808080.
        int ar = (first >> 16) & 255, ag = (first >> 8) & 255, ab = first & 255;
        int br = (second >> 16) & 255, bg = (second >> 8) & 255, bb = second & 255;
        return (0xFF << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }
}
