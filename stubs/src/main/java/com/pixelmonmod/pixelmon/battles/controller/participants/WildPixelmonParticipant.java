// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

/** Wild Pokémon; the first one is the participant's entity. */
public class WildPixelmonParticipant extends BattleParticipant {
    private final PixelmonEntity[] pokemon;

    public WildPixelmonParticipant(PixelmonEntity... pokemon) {
        this.pokemon = pokemon.clone();
    }

    @Override
    public PixelmonEntity getEntity() {
        return pokemon.length == 0 ? null : pokemon[0];
    }
}
