// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    /** Adds a sibling; returns this. */
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The given style's set values over this component's style; returns this. */
    public MutableComponent withStyle(Style applied) {
        style = applied.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyLegacyFormat(format);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent c && contents.equals(c.contents)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * Unlike Minecraft's own toString, which wraps both in one bracket labelled "style=" and
     * "siblings=", this stub prints the style in brackets and then the bare sibling list.
     */
    @Override
    public String toString() {
        return contents + (style.isEmpty() ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
