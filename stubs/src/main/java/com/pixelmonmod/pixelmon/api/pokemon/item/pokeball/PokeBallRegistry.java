// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The ball types, found by name ignoring case, a "pixelmon:" prefix and '_'/'-'/spaces (e.g. "Great Ball"). */
public final class PokeBallRegistry {
    private static final Map<String, PokeBall> BALLS = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"poke_ball", "great_ball", "ultra_ball", "master_ball", "premier_ball",
                "luxury_ball", "heal_ball", "quick_ball", "dusk_ball", "net_ball", "dive_ball", "timer_ball",
                "repeat_ball", "nest_ball", "safari_ball", "cherish_ball", "friend_ball", "level_ball", "love_ball",
                "lure_ball", "moon_ball", "fast_ball", "heavy_ball", "sport_ball", "dream_ball", "beast_ball",
                "park_ball"}) {
            BALLS.put(key(name), new PokeBall(name));
        }
    }

    private PokeBallRegistry() {
    }

    private static String key(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("pixelmon:")) key = key.substring("pixelmon:".length());
        return key.replaceAll("[\\s_-]", "");
    }

    public static PokeBallLookup getPokeBall(String name) {
        return new PokeBallLookup(name, name == null ? null : BALLS.get(key(name)));
    }
}
