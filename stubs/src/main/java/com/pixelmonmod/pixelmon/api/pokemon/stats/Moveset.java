// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

/** Up to four distinct known moves. Unknown and repeated names are dropped. */
public final class Moveset {
    private static final Map<String, String> KNOWN = new LinkedHashMap<>();

    static {
        PixelmonSpecies.getAll().forEach(species -> species.getMoves().forEach(Moveset::know));
        for (String move : new String[] {"Protect", "Substitute", "Hyper Beam", "Toxic", "Return", "Facade", "Surf",
                "Fly", "Thunder", "Ice Beam", "Earthquake", "Sleep Talk", "Shadow Ball", "Dazzling Gleam"}) {
            know(move);
        }
    }

    private final List<String> moves = new ArrayList<>();

    private static void know(String move) {
        KNOWN.putIfAbsent(key(move), move);
    }

    private static String key(String move) {
        return move.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "");
    }

    /** The move's canonical name, or null when the stand-in does not know it. */
    public static String canonical(String move) {
        return move == null ? null : KNOWN.get(key(move));
    }

    public void replaceWith(List<String> names) {
        moves.clear();
        for (String name : names) {
            String move = canonical(name);
            if (move != null && !moves.contains(move) && moves.size() < 4) moves.add(move);
        }
    }

    public int size() {
        return moves.size();
    }

    public List<String> getMoves() {
        return List.copyOf(moves);
    }

    @Override
    public String toString() {
        return String.join(", ", moves);
    }
}
