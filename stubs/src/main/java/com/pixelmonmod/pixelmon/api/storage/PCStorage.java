// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

/** A player's PC: boxes of BOX_SIZE slots, empty slots null. */
public class PCStorage {
    public static final int BOX_SIZE = 30;

    private final Pokemon[][] boxes;

    public PCStorage(int boxCount) {
        this.boxes = new Pokemon[Math.max(0, boxCount)][BOX_SIZE];
    }

    /** Every slot of every box, in order (empty slots null). */
    public Pokemon[] getAll() {
        Pokemon[] all = new Pokemon[boxes.length * BOX_SIZE];
        for (int box = 0; box < boxes.length; box++) System.arraycopy(boxes[box], 0, all, box * BOX_SIZE, BOX_SIZE);
        return all;
    }

    /** The first empty slot, or null when the PC is full. */
    public StoragePosition getFirstEmptyPosition() {
        for (int box = 0; box < boxes.length; box++) {
            for (int slot = 0; slot < BOX_SIZE; slot++) {
                if (boxes[box][slot] == null) return new StoragePosition(box, slot);
            }
        }
        return null;
    }

    /** Puts the Pokémon in the first empty slot; null when full. */
    public StoragePosition add(Pokemon pokemon) {
        StoragePosition position = getFirstEmptyPosition();
        if (position != null) boxes[position.box][position.order] = pokemon;
        return position;
    }
}
