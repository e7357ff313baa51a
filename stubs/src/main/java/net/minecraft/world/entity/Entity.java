// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity keeps what is set on it: position, rotation, tags, persistent data, name, flags and the tag it was loaded from. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private final Set<String> tags = new LinkedHashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final CompoundTag data = new CompoundTag();
    private Component customName;
    private boolean shiftKeyDown, removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level instanceof ServerLevel server ? server.getServer() : null; }

    public HolderLookup.Provider registryAccess() { return level.registryAccess(); }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public CompoundTag getPersistentData() { return persistentData; }

    /** Merges the tag into what this entity was loaded with (see loadedData()). */
    public void load(CompoundTag tag) { data.merge(tag); }

    /** Host: everything load() was given. */
    public CompoundTag loadedData() { return data; }

    public void discard() {
        removed = true;
        if (level instanceof ServerLevel server) server.removeEntity(this);
    }

    public boolean isRemoved() { return removed; }

    public boolean isAlive() { return !removed; }

    public boolean isSpectator() { return false; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /**
     * Ignores its argument here. Minecraft's Entity keeps the flag and reports it through
     * isInvulnerable.
     */
    public void setInvulnerable(boolean invulnerable) {}

    /**
     * Ignores its argument here. Minecraft's Entity stores the no-gravity flag and reports it
     * through isNoGravity.
     */
    public void setNoGravity(boolean noGravity) {}

    public void setCustomName(Component name) { this.customName = name; }

    public Component getCustomName() { return customName; }

    /**
     * Ignores its argument here. Minecraft's Entity stores this flag and reports it through
     * isCustomNameVisible.
     */
    public void setCustomNameVisible(boolean visible) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + (customName == null ? type : customName.getString())
                + " @ " + String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
