/*
 * Decides whether a position in a server level satisfies a cache's environment filter. It checks
 * time of day, height, sky access, moon phase, weather, biome or biome tag, the ground block and
 * landmark proximity, in that order, and the first mismatch returns false. A disabled filter
 * accepts every position, and an empty list imposes no restriction.
 */
package dev.frogs.stellarcrates.cache;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class CacheEnvironment {
    private CacheEnvironment() {}

    public static boolean accepts(ServerLevel level, BlockPos pos, CacheFeatures.Environment e) {
        if (!e.enabled) return true;
        // floorMod folds the running day time into 0–23999, even for negative values. For example,
        // 50000 becomes 2000.
        long time = Math.floorMod(level.getDayTime(), 24000L);
        if (!timeMatches(time, e.timeFrom, e.timeUntil)
                || pos.getY() < e.minY || pos.getY() > e.maxY) return false;
        if (e.requireSky && !level.canSeeSky(pos)) return false;
        if (!e.moonPhases.isEmpty() && !e.moonPhases.contains(level.getMoonPhase())) return false;
        // Any weather value other than clear, rain or thunder, such as "any", adds no restriction.
        if (e.weather.equals("clear") && (level.isRaining() || level.isThundering())
                || e.weather.equals("rain") && !level.isRaining()
                || e.weather.equals("thunder") && !level.isThundering()) return false;
        Holder<Biome> biome = level.getBiome(pos);
        String id = biome.unwrapKey().map(k -> k.location().toString()).orElse("");
        // The biome passes if its ID is listed or if it belongs to any listed tag.
        // ResourceLocation.parse throws on a malformed tag string.
        if (!(e.biomes.isEmpty() && e.biomeTags.isEmpty()) && !e.biomes.contains(id)
                && e.biomeTags.stream().noneMatch(tag -> biome.is(TagKey.create(
                        Registries.BIOME, ResourceLocation.parse(tag))))) return false;
        // The block directly beneath the position must be one of the listed block IDs.
        if (!e.groundBlocks.isEmpty() && !e.groundBlocks.contains(BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(pos.below()).getBlock()).toString())) return false;
        if (!e.landmarks.isEmpty()) {
            Predicate<CacheFeatures.Landmark> match = l -> l.world.equals(
                    level.dimension().location().toString()) && pos.distSqr(new BlockPos(l.x, l.y, l.z))
                    <= (double) l.radius * l.radius;
            // With allLandmarks set, every landmark must be in range; otherwise one is enough.
            // Each landmark matches only in its own dimension, using squared distance against the
            // squared radius.
            if (e.allLandmarks ? !e.landmarks.stream().allMatch(match)
                    : e.landmarks.stream().noneMatch(match)) return false;
        }
        return true;
    }

    static boolean timeMatches(long time, int from, int until) {
        // Both ends are inclusive. When from exceeds until, the window wraps midnight: from 18000
        // until 6000 accepts 20000 and 3000 and rejects 12000.
        return from <= until ? time >= from && time <= until : time >= from || time <= until;
    }
}
