/*
 * Turns crate reward definitions into Pixelmon Pokemon and delivers them to players. A Pokemon is
 * built from a specification string or an SNBT snapshot. Generation options resolved by
 * PokemonGenerationPlan are layered on top, origin and reward keys are stamped into its persistent
 * data, and it is serialized to SNBT with display metadata. Later, give parses that SNBT back into
 * the party storage, and uses findOrigin to skip delivery when a Pokemon carrying the same origin
 * already sits in the party or PC. Challenge Pokemon follow a separate path with a forced level,
 * restrictive flags and restorable vitals.
 */
package dev.frogs.stellarcrates.integration;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.ability.AbilityRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.storage.PCStorage;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.frogs.stellarcrates.reward.PokemonGenerationPlan;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;

public final class PixelmonBridge {
    /**
     * Persistent-data key holding the delivery origin; findOrigin matches on it to keep give from
     * delivering the same reward twice.
     */
    public static final String ORIGIN_KEY = "StellarCratesOrigin";
    public static final String REWARD_KEY = "StellarCratesReward";
    /**
     * Upper bound on the UTF-8 byte length of the SNBT that materialized produces; larger results
     * are rejected instead of returned.
     */
    private static final int MAX_SNBT_BYTES = 512_000;

    private PixelmonBridge() {}

    /**
     * The level is range-checked before parsing, so an invalid level fails without creating a
     * Pokemon. The raw generation map is copied with "level" removed, so generation can never
     * override the forced level. It is resolved against the new Pokemon's UUID string.
     */
    public static Pokemon challengePokemon(String specification, Map<String, Object> raw, int level) {
        if (level < 1 || level > 1000) throw new IllegalArgumentException("Challenge level must be 1–1000");
        var parsed = PokemonSpecificationProxy.create(specification);
        if (!parsed.wasSuccess()) throw new IllegalArgumentException("Invalid challenge Pokemon: " + parsed.getError());
        Pokemon pokemon = parsed.get().create();
        Map<String, Object> withoutLevel = new LinkedHashMap<>(raw);
        withoutLevel.remove("level");
        var resolved = PokemonGenerationPlan.resolve(withoutLevel, pokemon.getUUID().toString());
        applyGeneration(pokemon, resolved);
        // The level is set after applyGeneration, so it wins even over a level written by an
        // advanced specification; stats are then recalculated for that level.
        pokemon.setLevelNum(level);
        pokemon.setDoesLevel(false);
        pokemon.getStats().recalculateStats();
        // A fresh moveset is rolled only when no moves were configured, so configured moves
        // survive.
        if (!withoutLevel.containsKey("moves")) pokemon.rerollMoveset();
        for (String flag : List.of("uncatchable", "no-drops", "untradeable", "unbreedable", "undexable")) {
            pokemon.addFlag(flag);
        }
        // This runs last because the heal inside it resets HP and status after the level change;
        // the configured status and health are then reapplied on top.
        restoreChallengeVitals(pokemon, resolved);
        return pokemon;
    }

    /**
     * Resolves the same level-free map against the same UUID string that challengePokemon used,
     * then reruns the heal-and-reapply step.
     */
    public static void healChallenge(Pokemon pokemon, Map<String, Object> raw) {
        Map<String, Object> withoutLevel = new LinkedHashMap<>(raw);
        withoutLevel.remove("level");
        restoreChallengeVitals(
                pokemon,
                PokemonGenerationPlan.resolve(withoutLevel, pokemon.getUUID().toString()));
    }

    private static void restoreChallengeVitals(
            Pokemon pokemon, PokemonGenerationPlan.Resolved generation) {
        pokemon.heal();
        applyTextRequirement(pokemon, generation, "status", "status");
        // health-percent is a whole-number percent, so 50 becomes 0.5F.
        Integer health = generation.numbers().get("health-percent");
        if (health != null) pokemon.setHealthPercentage(health / 100.0F);
    }

