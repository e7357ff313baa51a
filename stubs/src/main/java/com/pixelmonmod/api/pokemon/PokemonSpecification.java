// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.api.pokemon;

import java.util.List;
import java.util.function.Consumer;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

/** A parsed specification: an optional species plus requirements, each able to apply itself to a Pokémon. */
public final class PokemonSpecification {
    private final String text;
    private final Species species;
    private final List<Consumer<Pokemon>> requirements;

    PokemonSpecification(String text, Species species, List<Consumer<Pokemon>> requirements) {
        this.text = text;
        this.species = species;
        this.requirements = List.copyOf(requirements);
    }

    /** A new Pokémon of the species with every requirement applied; null when the text names no species. */
    public Pokemon create() {
        if (species == null) return null;
        Pokemon pokemon = new Pokemon(species);
        apply(pokemon);
        return pokemon;
    }

    /** Applies the requirements (not the species) in the order written. */
    public void apply(Pokemon pokemon) {
        requirements.forEach(requirement -> requirement.accept(pokemon));
    }

    @Override
    public String toString() {
        return text;
    }
}
