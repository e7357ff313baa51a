package dev.frogs.stellarcrates.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers each player's client hello. A client counts as compatible only when it said the
 * server's protocol, CrateService.PROTOCOL.
 */
public final class ClientTracker {
    private final Map<UUID, Hello> clients = new ConcurrentHashMap<>();

    public void hello(UUID player, int protocol, boolean reducedMotion) {
        clients.put(player, new Hello(protocol));
    }

    public boolean hasCompatible(UUID player) {
        Hello hello = clients.get(player);
        return hello != null && hello.protocol() == CrateService.PROTOCOL;
    }

    public void remove(UUID player) {
        clients.remove(player);
    }

    public void clear() {
        clients.clear();
    }

    private record Hello(int protocol) {
    }
}
