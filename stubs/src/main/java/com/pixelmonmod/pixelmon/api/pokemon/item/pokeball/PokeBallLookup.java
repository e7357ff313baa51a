// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

/** Result of PokeBallRegistry.getPokeBall: the ball, or nothing for an unknown name. */
public final class PokeBallLookup {
    private final String requested;
    private final PokeBall ball;

    PokeBallLookup(String requested, PokeBall ball) {
        this.requested = requested;
        this.ball = ball;
    }

    public PokeBall getOrThrow() {
        if (ball == null) throw new IllegalArgumentException("Unknown Poké Ball type: " + requested);
        return ball;
    }
}
