/*
 * Wires the server-side and client-side mods into one process, each on its own mod event bus, and
 * then drives them through game-bus events, commands, menu clicks, screen input and loopback
 * payloads. Each call to line dispatches on the first word, prints any exception as a "!" line,
 * ticks the server until queued and background work has gone quiet, and then reports. The report
 * compares each player's inventory text, menu text and the client screen text with what it printed
 * last, so only changes reach the output. The current player is shared by every action that acts
 * "as" someone, and login, as and logout set or clear it.
 */
package dev.frogs.stellarcrates.example;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.client.StellarCratesClient;
import dev.frogs.stellarcrates.network.CacheStatePayload;
import dev.frogs.stellarcrates.service.CrateService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.Loopback;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * The host's part, as NeoForge and Minecraft would do it: loads both mods into the stand-in host,
 * starts the server and turns typed lines into what a player, the console or the client does.
 * Everything a player sees is handed to the output, one line each.
 */
public final class ExampleHost {
    /**
     * Receives every output line, including the "[console]" lines from the server console sink set
     * in the constructor.
     */
    private final Consumer<String> out;
    private final MinecraftServer server = new MinecraftServer();
    /**
     * Keys are lower-cased names, so player("ADA") and player("ada") find the same entry; logout
     * removes the entry.
     */
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /**
     * Holds the last menu text printed per player, where a null value means "closed was printed"
     * and a missing key means nothing has been printed yet; report relies on that difference.
     */
    private final Map<ServerPlayer, Object> menus = new LinkedHashMap<>();
    /**
     * Holds the last printed inventory list per player as its String.valueOf text, which is
     * compared as a whole string to decide whether to print again.
     */
    private final Map<ServerPlayer, String> inventories = new LinkedHashMap<>();
    /**
     * Target of slash lines and of slot, look, use, hit, interact, send and battle; login and as
     * set it, and logout clears it when that player leaves.
     */
    private ServerPlayer current;
    /**
     * Starts empty, so the first report always prints the screen, because the shown text is never
     * empty ("closed" or a class name).
     */
    private String lastScreen = "";
    /**
     * Once set by stop, line no longer settles and Main stops reading input.
     */
    private boolean stopped;

