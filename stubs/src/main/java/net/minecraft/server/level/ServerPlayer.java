// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

/**
 * A logged-in player. Chat lands in messages (drainMessages());
 * the op level answers hasPermissions; pick() returns what the host set with setPick.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> messages = new ArrayList<>();
    public Component menuTitle;
    private int permissionLevel;
    private int containerCounter;
    private volatile boolean disconnected;
    private HitResult pick = new HitResult(HitResult.Type.MISS);
    private ClientInformation clientInformation = ClientInformation.createDefault();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public synchronized void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (!actionBar) sendSystemMessage(message);
    }

    /** Host: the chat lines received since the last drain. */
    public synchronized List<Component> drainMessages() {
        List<Component> drained = List.copyOf(messages);
        messages.clear();
        return drained;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** Host: op level 0..4. */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Host (via PlayerList.remove). */
    public void disconnect() {
        disconnected = true;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    /** Builds the provider's menu with the next container id; it stays in containerMenu until closed. */
    public void openMenu(MenuProvider provider) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        menuTitle = containerMenu == null ? null : provider.getDisplayName();
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        menuTitle = null;
    }

    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        return pick;
    }

    /** Host: what pick() returns (e.g. new BlockHitResult(pos)). */
    public void setPick(HitResult hit) {
        this.pick = hit;
    }

    public void drop(ItemStack stack, boolean throwRandomly) {
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        if (level != serverLevel()) {
            serverLevel().removePlayer(this);
            setLevel(level);
            level.addPlayer(this);
        }
        moveTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }
}
