// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A 0..1 slider: a click sets the value from the click's x position. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    private void setValue(double next) {
        double old = value;
        value = Math.max(0.0D, Math.min(1.0D, next));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderContent(GuiGraphics graphics) {
        int handle = x + (int) (value * (width - 8));
        graphics.fill(handle, y, handle + 8, y + height, 0xFFC6C6C6);
    }
}
