// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PokemonFactory {
    private PokemonFactory() {
    }

    public static Pokemon create(Species species) {
        return new Pokemon(species);
    }

    /**
     * Rebuilds a Pokémon from what Pokemon.writeToNBT wrote. Null when the tag names no known species;
     * an IllegalStateException when a value is malformed.
     */
    public static Pokemon create(CompoundTag tag, HolderLookup.Provider registries) {
        Species species = tag.contains("ndex", Tag.TAG_ANY_NUMERIC)
                ? PixelmonSpecies.fromDex(tag.getInt("ndex")).orElse(null)
                : PixelmonSpecies.fromName(tag.getString("Species")).orElse(null);
        if (species == null) return null;
        try {
            Pokemon pokemon = new Pokemon(species);
            pokemon.readFromNBT(tag);
            return pokemon;
        } catch (RuntimeException e) {
            throw new IllegalStateException("Malformed Pokémon data: " + e.getMessage(), e);
        }
    }
}