    /**
     * Convenience overload with no generation options; the null is passed on to
     * PokemonGenerationPlan.resolve.
     */
    public static MaterializedPokemon materialize(
            String specification, ServerPlayer player, String origin, String rewardId) {
        return materialize(specification, null, player, origin, rewardId);
    }

    public static MaterializedPokemon materialize(
            String specification,
            Object generation,
            ServerPlayer player,
            String origin,
            String rewardId) {
        // A null or blank specification falls back to a level 5 Pikachu; any other value is
        // trimmed before parsing.
        String spec = specification == null || specification.isBlank() ? "Pikachu level:5" : specification.trim();
        var parsed = PokemonSpecificationProxy.create(spec);
        if (!parsed.wasSuccess()) {
            throw new IllegalArgumentException("Invalid Pixelmon specification: " + parsed.getError());
        }
        Pokemon pokemon = parsed.get().create();
        if (pokemon == null || pokemon.getSpecies() == null) {
            throw new IllegalArgumentException("Pixelmon specification produced no species");
        }
        // The second argument joins origin and reward id; origin "a" with reward "b" gives "a:b".
        applyGeneration(pokemon, PokemonGenerationPlan.resolve(generation, origin + ":" + rewardId));
        return materialized(pokemon, player, origin, rewardId);
    }

    public static MaterializedPokemon materializeSnapshot(
            String snbt, ServerPlayer player, String origin, String rewardId) {
        return materializeSnapshot(snbt, null, player, origin, rewardId);
    }

    /**
     * Builds the Pokemon from stored NBT instead of a specification string, then follows the same
     * generation and stamping path as materialize.
     */
    public static MaterializedPokemon materializeSnapshot(
            String snbt,
            Object generation,
            ServerPlayer player,
            String origin,
            String rewardId) {
        try {
            CompoundTag source = TagParser.parseTag(snbt);
            Pokemon pokemon = PokemonFactory.create(source, player.registryAccess());
            if (pokemon == null || pokemon.getSpecies() == null) {
                throw new IllegalArgumentException("Pixelmon snapshot produced no species");
            }
            // A new random UUID is assigned, so repeated materializations of one snapshot never
            // share the snapshot's UUID.
            pokemon.setUUID(UUID.randomUUID());
            applyGeneration(pokemon, PokemonGenerationPlan.resolve(generation, origin + ":" + rewardId));
            return materialized(pokemon, player, origin, rewardId);
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Malformed Pixelmon snapshot", exception);
        }
    }

    /**
     * Slots are 1-based: slot 1 maps to index 0, and slot 0 or 7 is rejected. The export carries
     * no origin or reward keys and no size cap.
     */
    public static ExportedPokemon exportParty(ServerPlayer player, int slot) {
        int index = slot - 1;
        if (index < 0 || index >= 6) {
            throw new IllegalArgumentException("Party slot must be between 1 and 6");
        }
        Pokemon pokemon = StorageProxy.getPartyNow(player).get(index);
        if (pokemon == null || pokemon.getSpecies() == null) {
            throw new IllegalArgumentException("That party slot is empty");
        }
        var tag = pokemon.writeToNBT(new CompoundTag(), player.registryAccess());
        String species = pokemon.getSpecies().getName();
        return new ExportedPokemon(
                tag.toString(),
                pokemon.getSpecies().getDex(),
                clean(species),
                pokemon.isShiny(),
                cleanVisual(pokemon.getForm() == null ? "" : pokemon.getForm().getName()),
                cleanVisual(pokemon.getPalette() == null ? "" : pokemon.getPalette().getName()));
    }

