/*
 * Turns a cache definition into a three-stage adventure and checks the references its features
 * name. apply rewrites the stage list in place: a horde of scouts, a seal stage chosen by
 * substrings of the model name, and a single boss. validateReferences checks corrupted reward ids
 * against the catalog, expedition links against the known caches, and every stage's block and
 * particle ids against the registries. It stops at the first failing CacheDefinition.require.
 */
package dev.frogs.stellarcrates.cache;

import dev.frogs.stellarcrates.config.CacheConfigs;
import dev.frogs.stellarcrates.config.RuntimeDefinitionValidator;
import dev.frogs.stellarcrates.model.CrateModels;

import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class CacheAdventurePresets {
    private CacheAdventurePresets() {
    }

    /**
     * Turns features on and throws away any stages already defined. For example, a model
     * containing "abra" ends up with scouts, then a barrier of four "Teleport sigil" layers on
     * gold blocks, then the boss.
     */
    public static void apply(CacheDefinition d) {
        d.features.enabled = true;
        d.features.stages.clear();

        CacheFeatures.Stage scouts = new CacheFeatures.Stage();
        scouts.title = "Defeat the scouts";
        // The JSON round trip makes a separate copy of the base challenge. Setting kind and count
        // here therefore leaves d.challenge and the boss stage's copy unchanged.
        scouts.challenge = CacheConfigs.JSON.fromJson(CacheConfigs.JSON.toJson(d.challenge), CacheDefinition.Challenge.class);
        scouts.challenge.kind = "horde";
        scouts.challenge.count = 3;

        CacheFeatures.Stage seal = new CacheFeatures.Stage();
        seal.type = "barrier";
        seal.title = "Break the protective seals";
        // The model name is tested in the order rocket, mimikyu, minior, abra, and the first match
        // wins. A model named "rocket_minior" gets rocket_lockdown.
        if (d.model.contains("rocket")) {
            seal.mechanic.kind = "rocket_lockdown";
            seal.mechanic.ordered = true;
            seal.mechanic.label = "Security relay";
            seal.mechanic.block = "minecraft:redstone_block";
        } else if (d.model.contains("mimikyu")) {
            seal.mechanic.kind = "mimikyu_decoys";
            seal.mechanic.layers = 3;
            seal.mechanic.label = "False shadow";
            seal.mechanic.block = "minecraft:crying_obsidian";
        } else if (d.model.contains("minior")) {
            seal.mechanic.kind = "minior_shells";
            seal.mechanic.layers = 3;
            seal.mechanic.label = "Meteor shell";
            seal.mechanic.block = "minecraft:deepslate";
        } else if (d.model.contains("abra")) {
            seal.mechanic.kind = "abra_teleport";
            seal.mechanic.layers = 4;
            seal.mechanic.label = "Teleport sigil";
            seal.mechanic.block = "minecraft:gold_block";
        } else {
            // No barrier matched, so the seal becomes a puzzle. jigglypuff is tested before mew,
            // and mew is a substring check, so a model "mewtwo" gets the memory puzzle.
            seal.type = "puzzle";
            seal.puzzle.kind = d.model.contains("jigglypuff") ? "musical" : d.model.contains("mew") ? "memory" : "constellation";
            seal.puzzle.title = "Attune the cache";
        }

        CacheFeatures.Stage boss = new CacheFeatures.Stage();
        boss.title = "Defeat the cache warden";
        boss.challenge = CacheConfigs.JSON.fromJson(CacheConfigs.JSON.toJson(d.challenge), CacheDefinition.Challenge.class);
        boss.challenge.kind = "boss";
        boss.challenge.count = 1;
        d.features.stages.addAll(List.of(scouts, seal, boss));
    }

    /**
     * A null server skips the runtime reward validation, and only the catalog lookup is done.
     */
    public static void validateReferences(CacheDefinition d, Map<String, CacheDefinition> caches, CrateModels.CatalogSnapshot catalog, MinecraftServer server) throws Exception {
        for (String id : d.features.corruption.rewardIds) {
            // Each id is canonicalised before the lookup, so the lookup key can differ from the
            // text that was configured.
            CrateModels.RewardDefinition reward = catalog.rewards().get(CacheFeatures.canonical(id));
            CacheDefinition.require(reward != null, "Unknown corrupted reward " + id);
            if (server != null) {
                RuntimeDefinitionValidator.validateReward(server, catalog, reward);
            }
        }
        for (String id : d.features.expedition.nextCaches) {
            // A cache may list itself as its next expedition even when it is not yet in the caches
            // map.
            CacheDefinition.require(caches.containsKey(id) || id.equals(d.id), "Unknown expedition cache " + id);
        }
        for (CacheFeatures.Stage s : d.features.stages) {
            // Every stage is checked, whatever its type, so the mechanic and event ids must
            // resolve even on challenge stages. An unknown particle id comes back as null, and the
            // instanceof test fails on null just as it does on a non-simple particle type.
            CacheDefinition.require(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(s.mechanic.block)), "Unknown seal block " + s.mechanic.block);
            CacheDefinition.require(BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.parse(s.mechanic.particle)).orElse(null) instanceof SimpleParticleType, "Seal particles must be registered simple particles");
            CacheDefinition.require(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(s.event.block)), "Unknown event block " + s.event.block);
            CacheDefinition.require(BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.parse(s.event.particle)).orElse(null) instanceof SimpleParticleType, "Event particles must be registered simple particles");
        }
    }
}
