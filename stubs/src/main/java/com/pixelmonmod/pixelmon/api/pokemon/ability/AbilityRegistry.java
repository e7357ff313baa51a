// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.ability;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** The abilities of the stand-in's species, found by name ignoring case, spaces, '_' and '-'. */
public final class AbilityRegistry {
    private static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"Overgrow", "Chlorophyll", "Blaze", "Solar Power", "Torrent", "Rain Dish",
                "Static", "Lightning Rod", "Cute Charm", "Competitive", "Friend Guard", "Intimidate", "Flash Fire",
                "Justified", "Synchronize", "Inner Focus", "Magic Guard", "Swift Swim", "Rattled", "Limber",
                "Imposter", "Run Away", "Adaptability", "Anticipation", "Immunity", "Thick Fat", "Gluttony", "Swarm",
                "Technician", "Light Metal", "Trace", "Telepathy", "Levitate", "Marvel Scale", "Steadfast",
                "Disguise", "Pressure"}) {
            NAMES.put(key(name), name);
        }
    }

    private AbilityRegistry() {
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "");
    }

    public static Optional<Ability> getNewAbility(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(NAMES.get(key(name))).map(Ability::new);
    }
}