    /**
     * The origin and reward keys are written before serialization so that they end up inside the
     * returned SNBT. The size check runs on that final string.
     */
    private static MaterializedPokemon materialized(
            Pokemon pokemon, ServerPlayer player, String origin, String rewardId) {
        pokemon.getPersistentData().putString(ORIGIN_KEY, origin);
        pokemon.getPersistentData().putString(REWARD_KEY, rewardId);
        var tag = pokemon.writeToNBT(new CompoundTag(), player.registryAccess());
        String snbt = tag.toString();
        if (snbt.getBytes(StandardCharsets.UTF_8).length > MAX_SNBT_BYTES) {
            throw new IllegalArgumentException("Generated Pokemon exceeds the safe serialized size");
        }
        String species = pokemon.getSpecies().getName();
        return new MaterializedPokemon(
                snbt,
                pokemon.getSpecies().getDex(),
                clean(species),
                pokemon.isShiny(),
                cleanVisual(pokemon.getForm() == null ? "" : pokemon.getForm().getName()),
                cleanVisual(pokemon.getPalette() == null ? "" : pokemon.getPalette().getName()),
                pokemon.getUUID().toString());
    }

    /**
     * Order matters here. Advanced specifications run first so the specific fields below override
     * them. The form is set before gender, shiny and palette, because palette validity depends on
     * the species, form and gender already in place.
     */
    private static void applyGeneration(Pokemon pokemon, PokemonGenerationPlan.Resolved generation) {
        if (generation.empty()) return;
        for (String advanced : generation.advancedSpecifications()) {
            applySpecification(pokemon, advanced, "advanced-specification");
        }
        String form = generation.text().get("form");
        if (form != null && !pokemon.setForm(form)) {
            throw new IllegalArgumentException("Unknown form '" + clean(form) + "' for " + pokemon.getSpecies().getName());
        }
        String gender = generation.text().get("gender");
        if (gender != null) pokemon.setGender(parseGender(gender));

        Boolean shiny = generation.flags().get("shiny");
        String palette = generation.text().get("palette");
        // Only palette "shiny" (any case) may be paired with shiny=true; shiny=true with palette
        // "foo" is rejected before either setter runs.
        if (Boolean.TRUE.equals(shiny)
                && palette != null && !palette.equalsIgnoreCase("shiny")) {
            throw new IllegalArgumentException(
                    "generation.shiny=true cannot be combined with non-shiny palette '" + clean(palette) + "'");
        }
        // Both setters report failure by returning false, and that result is turned into an
        // exception.
        if (shiny != null && !pokemon.setShiny(shiny)) {
            throw new IllegalArgumentException("The selected form cannot use shiny=" + shiny);
        }
        if (palette != null && !pokemon.setPalette(palette, true)) {
            throw new IllegalArgumentException("Unknown palette '" + clean(palette)
                    + "' for the selected species/form/gender");
        }

        String nature = generation.text().get("nature");
        if (nature != null) pokemon.setNature(parseNature(nature, "nature"));
        String mintNature = generation.text().get("mint-nature");
        if (mintNature != null) pokemon.setMintNature(parseNature(mintNature, "mint-nature"));
        // An unknown ability name yields an empty Optional, which becomes an
        // IllegalArgumentException naming the cleaned value.
        String ability = generation.text().get("ability");
        if (ability != null) pokemon.setAbility(AbilityRegistry.getNewAbility(ability)
                .orElseThrow(() -> new IllegalArgumentException("Unknown ability '" + clean(ability) + "'")));

        // These fields have no direct setter call; each one becomes a Pixelmon specification such
        // as helditem:"value" and is applied onto the Pokemon.
        applyTextRequirement(pokemon, generation, "growth", "growth");
        applyTextRequirement(pokemon, generation, "held-item", "helditem");
        applyTextRequirement(pokemon, generation, "ball", "ball");
        applyTextRequirement(pokemon, generation, "status", "status");
        applyTextRequirement(pokemon, generation, "original-trainer", "originaltrainer");
        String nickname = generation.text().get("nickname");
        if (nickname != null) pokemon.setNickname(nickname);

        Integer experience = generation.numbers().get("experience");
        if (experience != null) pokemon.setExperience(experience);
        Integer level = generation.numbers().get("level");
        // challengePokemon removes "level" before resolving, so this line only takes effect on the
        // materialize paths.
        if (level != null) pokemon.setLevel(level);
        Integer friendship = generation.numbers().get("friendship");
        if (friendship != null) pokemon.setFriendship(friendship);
        Integer dynamax = generation.numbers().get("dynamax-level");
        if (dynamax != null) pokemon.setDynamaxLevel(dynamax);
        Integer abilitySlot = generation.numbers().get("ability-slot");
        if (abilitySlot != null) pokemon.setAbilitySlot(abilitySlot);
        Integer eggCycles = generation.numbers().get("egg-cycles");
        if (eggCycles != null) pokemon.setEggCycles(eggCycles, false);
        Integer health = generation.numbers().get("health-percent");
        if (health != null) pokemon.setHealthPercentage(health / 100.0F);

        Boolean gigantamax = generation.flags().get("gigantamax-factor");
        if (gigantamax != null) pokemon.setGigantamaxFactor(gigantamax);
        Boolean doesLevel = generation.flags().get("does-level");
        if (doesLevel != null) pokemon.setDoesLevel(doesLevel);
        Boolean hiddenAbility = generation.flags().get("hidden-ability");
        if (hiddenAbility != null) pokemon.setHA(hiddenAbility);
        applyFlagRequirement(pokemon, generation, "egg", "egg");
        applyFlagRequirement(pokemon, generation, "pokerus", "pokerus");
        applyFlagRequirement(pokemon, generation, "unbreedable", "unbreedable");
        applyFlagRequirement(pokemon, generation, "untradeable", "untradeable");
        applyFlagRequirement(pokemon, generation, "uncatchable", "uncatchable");
        applyFlagRequirement(pokemon, generation, "unbattleable", "unbattleable");
        applyFlagRequirement(pokemon, generation, "undexable", "undexable");
        applyFlagRequirement(pokemon, generation, "no-drops", "nodrops");

        // IVs are applied before EVs, then hyper-training; an unrecognised stat name in any of the
        // three throws.
        applyStats(pokemon, generation.ivs(), true);
        applyStats(pokemon, generation.evs(), false);
        for (String stat : generation.hyperTrained()) {
            pokemon.getIVs().setHyperTrained(stat(stat), true);
        }
        if (!generation.moves().isEmpty()) {
            // The result is checked by size afterwards: if four moves are configured and only
            // three land in the moveset, the call fails.
            pokemon.getMoveset().replaceWith(generation.moves());
            if (pokemon.getMoveset().size() != generation.moves().size()) {
                throw new IllegalArgumentException("One or more configured Pokemon moves are unknown or duplicated");
            }
        }
    }

