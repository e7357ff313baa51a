// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** A server world: the flat blocks of Level plus entities by UUID, its players, time and weather fields, plains everywhere. */
public class ServerLevel extends Level {
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), Set.of());
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final WorldBorder worldBorder = new WorldBorder();
    public long dayTime = 6000L;
    public boolean raining;
    public boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /** Host side of login/logout and cross-level teleports. */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    /** Posts EntityJoinLevelEvent; a cancelled join leaves the entity out. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || entity.isRemoved()) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Called by Entity.discard(). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        if (entity != null) return entity;
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    /** A snapshot: players, then the other entities in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(players);
        synchronized (entities) {
            all.addAll(entities.values());
        }
        return all;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        // Nothing is sent here and the given count is returned, while Minecraft returns the number
        // of players the particles were sent to.
        return count;
    }

    public long getDayTime() {
        return dayTime;
    }

    public int getMoonPhase() {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gives plains here, while Minecraft looks up the biome stored at that
        // position.
        return PLAINS;
    }
}
