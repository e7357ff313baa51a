// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The online players. The host adds a player at login and removes it at logout. */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** Host: log a player in (joins its level). */
    public void add(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addPlayer(player);
    }

    /** Host: log a player out (leaves its level; hasDisconnected() becomes true). */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removePlayer(player);
        player.disconnect();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            if (overlay) player.displayClientMessage(message, true);
            else player.sendSystemMessage(message);
        }
    }
}
