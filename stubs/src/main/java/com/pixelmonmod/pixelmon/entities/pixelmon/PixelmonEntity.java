// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.entities.pixelmon;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A Pokémon in the world. */
public class PixelmonEntity extends Mob {
    public static final EntityType<PixelmonEntity> TYPE = new EntityType<>("pixelmon:pixelmon", PixelmonEntity::new);

    private Pokemon pokemon;

    public PixelmonEntity(EntityType<PixelmonEntity> type, Level level) {
        super(type, level);
    }

    public PixelmonEntity(Level level, Pokemon pokemon) {
        super(TYPE, level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
