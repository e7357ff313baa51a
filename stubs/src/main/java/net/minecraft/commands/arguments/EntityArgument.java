// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A player name or one of @s, @p, @r and (for several players) @a; resolved against the online players when read. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // This stub checks no permission, while Minecraft refuses @ selectors to sources below
        // permission level 2.
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') throw reader.error("Missing selector type after '@'");
            char kind = reader.read();
            // Only @s, @p, @r and @a are read here, while Minecraft also accepts @e.
            if ("spra".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw reader.error("Unknown or unsupported selector '@" + kind + "'");
            }
            // This stub rejects any bracketed options, while Minecraft accepts selector options
            // such as [distance=..5].
            if (reader.canRead() && reader.peek() == '[') throw reader.error("Selector options are not supported");
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw reader.error("Only one player is allowed, but the selector allows more than one");
            }
            return new EntitySelector(null, kind);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw reader.error("Expected a player name or selector");
        return new EntitySelector(name, 'n');
    }
}
