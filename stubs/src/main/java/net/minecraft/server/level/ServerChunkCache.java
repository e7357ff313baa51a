// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The flat world's chunks are always loaded; tickets are accepted and ignored. */
public class ServerChunkCache {
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
    }

    public CompletableFuture<Object> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(new ChunkPos(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }
}
