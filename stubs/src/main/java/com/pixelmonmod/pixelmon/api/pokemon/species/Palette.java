// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.species;

/** A texture palette: "none" (default), "shiny", or a special one a species offers. */
public record Palette(String name) {
    public String getName() {
        return name;
    }

    public static final String NONE = "none";
    public static final String SHINY = "shiny";
}
