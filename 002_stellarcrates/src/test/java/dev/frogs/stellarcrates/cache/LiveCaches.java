package dev.frogs.stellarcrates.cache;

import com.mojang.authlib.GameProfile;

import dev.frogs.stellarcrates.config.ConfigManager;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/** A stand-in server on a fresh config folder with the crate catalog loaded and the cache manager started. */
final class LiveCaches {
    private LiveCaches() {}

    static MinecraftServer start() throws Exception {
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("caches"));
        MinecraftServer server = new MinecraftServer();
        ConfigManager.ensureDefaults();
        ConfigManager.reload(server);
        CacheManager.start(server);
        return server;
    }

    static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().add(player);
        return player;
    }

    /** Ticks the cache manager for one scheduler pass (20 ticks), running the server's queued work after each. */
    static void pass(MinecraftServer server) {
        for (int i = 0; i < 20; i++) {
            CacheManager.tick();
            server.tick();
        }
    }
}
