/*
 * Turns a configured ball name into a Pixelmon ball item stack and, when given a server,
 * serializes that stack to JSON. stack normalizes the name, resolves it through PokeBallRegistry,
 * and gives the item a readable fallback name. encode wraps stack with the server's registry
 * access.
 */
package dev.frogs.stellarcrates.integration;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;

import dev.frogs.stellarcrates.config.PixelmonBallDefinition;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** Pixelmon ball-item bridge. */
public final class PixelmonBallSupport {
    private PixelmonBallSupport() {
    }

    public static ItemStack stack(String rawBall, int amount) {
        String ball = PixelmonBallDefinition.normalize(rawBall);
        // getOrThrow throws when the normalized name is not a registered ball type.
        PokeBall type = PokeBallRegistry.getPokeBall(ball).getOrThrow();
        ItemStack stack = type.getBallItem(Math.max(1, amount));
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Pixelmon ball type produced an empty stack: " + ball);
        }
        // The ball type's own name is the hint, so an untranslated item still shows readable text.
        ItemStackSupport.fallbackName(stack, type.getName());
        return stack;
    }

    public static String encode(MinecraftServer server, String ball, int amount) {
        if (server == null) {
            throw new IllegalArgumentException("Minecraft server is required to encode a Pixelmon ball");
        }
        // An encoding with no result becomes IllegalArgumentException naming the normalized ball.
        return ItemStack.CODEC.encodeStart(
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                stack(ball, amount)).result()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Pixelmon did not serialize the " + PixelmonBallDefinition.normalize(ball) + " stack"))
                .toString();
    }
}
