// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command: a player, or the console when {@code player} is null (console holds op level 4).
 * Every message sent to the source is handed to the host's output sink.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.output = output == null ? message -> {} : output;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return player; }
    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public String getTextName() { return player != null ? player.getGameProfile().getName() : "Server"; }

    public boolean hasPermission(int level) { return player != null ? player.hasPermissions(level) : level <= 4; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        output.accept(text);
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
