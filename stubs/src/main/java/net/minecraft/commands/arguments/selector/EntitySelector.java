// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** What EntityArgument read: a player name (kind 'n') or a selector kind s, p, r, a. */
public class EntitySelector {
    private final String playerName;
    private final char kind;

    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    /** Online players the selector stands for, seen from the source (@p of a player source is that player). */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        ServerPlayer self = source.getEntity() instanceof ServerPlayer player ? player : null;
        return switch (kind) {
            case 'n' -> online.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(playerName)).limit(1).toList();
            case 's' -> self == null ? List.of() : List.of(self);
            case 'p' -> self != null ? List.of(self) : online.isEmpty() ? List.of() : List.of(online.getFirst());
            case 'r' -> online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            default -> List.copyOf(online);
        };
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but more than one was found");
        return found.getFirst();
    }

    @Override
    public String toString() { return kind == 'n' ? playerName : "@" + kind; }
}
