// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.UUID;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

/** A player's PC: boxes of BOX_SIZE slots, empty slots null. */
public class PCStorage {
    public static final int BOX_SIZE = 30;

    private final UUID uuid;
    private final Pokemon[][] boxes;

    public PCStorage(UUID uuid, int boxCount) {
        this.uuid = uuid;
        this.boxes = new Pokemon[Math.max(0, boxCount)][BOX_SIZE];
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getBoxCount() {
        return boxes.length;
    }

    public Pokemon get(int box, int slot) {
        return boxes[box][slot];
    }

    public void set(int box, int slot, Pokemon pokemon) {
        boxes[box][slot] = pokemon;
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
