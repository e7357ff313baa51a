// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.chat;

/** A 24-bit RGB text colour. */
public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }

    /** "#RRGGBB". */
    public String serialize() { return String.format("#%06X", value); }

    @Override
    public boolean equals(Object other) { return other instanceof TextColor color && color.value == value; }

    @Override
    public int hashCode() { return value; }

    @Override
    public String toString() { return serialize(); }
}
