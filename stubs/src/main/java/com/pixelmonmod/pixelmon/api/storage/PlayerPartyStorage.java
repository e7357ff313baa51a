// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.UUID;

import com.pixelmonmod.pixelmon.api.pokedex.Pokedex;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

/** A player's party; overflow goes to the player's PC. Received Pokémon are marked caught unless "undexable". */
public class PlayerPartyStorage extends PartyStorage {
    /** Public so that PixelmonBridge.hasCaught's reflective lookup ("playerPokedex" then hasCaught(Species)) finds it. */
    public final Pokedex playerPokedex = new Pokedex();

    private final PCStorage pc;

    public PlayerPartyStorage(UUID player, PCStorage pc) {
        super(player);
        this.pc = pc;
    }

    /** Party first, then PC; null when both are full. */
    public StoragePosition addAndGetPosition(Pokemon pokemon) {
        int slot = getFirstEmptyPosition();
        StoragePosition position = slot >= 0 ? new StoragePosition(-1, slot) : pc.add(pokemon);
        if (position == null) return null;
        if (slot >= 0) set(slot, pokemon);
        if (!pokemon.hasFlag("undexable") && pokemon.getSpecies() != null) {
            playerPokedex.setCaught(pokemon.getSpecies().getDex(), true);
        }
        return position;
    }
}
