// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

/** Individual values (0..31) and hyper-training marks per stat. */
public final class IVStore {
    private final int[] values = new int[BattleStatsType.values().length];
    private final boolean[] hyperTrained = new boolean[values.length];

    public void setStat(BattleStatsType stat, int value) {
        values[stat.ordinal()] = Math.max(0, Math.min(31, value));
    }

    public int getStat(BattleStatsType stat) {
        return values[stat.ordinal()];
    }

    public void setHyperTrained(BattleStatsType stat, boolean trained) {
        hyperTrained[stat.ordinal()] = trained;
    }

    public boolean isHyperTrained(BattleStatsType stat) {
        return hyperTrained[stat.ordinal()];
    }
}
