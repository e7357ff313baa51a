// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Party and PC of each player, by UUID, made on first use. */
public final class StorageProxy {
    private static final Map<UUID, PlayerPartyStorage> PARTIES = new ConcurrentHashMap<>();
    private static final Map<UUID, PCStorage> PCS = new ConcurrentHashMap<>();
    private static volatile int pcBoxes = 30;

    private StorageProxy() {
    }

    public static PlayerPartyStorage getPartyNow(ServerPlayer player) {
        return getParty(player.getUUID());
    }

    public static PCStorage getPCForPlayerNow(ServerPlayer player) {
        return getPC(player.getUUID());
    }

    public static PlayerPartyStorage getParty(UUID player) {
        return PARTIES.computeIfAbsent(player, id -> new PlayerPartyStorage(id, getPC(id)));
    }

    public static PCStorage getPC(UUID player) {
        return PCS.computeIfAbsent(player, id -> new PCStorage(pcBoxes));
    }
}
