// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.species;

/** A species form; the base form's name is "". */
public record Form(String name) {
    public String getName() {
        return name;
    }
}
