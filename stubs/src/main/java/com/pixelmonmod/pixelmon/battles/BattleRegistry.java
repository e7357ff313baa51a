// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.pixelmonmod.pixelmon.battles.controller.BattleController;

import net.minecraft.world.entity.Entity;

/** The running battles. */
public final class BattleRegistry {
    private static final Map<Integer, BattleController> BATTLES = new ConcurrentSkipListMap<>();
    private static final AtomicInteger NEXT_INDEX = new AtomicInteger();

    private BattleRegistry() {
    }

    public static int nextIndex() {
        return NEXT_INDEX.getAndIncrement();
    }

    public static void registerBattle(BattleController battle) {
        BATTLES.put(battle.battleIndex(), battle);
    }

    public static void deRegisterBattle(BattleController battle) {
        BATTLES.remove(battle.battleIndex());
    }

    public static boolean inBattle(Entity entity) {
        return getBattle(entity) != null;
    }

    /** The running battle this entity takes part in, or null. */
    public static BattleController getBattle(Entity entity) {
        return BATTLES.values().stream().filter(b -> b.involves(entity)).findFirst().orElse(null);
    }

    /** Host hook ("battle win|lose"): ends this entity's current battle with a win or loss for its side. */
    public static boolean endBattle(Entity entity, boolean won) {
        BattleController battle = getBattle(entity);
        return battle != null && battle.endWith(entity.getUUID(), won);
    }
}
