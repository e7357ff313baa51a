// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;

/** The one client: current screen, font, sounds. GUI size is 960x540 (a 1920x1080 window at GUI scale 2). */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private int guiWidth = 960;
    private int guiHeight = 540;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
