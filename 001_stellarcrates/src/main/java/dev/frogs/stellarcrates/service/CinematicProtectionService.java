package dev.frogs.stellarcrates.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps players safe while a full-screen crate cinematic covers their view. Each protected player
 * has a deadline in epoch milliseconds; CinematicProtectionEvents blocks harm and interaction while
 * it lies ahead.
 */
public final class CinematicProtectionService {
    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

    private CinematicProtectionService() {
    }

    public static void start(MinecraftServer server) {
        UNTIL.clear();
    }

    /**
     * Safe to call when start never ran.
     */
    public static void stop() {
        UNTIL.clear();
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        UNTIL.values().removeIf(until -> until <= now);
    }

    /**
     * Protects the player until release or releaseAfter.
     */
    public static void activate(ServerPlayer player) {
        UNTIL.put(player.getUUID(), Long.MAX_VALUE);
    }

    public static void release(ServerPlayer player) {
        UNTIL.remove(player.getUUID());
    }

    public static void releaseAfter(ServerPlayer player, long delayMillis) {
        UNTIL.put(player.getUUID(), System.currentTimeMillis() + delayMillis);
    }

    public static boolean active(ServerPlayer player) {
        Long until = UNTIL.get(player.getUUID());
        return until != null && System.currentTimeMillis() < until;
    }
}