    /**
     * The order is config folder first, then both mods, then payload registration for each side,
     * and then the commands, permission nodes and server-started events on the game bus. It ends
     * with a settle so that startup storage work has finished before the first line runs.
     */
    public ExampleHost(Path configDir, Consumer<String> out) {
        this.out = out;
        FMLPaths.CONFIGDIR.set(configDir);
        EventBus serverMods = new EventBus();
        EventBus clientMods = new EventBus();
        new StellarCrates(serverMods);
        new StellarCratesClient(clientMods);
        NeoForge.EVENT_BUS.register(StellarCratesClient.Events.class);
        serverMods.post(new RegisterPayloadHandlersEvent(Dist.DEDICATED_SERVER));
        clientMods.post(new RegisterPayloadHandlersEvent(Dist.CLIENT));
        server.setConsole(text -> out.accept("[console] " + text.getString()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        settle();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean stopped() {
        return stopped;
    }

    /** Runs one typed line, then ticks until the queued work settles. */
    public void line(String line) {
        // Splitting a blank line gives one empty word, which the "" case ignores; a missing
        // argument throws an index exception that the catch below prints.
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                // The words are positional: "login Ada client caches" adds the cache client, while
                // "login Ada caches" adds neither, because word 2 must be "client".
                case "login" -> login(words[1], words.length > 2 && words[2].equals("client"), words.length > 3 && words[3].equals("caches"));
                case "logout" -> logout(words[1]);
                case "as" -> current = need(words[1]);
                case "op" -> need(words[1]).setPermissionLevel(Integer.parseInt(words[2]));
                // Runs the rest of the line with a null player, which command reports as
                // "console"; a leading slash is optional.
                case "console" -> command(null, line.trim().substring("console".length()).trim());
                case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "key" -> screen().keyPressed(Integer.parseInt(words[1]), 0, 0);
                // substring(4) drops the keyword "type", and each remaining character, spaces
                // included, goes to the open screen.
                case "type" -> line.trim().substring(4).trim().chars().forEach(c -> screen().charTyped((char) c, 0));
                case "screenshot" -> ImageIO.write(GuiGraphics.render(screen()), "png", new File(words[1]));
                case "slot" -> slot(Integer.parseInt(words[1]));
                case "look" -> current().setPick(new BlockHitResult(pos(words)));
                case "use" -> use(pos(words));
                case "hit" -> hit(pos(words));
                case "interact" -> interact(Integer.parseInt(words[1]));
                // The split is limited to three parts so the JSON keeps its spaces; with no JSON
                // given, the payload is built from "{}".
                case "send" -> send(words[1], line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "{}");
                case "battle" -> BattleRegistry.endBattle(current(), words[1].equals("win"));
                case "tick" -> { for (int i = Integer.parseInt(words[1]); i > 0; i--) server.tick(); }
                case "stop" -> stop();
                default -> {
                    // Only lines beginning with "/" become player commands, sent as the current
                    // player with the slash stripped later.
                    if (!words[0].startsWith("/")) throw new IllegalArgumentException("Unknown line: " + words[0]);
                    command(current(), line.trim());
                }
            }
        } catch (Exception failure) {
            // Falls back to the exception's own text when it has no message, so a failure always
            // prints something.
            out.accept("! " + (failure.getMessage() == null ? failure : failure.getMessage()));
        }
        // Reporting still runs after stop, so the "[server] stopped" line and any final output
        // appear together.
        if (!stopped) settle();
        report();
    }

    public void login(String name, boolean client, boolean caches) {
        // The UUID is derived from "OfflinePlayer:" plus the name, so the same name gets the same
        // UUID in every run.
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        players.put(name.toLowerCase(Locale.ROOT), player);
        server.getPlayerList().add(player);
        current = player;
        if (client) {
            // Only "client" logins attach to the loopback, so only they see screens and client
            // payloads; the cache handler is registered before LoggingIn is posted.
            Loopback.attachClient(player);
            if (caches) cacheClient();
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.accept("[" + name + "] joined" + (client ? " with the client mod" + (caches ? " and the cache client" : "") : ""));
    }

    /**
     * A stand-in for the cache client, a client mod outside this project: it registers its side of
     * stellar_caches:state, so the server sends it world, encounter and studio states, which show in full as its
     * payload lines; it draws nothing, and its answers are typed with send CacheActionPayload. Once added, it
     * stays in the one client for the rest of the run.
     */
    private static void cacheClient() {
        new RegisterPayloadHandlersEvent(Dist.CLIENT).registrar("1").optional()
                .playToClient(CacheStatePayload.TYPE, CacheStatePayload.STREAM_CODEC, (state, context) -> { });
    }

    private void logout(String name) {
        ServerPlayer player = need(name);
        // The logout event is posted while the player is still in the player list; client teardown
        // happens only when this player is the attached client.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        players.remove(name.toLowerCase(Locale.ROOT));
        if (Loopback.clientPlayer() == player) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Loopback.attachClient(null);
            Minecraft.getInstance().setScreen(null);
        }
        if (current == player) current = null;
        out.accept("[" + name + "] left");
    }

    private void command(ServerPlayer player, String line) throws CommandSyntaxException {
        String who = player == null ? "console" : player.getGameProfile().getName();
        // Each command reply is printed as "[name] > text", or "[console] > text" when there is no
        // player.
        CommandSourceStack source = new CommandSourceStack(server, player, text -> out.accept("[" + who + "] > " + text.getString()));
        server.getCommands().getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
    }

    private void click(double x, double y) {
        // mouseClicked returning false means no widget took the click, which is reported rather
        // than thrown.
        if (!screen().mouseClicked(x, y, 0)) out.accept("! nothing to click at " + x + " " + y);
    }

    private void slot(int index) {
        AbstractContainerMenu menu = current().containerMenu;
        if (menu == null) throw new IllegalStateException("No menu is open");
        // Acts as a left-button pickup click on the given menu slot index for the current player.
        menu.clicked(index, 0, ClickType.PICKUP, current());
    }

    private void use(BlockPos pos) {
        ServerPlayer player = current();
        // Nothing else happens on a right-click; the only visible effect is the line printed when
        // a listener cancels the event.
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
        if (event.isCanceled()) out.accept("[" + name(player) + "] use was handled by a mod");
    }

    private void hit(BlockPos pos) {
        ServerPlayer player = current();
        // A cancelled START left-click stops the sequence before any break event, so the block is
        // then never removed.
        PlayerInteractEvent.LeftClickBlock click = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.LeftClickBlock(player, pos, PlayerInteractEvent.LeftClickBlock.Action.START));
        if (click.isCanceled()) {
            out.accept("[" + name(player) + "] hit was handled by a mod");
            return;
        }
        BlockEvent.BreakEvent breaking = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, player));
        if (breaking.isCanceled()) out.accept("[" + name(player) + "] the block cannot be broken");
        else {
            // The block becomes air only when no listener cancelled the break event.
            player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            out.accept("[" + name(player) + "] broke the block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
    }

    private void interact(int id) {
        ServerPlayer player = current();
        // The entity is looked up by numeric id in the current player's server level; an unknown
        // id throws and is printed.
        Entity target = player.serverLevel().getEntity(id);
        if (target == null) throw new IllegalArgumentException("No entity " + id);
        ICancellableEvent event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        if (event.isCanceled()) out.accept("[" + name(player) + "] interaction was handled by a mod");
    }

    /** A server-bound payload as a client outside this project would send it, built from JSON. */
    private void send(String type, String json) throws ClassNotFoundException {
        // A bare simple name is resolved in the mod's network package, so "CacheActionPayload" and
        // its full class name both work. If the class is not a CustomPacketPayload, the cast fails
        // and the catch in line prints it.
        String name = type.contains(".") ? type : "dev.frogs.stellarcrates.network." + type;
        CustomPacketPayload payload = (CustomPacketPayload) new Gson().fromJson(json, Class.forName(name));
        Loopback.receiveOnServer(current(), payload);
    }

    private void stop() {
        // The stopping event goes out before the flag is set; the server itself is never ticked
        // again from line.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        stopped = true;
        out.accept("[server] stopped");
    }

    private void settle() {
        // Storage work runs on the mod's own threads and hops back through execute(): tick until
        // nothing is queued and none of those threads is working, a few checks in a row.
        for (int idle = 0, ticks = 0; idle < 8 && ticks < 5000; ticks++) {
            server.tick();
            // Threads first: finished storage work has queued its hop to the server before it goes idle.
            idle = modThreadsBusy() || server.pendingTasks() > 0 ? 0 : idle + 1;
            try {
                Thread.sleep(3);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and returns without waiting any further.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean modThreadsBusy() {
        // Work queued for a storage thread that has not woken yet, or one waiting for the database, counts too.
        try {
            Map<String, Object> storage = CrateService.storage().diagnostics();
            // The casts expect both diagnostics values to be Integers; any storage that is queued
            // or active counts as busy.
            if ((int) storage.get("queueDepth") > 0 || (int) storage.get("activeThreads") > 0) return true;
        } catch (IllegalStateException notRunning) {
            // No storage: only the threads below can be busy.
        }
        // Threads with these name prefixes count as busy only while RUNNABLE or BLOCKED; waiting
        // or sleeping threads count as idle.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> (thread.getName().startsWith("StellarCrates-") || thread.getName().startsWith("HikariPool"))
                        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED));
    }

    /** Prints what players saw since the last line: chat, payloads, menus and the client screen. */
    private void report() {
        for (ServerPlayer player : players.values()) {
            // Drains each player's chat, so every message is printed once.
            for (Component message : player.drainMessages()) out.accept("[" + name(player) + "] " + message.getString());
            List<String> items = new ArrayList<>();
            for (ItemStack stack : player.getInventory().items) {
                if (!stack.isEmpty()) items.add(stack.getCount() + " " + stack.getHoverName().getString());
            }
            // The missing-key default is "[]", so a new player with an empty inventory prints
            // nothing until an item arrives.
            if (!String.valueOf(items).equals(inventories.getOrDefault(player, "[]"))) out.accept("[" + name(player) + "] inventory: " + items);
            inventories.put(player, String.valueOf(items));
            AbstractContainerMenu menu = player.containerMenu;
            // Skips players whose menu is absent now and whose recorded value is null or missing.
            // A menu opening then prints its text, and closing prints "closed" once and records
            // null, so later empty reports stay silent.
            if (menus.get(player) != menu || menu != null) {
                String shown = menu == null ? null : menu(player, menu);
                if (menus.containsKey(player) ? !String.valueOf(menus.get(player)).equals(String.valueOf(shown)) : shown != null)
                    out.accept("[" + name(player) + "] menu: " + (shown == null ? "closed" : shown));
                menus.put(player, shown);
            }
        }
        for (Loopback.Sent sent : Loopback.drain()) {
            String payload = sent.payload().toString();
            // "<-" marks a payload to the client and "->" one to the server. Text over 300
            // characters is cut with an ellipsis, except a CacheStatePayload, which always prints
            // in full.
            out.accept("[" + (sent.player() == null ? "?" : name(sent.player())) + "] " + (sent.toClient() ? "<- " : "-> ")
                    + (payload.length() > 300 && !(sent.payload() instanceof CacheStatePayload) ? payload.substring(0, 300) + "…" : payload)
                    + (sent.delivered() ? "" : " (not delivered: " + sent.note() + ")"));
        }
        Screen screen = Minecraft.getInstance().screen;
        String shown = screen == null ? "closed" : screen(screen);
        if (!shown.equals(lastScreen)) out.accept("[screen] " + shown);
        lastScreen = shown;
    }

    private static String menu(ServerPlayer player, AbstractContainerMenu menu) {
        List<String> slots = new ArrayList<>();
        for (Slot slot : menu.slots) {
            String name = slot.getItem().getHoverName().getString();
            // Lists only slots indexed below 54 that hold a non-empty item with a non-blank name,
            // for example "Gem Crate [0=Stock Gem]".
            if (slot.index < 54 && !slot.getItem().isEmpty() && !name.isBlank()) slots.add(slot.index + "=" + name);
        }
        return (player.menuTitle == null ? "" : player.menuTitle.getString()) + " " + slots;
    }

    private static String screen(Screen screen) {
        // Builds text such as a simple class name, the quoted title, and each visible widget as
        // [label @x,y]; hidden widgets are left out.
        StringBuilder text = new StringBuilder(screen.getClass().getSimpleName()).append(" \"").append(screen.getTitle().getString()).append('"');
        for (AbstractWidget widget : screen.children()) {
            if (widget.visible) text.append(" [").append(widget.getMessage().getString()).append(" @").append(widget.getX()).append(',').append(widget.getY()).append(']');
        }
        return text.toString();
    }

    private ServerPlayer need(String name) {
        ServerPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    private ServerPlayer current() {
        // Thrown before any action that needs a player, and printed by the catch in line.
        if (current == null) throw new IllegalStateException("No current player: use login NAME or as NAME");
        return current;
    }

    private static Screen screen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    private static BlockPos pos(String[] words) {
        // Reads words 1 to 3 as x, y and z; non-numbers or missing words throw and are printed.
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }
}
