// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

/** Effort values (0..252) per stat. */
public final class EVStore {
    private final int[] values = new int[BattleStatsType.values().length];

    public void setStat(BattleStatsType stat, int value) {
        values[stat.ordinal()] = Math.max(0, Math.min(252, value));
    }

    public int getStat(BattleStatsType stat) {
        return values[stat.ordinal()];
    }
}
