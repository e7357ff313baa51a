package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellarcrates.network.CacheActionPayload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Cache recipes, event ids, waits on the wall clock caches run by, and the states the cache client receives. */
abstract class CacheHarness extends JobHarness {
    /** Starts the program; from the next /caches reload caches may spawn back to back, up to 16 at once. */
    static void startCaches() {
        start();
        write("cache-settings.json", "{\"enabled\":true,\"maxActive\":16,\"spawnCooldownSeconds\":0,\"maxGuardians\":48}");
    }

    /** The last state of the kind in the output, as the cache client of "login NAME client caches" received it. */
    static JsonObject state(List<String> out, String kind) {
        String shown = "<- CacheStatePayload[kind=" + kind + ", json=";
        for (String line : out.reversed()) {
            int at = line.indexOf(shown);
            if (at >= 0) return JsonParser.parseString(line.substring(at + shown.length(), line.length() - 1)).getAsJsonObject();
        }
        return fail("No " + kind + " state in:\n" + String.join("\n", out));
    }

    /** A one-guardian recipe landing at x..x+1, 0..1, with the JSON's top-level keys replacing its own. */
    static void recipe(String id, int x, String overrides) {
        JsonObject recipe = JsonParser.parseString("""
                {"id":"%s","title":"Cache %s","schedule":{"chancePercent":0},"challenge":{"count":1},"rewardRolls":1,
                 "spawn":{"mode":"random_world","minX":%d,"maxX":%d,"minZ":0,"maxZ":1,"minDistance":400,"maxDistance":420},
                 "rewards":[{"name":"Iron","weight":3,"data":{"item":"minecraft:iron_ingot","count":2}},
                            {"name":"Gold","weight":1,"data":{"item":"minecraft:gold_ingot","count":1}}],
                 "lifetimeSeconds":300,"arrivalWindowSeconds":300,"descentSeconds":3}""".formatted(id, id, x, x + 1)).getAsJsonObject();
        JsonParser.parseString(overrides).getAsJsonObject().entrySet().forEach(entry -> recipe.add(entry.getKey(), entry.getValue()));
        write("caches/" + id + ".json", recipe.toString());
    }

    static void write(String relative, String text) {
        try {
            Files.createDirectories(file(relative).getParent());
            Files.writeString(file(relative), text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** The event id after the first match of the pattern (a spawn reply or an event entry). */
    static String event(List<String> out, String pattern) {
        Matcher matcher = Pattern.compile(pattern + "[\\s\\S]*?([0-9a-f]{8}-[0-9a-f-]{27})").matcher(String.join("\n", out));
        if (!matcher.find()) fail("No event for " + pattern + " in:\n" + String.join("\n", out));
        return matcher.group(1);
    }

    /** Spawns the recipe from the console; returns the new event's id. */
    static String spawn(String cache) {
        return event(run("console /caches spawn " + cache), "Cache announced");
    }

    /** Runs the lines until one comes back with the fragment; gives up after 10 s. */
    static List<String> until(String fragment, String... lines) {
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            List<String> out = run(lines);
            if (out.stream().anyMatch(line -> line.contains(fragment))) return out;
            if (System.currentTimeMillis() > end) return fail("Never saw \"" + fragment + "\"; last:\n" + String.join("\n", out));
        }
    }

    /** This output if it has the fragment already, else the host's output once ticking brings it. */
    static List<String> unless(List<String> out, String fragment) {
        return out.stream().anyMatch(line -> line.contains(fragment)) ? out : until(fragment, "tick 20");
    }

    /** Ticks the host until this much wall-clock time has passed (caches rate-limit actions). */
    static void pause(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) run("tick 1");
    }

    /** The overworld's entities of this event, in the order they were added. */
    static List<Entity> owned(String event) {
        List<Entity> owned = new ArrayList<>();
        for (Entity entity : host.server().overworld().getAllEntities()) {
            if (event.equals(entity.getPersistentData().getString("StellarCacheEvent"))) owned.add(entity);
        }
        return owned;
    }

    /** The id of the event's first entity named with the text ("" = the cache's own click box). */
    static int entity(String event, String name) {
        for (Entity entity : owned(event)) {
            String shown = entity.getCustomName() == null ? "" : entity.getCustomName().getString();
            if (name.isEmpty() ? shown.isEmpty() && entity.getType() == EntityType.INTERACTION : shown.contains(name)) return entity.getId();
        }
        return fail("No entity \"" + name + "\" of event " + event);
    }

    /** The line a cache client sends for an action. */
    static String action(String token, long nonce, String action, String target, String path, String value) {
        return "send CacheActionPayload " + new Gson().toJson(new CacheActionPayload(token, nonce, action, target, path, value));
    }
}
