// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** Immutable text style. Unset values are null and inherit from the parent component's style. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    private final TextColor color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;
    private final ClickEvent clickEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return Boolean.TRUE.equals(bold); }
    public boolean isItalic() { return Boolean.TRUE.equals(italic); }
    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }
    public boolean isStrikethrough() { return Boolean.TRUE.equals(strikethrough); }
    public boolean isObfuscated() { return Boolean.TRUE.equals(obfuscated); }
    public ClickEvent getClickEvent() { return clickEvent; }
    /**
     * Any style with every value unset counts as empty here because this compares by equals, while
     * Minecraft's isEmpty is true only for the EMPTY instance itself.
     */
    public boolean isEmpty() { return equals(EMPTY); }

    public Style withColor(TextColor value) { return new Style(value, bold, italic, underlined, strikethrough, obfuscated, clickEvent); }
    /**
     * A format colour becomes an unnamed RGB colour here, so serialize gives "#RRGGBB", while
     * Minecraft's TextColor.fromLegacyFormat keeps the format's name for serialize.
     */
    public Style withColor(ChatFormatting value) { return withColor(value == null || value.getColor() == null ? null : TextColor.fromRgb(value.getColor())); }
    public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent); }
    public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent); }
    public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent); }
    public Style withClickEvent(ClickEvent value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value); }

    /** A colour code replaces the colour, a format code sets its flag, reset gives EMPTY. */
    public Style applyLegacyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case RESET -> EMPTY;
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            // A colour code here keeps the bold, italic and other flags as they were, while
            // Minecraft's applyLegacyFormat sets them to false when it applies a colour.
            default -> withColor(formatting);
        };
    }

    /** This style's set values over the parent's. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + "}";
    }
}
