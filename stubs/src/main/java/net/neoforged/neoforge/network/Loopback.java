// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Not a NeoForge class: the stand-in's network. Server and client share one JVM; the client mod is attached to at
 * most one player's connection. A payload is encoded with the sender side's registered codec and decoded with the
 * receiver side's, then the receiver's handler runs. Every send is recorded for the host.
 */
public final class Loopback {
    /** One recorded send. delivered: the receiver's handler ran; note: why not, or what failed. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload, boolean toClient, boolean delivered, String note) {}

    private record Key(Dist side, boolean toClient, ResourceLocation id) {}

    private record Channel(StreamCodec<RegistryFriendlyByteBuf, Object> codec, IPayloadHandler<Object> handler) {}

    private record Context(ServerPlayer player, boolean server) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            MinecraftServer host = server && player != null ? player.getServer() : null;
            if (host == null) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            host.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }
    }

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(Loopback.class);
    private static final Map<Key, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final List<Sent[]> SENT = new ArrayList<>(); // slots in send order, filled when the send ends
    private static volatile ServerPlayer client;

    private Loopback() {}

    /** Host: the client mod now plays as this player (replacing any earlier one); null detaches it. */
    public static void attachClient(ServerPlayer player) { client = player; }

    public static ServerPlayer clientPlayer() { return client; }

    /** Host: the recorded sends since the last call, oldest first. */
    public static List<Sent> drain() {
        synchronized (SENT) {
            List<Sent> out = new ArrayList<>();
            while (!SENT.isEmpty() && SENT.getFirst()[0] != null) out.add(SENT.removeFirst()[0]);
            return out;
        }
    }

    /** Host: a server-bound payload from a client outside this project; it writes the server's wire format. */
    public static void receiveOnServer(ServerPlayer player, CustomPacketPayload payload) {
        transfer(player, payload, false, Dist.DEDICATED_SERVER, true);
    }

    @SuppressWarnings("unchecked")
    public static void register(Dist side, boolean toClient, CustomPacketPayload.Type<?> type,
            StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
        CHANNELS.put(new Key(side, toClient, type.id()),
                new Channel((StreamCodec<RegistryFriendlyByteBuf, Object>) codec, (IPayloadHandler<Object>) handler));
    }

    /** The channel is open on this player's connection: the client is attached there and both sides registered it. */
    public static boolean hasChannel(ServerPlayer player, ResourceLocation id) {
        return player != null && player == client && registered(Dist.CLIENT, id) && registered(Dist.DEDICATED_SERVER, id);
    }

    private static boolean registered(Dist side, ResourceLocation id) {
        return CHANNELS.containsKey(new Key(side, true, id)) || CHANNELS.containsKey(new Key(side, false, id));
    }

    static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        transfer(player, payload, true, Dist.DEDICATED_SERVER, player != null && player == client);
    }

    static void toServer(CustomPacketPayload payload) {
        ServerPlayer player = client;
        transfer(player, payload, false, Dist.CLIENT, player != null);
    }

    private static void transfer(ServerPlayer player, CustomPacketPayload payload, boolean toClient, Dist encoder, boolean connected) {
        Sent[] slot = new Sent[1];
        synchronized (SENT) {
            SENT.add(slot);
        }
        ResourceLocation id = payload.type().id();
        Channel out = CHANNELS.get(new Key(encoder, toClient, id));
        Channel in = CHANNELS.get(new Key(toClient ? Dist.CLIENT : Dist.DEDICATED_SERVER, toClient, id));
        ByteBuf bytes = Unpooled.buffer();
        String note = "error";
        String stage = "encode";
        try {
            if (out == null) note = "sender did not register " + id;
            else {
                out.codec().encode(new RegistryFriendlyByteBuf(bytes), payload);
                if (!connected) note = toClient ? "no client mod" : "no client connected";
                else if (in == null) note = "receiver did not register " + id;
                else {
                    stage = "decode";
                    Object decoded = in.codec().decode(new RegistryFriendlyByteBuf(bytes));
                    if (bytes.readableBytes() > 0) throw new IllegalStateException(bytes.readableBytes() + " bytes left unread");
                    stage = "handler";
                    in.handler().handle(decoded, new Context(player, !toClient));
                    note = null;
                }
            }
        } catch (RuntimeException e) {
            note = stage + " failed: " + e;
            LOG.error("Payload {} {} failed", id, stage, e);
        } finally {
            bytes.release();
            synchronized (SENT) {
                slot[0] = new Sent(player, payload, toClient, note == null, note);
            }
        }
    }
}
