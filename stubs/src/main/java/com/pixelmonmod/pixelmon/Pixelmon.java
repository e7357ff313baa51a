// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon;

import com.pixelmonmod.pixelmon.init.PixelmonItems;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

/** Pixelmon's own event bus (battle events). Loading this class also registers Pixelmon's items. */
public final class Pixelmon {
    public static final IEventBus EVENT_BUS = new EventBus();

    static {
        init();
    }

    private Pixelmon() {
    }

    /** Host hook: makes sure Pixelmon's items (pixelmon:poke_ball, pixelmon:pixelmon_sprite) are registered. */
    public static void init() {
        PixelmonItems.POKE_BALL.getClass();
    }
}