    private static void applyStats(Pokemon pokemon, Map<String, Integer> values, boolean ivs) {
        values.forEach((name, value) -> {
            var stat = stat(name);
            if (ivs) pokemon.getIVs().setStat(stat, value);
            else pokemon.getEVs().setStat(stat, value);
        });
    }

    /**
     * Matches exact lowercase hyphenated names only; "Attack" or "spAttack" throws.
     */
    private static BattleStatsType stat(String name) {
        return switch (name) {
            case "hp" -> BattleStatsType.HP;
            case "attack" -> BattleStatsType.ATTACK;
            case "defense" -> BattleStatsType.DEFENSE;
            case "special-attack" -> BattleStatsType.SPECIAL_ATTACK;
            case "special-defense" -> BattleStatsType.SPECIAL_DEFENSE;
            case "speed" -> BattleStatsType.SPEED;
            default -> throw new IllegalArgumentException("Unknown Pokemon stat " + clean(name));
        };
    }

    /**
     * hasNature is checked first, so natureFromString only ever sees a known name; the field
     * argument only labels the error.
     */
    private static Nature parseNature(String value, String field) {
        if (!Nature.hasNature(value)) {
            throw new IllegalArgumentException("Unknown " + field + " '" + clean(value) + "'");
        }
        return Nature.natureFromString(value);
    }

