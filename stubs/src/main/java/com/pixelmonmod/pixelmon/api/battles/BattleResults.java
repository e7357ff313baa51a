// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.battles;

public enum BattleResults {
    VICTORY, DEFEAT, DRAW
}
