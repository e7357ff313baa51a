// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

import java.util.function.IntSupplier;
import java.util.function.IntBinaryOperator;

/** Derived stats; only HP is modelled: ((2 * base + iv + ev / 4) * level / 100) + level + 10. */
public final class PokemonStats {
    private final IntSupplier calculator;
    private final IntBinaryOperator changed;
    private int hp;

    /** changed(oldMaxHp, newMaxHp) is told after every recalculation (the Pokémon keeps its health in range). */
    public PokemonStats(IntSupplier calculator, IntBinaryOperator changed) {
        this.calculator = calculator;
        this.changed = changed;
        recalculateStats();
    }

    public void recalculateStats() {
        int old = hp;
        hp = calculator.getAsInt();
        changed.applyAsInt(old, hp);
    }

    public int getHP() {
        return hp;
    }
}
