// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.LoggerFactory;

/** The server: the thread that ticks it is the server thread; execute() queues work for the next tick. */
public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private volatile Thread serverThread = Thread.currentThread();
    private final Commands commands = new Commands();
    private Consumer<Component> console = text -> LoggerFactory.getLogger(MinecraftServer.class).info(text.getString());

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server console as a command source. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, console);
    }

    /** Host: where console feedback goes. */
    public void setConsole(Consumer<Component> output) {
        console = output;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Host: one server tick on the calling thread (which becomes the server thread): queued tasks, then ServerTickEvent.Post. */
    public void tick() {
        serverThread = Thread.currentThread();
        // Only the tasks queued before this tick; work they queue runs next tick.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException error) {
                LoggerFactory.getLogger(MinecraftServer.class).error("Server task failed", error);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Host: tasks waiting for the next tick. */
    public int pendingTasks() {
        return tasks.size();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public HolderLookup.Provider registryAccess() {
        return overworld().registryAccess();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }
}
