// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.UUID;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

/** A party of six slots (index 0..5), empty slots null. */
public class PartyStorage {
    public static final int SIZE = 6;

    private final Pokemon[] slots = new Pokemon[SIZE];

    public PartyStorage(UUID uuid) {
    }

    public void set(int slot, Pokemon pokemon) {
        slots[slot] = pokemon;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < SIZE ? slots[slot] : null;
    }

    /** A copy of the six slots. */
    public Pokemon[] getAll() {
        return slots.clone();
    }

    /** The first empty slot, or -1 when full. */
    public int getFirstEmptyPosition() {
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    public int countPokemon() {
        int count = 0;
        for (Pokemon pokemon : slots) {
            if (pokemon != null) count++;
        }
        return count;
    }
}