    private static Gender parseGender(String value) {
        // Input is trimmed and lowercased, so " M " maps to MALE, and "genderless" and "none" both
        // map to NONE.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "male", "m" -> Gender.MALE;
            case "female", "f" -> Gender.FEMALE;
            case "none", "genderless" -> Gender.NONE;
            default -> throw new IllegalArgumentException("Unknown gender '" + clean(value) + "'");
        };
    }

    /**
     * Looks up a text field and, when it is present, applies it as requirement:"value" with the
     * value quoted. A missing field is skipped.
     */
    private static void applyTextRequirement(
            Pokemon pokemon,
            PokemonGenerationPlan.Resolved generation,
            String field,
            String requirement) {
        String value = generation.text().get(field);
        if (value != null) applySpecification(pokemon, requirement + ":" + quote(value), field);
    }

    /**
     * A Boolean flag is written as its literal, so no-drops=true becomes nodrops:true; an absent
     * flag is skipped.
     */
    private static void applyFlagRequirement(
            Pokemon pokemon,
            PokemonGenerationPlan.Resolved generation,
            String field,
            String requirement) {
        Boolean value = generation.flags().get(field);
        if (value != null) applySpecification(pokemon, requirement + ":" + value, field);
    }

    /**
     * Parses a specification and applies it to the existing Pokemon; the field name appears only
     * in the error message.
     */
    private static void applySpecification(Pokemon pokemon, String specification, String field) {
        var parsed = PokemonSpecificationProxy.create(specification);
        if (!parsed.wasSuccess()) {
            throw new IllegalArgumentException("Invalid " + field + " Pixelmon specification: " + parsed.getError());
        }
        parsed.get().apply(pokemon);
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again; a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Safe to repeat for one origin: when a Pokemon with that origin is already held, the result
     * counts as delivered and the stored SNBT is not parsed. Failures are returned as a Delivery
     * instead of thrown.
     */
    public static Delivery give(ServerPlayer player, String snbt, String origin) {
        try {
            Existing existing = findOrigin(player, origin);
            if (existing != null) {
                return new Delivery(true, existing.destination(), existing.reference(), "Already present");
            }
            CompoundTag tag = TagParser.parseTag(snbt);
            Pokemon pokemon = PokemonFactory.create(tag, player.registryAccess());
            if (pokemon == null || pokemon.getSpecies() == null) {
                return Delivery.failed("Stored Pokemon is invalid");
            }
            // The origin is stamped again on the parsed Pokemon, so findOrigin finds it on later
            // calls regardless of what the SNBT held.
            pokemon.getPersistentData().putString(ORIGIN_KEY, origin);
            PlayerPartyStorage party = StorageProxy.getPartyNow(player);
            StoragePosition position = party.addAndGetPosition(pokemon);
            if (position == null) {
                return Delivery.failed("Party and PC are full");
            }
            // A negative box means the Pokemon landed in the party; any other position is reported
            // as the PC.
            String destination = position.box < 0 ? "party" : "pc";
            return new Delivery(true, destination, pokemon.getUUID().toString(), "");
        } catch (RuntimeException exception) {
            return Delivery.failed("Pixelmon delivery failed: " + clean(exception.getMessage()));
        } catch (Exception exception) {
            return Delivery.failed("Stored Pokemon data is malformed");
        }
    }

    /**
     * A null or blank origin never matches anything. The party is searched before the PC, and the
     * first Pokemon whose stored origin equals the argument wins.
     */
    public static Existing findOrigin(ServerPlayer player, String origin) {
        if (origin == null || origin.isBlank()) return null;
        // A storage lookup failure is passed on to the caller.
        PlayerPartyStorage party = StorageProxy.getPartyNow(player);
        for (Pokemon pokemon : party.getAll()) {
            if (pokemon != null && origin.equals(pokemon.getPersistentData().getString(ORIGIN_KEY))) {
                return new Existing("party", pokemon.getUUID().toString());
            }
        }
        PCStorage pc = StorageProxy.getPCForPlayerNow(player);
        for (Pokemon pokemon : pc.getAll()) {
            if (pokemon != null && origin.equals(pokemon.getPersistentData().getString(ORIGIN_KEY))) {
                return new Existing("pc", pokemon.getUUID().toString());
            }
        }
        return null;
    }

    /**
     * Any failure along the way, from an unknown dex number to a missing Pokedex or a failed
     * invocation, yields false.
     */
    public static boolean hasCaught(ServerPlayer player, int dex, String form, String palette) {
        try {
            Species species = PixelmonSpecies.fromDex(dex).orElse(null);
            if (species == null) return false;
            PlayerPartyStorage party = StorageProxy.getPartyNow(player);
            
            // Locate the player's Pokedex reflectively through several possible field and method names.
            Object pokedex = null;
            try { pokedex = party.getClass().getField("playerPokedex").get(party); } catch (Exception e1) {
                try { Method m = party.getClass().getMethod("getPokedex"); pokedex = m.invoke(party); } catch (Exception e2) {
                    try { 
                        Object playerData = party.getClass().getField("playerData").get(party); 
                        try {
                            pokedex = playerData.getClass().getField("pokedex").get(playerData);
                        } catch (Exception e3) {
                            Method m2 = playerData.getClass().getMethod("getPokedex");
                            pokedex = m2.invoke(playerData);
                        }
                    } catch (Exception e) {}
                }
            }
            if (pokedex == null) return false;
            
            // Takes the first public one-argument method named hasCaught and invokes it with the
            // Species.
            Method hasCaught = null;
            for (Method m : pokedex.getClass().getMethods()) {
                if (m.getName().equals("hasCaught") && m.getParameterCount() == 1) {
                    hasCaught = m;
                    break;
                }
            }
            if (hasCaught != null) {
                // A non-Boolean return makes this cast throw, and the outer catch then turns that
                // into false.
                return (Boolean) hasCaught.invoke(pokedex, species);
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Flattens a MaterializedPokemon into a map. LinkedHashMap keeps the keys in the order shown,
     * with the UUID under "pokemon_uuid".
     */
    public static Map<String, Object> payload(MaterializedPokemon pokemon) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("snbt", pokemon.snbt());
        result.put("dex", pokemon.dex());
        result.put("species", pokemon.species());
        result.put("shiny", pokemon.shiny());
        result.put("form", pokemon.form());
        result.put("palette", pokemon.palette());
        result.put("pokemon_uuid", pokemon.pokemonUuid());
        return result;
    }

    /**
     * For names shown in messages: null or blank becomes "Unknown", line breaks become spaces, and
     * the result is trimmed and cut to 160 characters.
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(160, clean.length()));
    }

    /**
     * Like clean but for form and palette names: null becomes an empty string, blank input stays
     * empty after trimming, and the cap is 80 characters.
     */
    private static String cleanVisual(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(80, clean.length()));
    }

    /**
     * Result of materialize: the SNBT including origin and reward keys, plus cleaned display
     * fields and the Pokemon's UUID.
     */
    public record MaterializedPokemon(
            String snbt,
            int dex,
            String species,
            boolean shiny,
            String form,
            String palette,
            String pokemonUuid) {
    }

    /**
     * Result of exportParty: the same display fields as MaterializedPokemon but without a UUID.
     */
    public record ExportedPokemon(
            String snbt,
            int dex,
            String species,
            boolean shiny,
            String form,
            String palette) {
    }

    /**
     * Outcome of give. On success, reference holds a Pokemon UUID and error is empty; an existing
     * match reports "Already present" in error while still counting as delivered.
     */
    public record Delivery(boolean delivered, String destination, String reference, String error) {
        /**
         * Failure form with delivered false and empty destination and reference, so callers only
         * read error.
         */
        static Delivery failed(String error) {
            return new Delivery(false, "", "", error);
        }
    }

    /**
     * Location of an already-held Pokemon: "party" or "pc", plus its UUID string.
     */
    public record Existing(String destination, String reference) {
    }
}
