// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokedex;

import java.util.Set;
import java.util.TreeSet;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

/** Which species (by dex number) a player has caught. */
public final class Pokedex {
    private final Set<Integer> caught = new TreeSet<>();

    public boolean hasCaught(Species species) {
        return species != null && caught.contains(species.getDex());
    }

    public void setCaught(int dex, boolean value) {
        if (value) caught.add(dex);
        else caught.remove(dex);
    }
}
