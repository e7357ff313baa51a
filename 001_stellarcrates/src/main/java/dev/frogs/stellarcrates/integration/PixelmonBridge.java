/*
 * Turns reward definitions into concrete Pixelmon Pokemon encoded as SNBT text, and later puts
 * that text into a player's storage. A Pokemon is built either from native specification text
 * (materialize) or from an SNBT snapshot (materializeSnapshot); both then apply the overlay that
 * PokemonGenerationPlan.resolve returns, and materialized stamps origin and reward tags into
 * persistent data, serializes the result and checks its size. give decodes stored SNBT and first
 * asks findOrigin whether a Pokemon carrying the same origin tag already sits in the party or PC.
 * exportParty goes the other way and captures an existing party Pokemon, and hasCaught queries the
 * Pokédex through reflection.
 */
package dev.frogs.stellarcrates.integration;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.ability.Ability;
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
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;

public final class PixelmonBridge {
    /**
     * ORIGIN_KEY and REWARD_KEY name persistent-data entries on the Pokemon; findOrigin matches
     * ORIGIN_KEY to recognise a Pokemon already delivered for the same origin.
     */
    public static final String ORIGIN_KEY = "StellarCratesOrigin", REWARD_KEY = "StellarCratesReward";
    /**
     * Limit on the UTF-8 byte length of generated SNBT: 500 * 1024 = 512000 bytes, enforced in
     * materialized.
     */
    private static final int MAX_SNBT_BYTES = 500 * 1024;

    private PixelmonBridge() {}

    public static MaterializedPokemon materialize(
            String specification,
            ServerPlayer player,
            String origin,
            String rewardReference
    ) {
        // Passes a null generation, which is handed to PokemonGenerationPlan.resolve unchanged.
        return materialize(specification, null, player, origin, rewardReference);
    }

    /**
     * Build a complete Pokemon from a native Pixelmon specification, apply the
     * generation overlay and return the exact encoded Pokemon.
     */
    public static MaterializedPokemon materialize(
            String specification, Object generation, ServerPlayer player,
            String origin, String rewardReference
    ) {
        // A null or blank specification falls back to "Pikachu level:5"; any other value is
        // trimmed, so "  Eevee  " is parsed as "Eevee".
        String normalized = specification != null && !specification.isBlank() ? specification.trim() : "Pikachu level:5";
        ParseAttempt<PokemonSpecification> parsed = PokemonSpecificationProxy.create(normalized);
        if (!parsed.wasSuccess()) {
            throw new IllegalArgumentException("Invalid Pixelmon specification: " + parsed.getError());
        }
        Pokemon created = parsed.get().create();
        if (created == null || created.getSpecies() == null) {
            throw new IllegalArgumentException("Pixelmon specification produced no species");
        }
        // The overlay is resolved with origin and rewardReference joined by a colon, e.g. origin
        // "daily" and reference "r1" give "daily:r1".
        applyGeneration(created, PokemonGenerationPlan.resolve(
                generation, origin + ":" + rewardReference));
        return materialized(created, player, origin, rewardReference);
    }

    public static MaterializedPokemon materializeSnapshot(
            String snbt, ServerPlayer player, String origin, String rewardReference
    ) {
        // Snapshot variant with no generation overlay.
        return materializeSnapshot(snbt, null, player, origin, rewardReference);
    }

    public static MaterializedPokemon materializeSnapshot(
            String snbt, Object generation, ServerPlayer player,
            String origin, String rewardReference
    ) {
        try {
            CompoundTag tag = TagParser.parseTag(snbt);
            // The tag is decoded against the player's registry access, so registry-bound content
            // in the snapshot is resolved on this server.
            Pokemon created = PokemonFactory.create(tag, player.registryAccess());
            if (created == null || created.getSpecies() == null) {
                throw new IllegalArgumentException("Pixelmon snapshot produced no species");
            }
            // A fresh random UUID gives each Pokemon made from one snapshot its own identity
            // instead of the UUID the tag decoded to.
            created.setUUID(UUID.randomUUID());
            applyGeneration(created, PokemonGenerationPlan.resolve(
                    generation, origin + ":" + rewardReference));
            return materialized(created, player, origin, rewardReference);
        } catch (IllegalArgumentException exception) {
            // IllegalArgumentExceptions, including those from applyGeneration and materialized,
            // keep their own message; the next catch wraps every other failure, such as an SNBT
            // parse error, under one generic message.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Malformed Pixelmon snapshot", exception);
        }
    }

    /** Export the exact encoded Pokemon currently occupying a 1-6 party slot. */
    public static ExportedPokemon exportParty(ServerPlayer player, int slotNumber) {
        // Converts the 1-based slot number to a 0-based index: 1 becomes 0 and 6 becomes 5, while
        // 0 or 7 fall outside 0..5 and are rejected.
        int slot = slotNumber - 1;
        if (slot < 0 || slot >= 6) {
            throw new IllegalArgumentException("Party slot must be between 1 and 6");
        }
        PlayerPartyStorage party = StorageProxy.getPartyNow(player);
        Pokemon selected = party.get(slot);
        if (selected == null || selected.getSpecies() == null) {
            throw new IllegalArgumentException("That party slot is empty");
        }
        // Serialized as it stands: unlike materialized, no origin or reward tag is added and no
        // size limit is checked.
        CompoundTag tag = selected.writeToNBT(new CompoundTag(), player.registryAccess());
        return new ExportedPokemon(
                tag.toString(),
                selected.getSpecies().getDex(),
                clean(selected.getSpecies().getName()),
                selected.isShiny(),
                cleanVisual(selected.getForm() == null ? "" : selected.getForm().getName()),
                cleanVisual(selected.getPalette() == null ? "" : selected.getPalette().getName()));
    }

    /**
     * The origin and reward tags are written before serializing so that they travel inside the
     * SNBT and survive the later decode in give.
     */
    private static MaterializedPokemon materialized(
            Pokemon created, ServerPlayer player, String origin, String rewardReference
    ) {
        created.getPersistentData().putString(ORIGIN_KEY, origin);
        created.getPersistentData().putString(REWARD_KEY, rewardReference);
        CompoundTag tag = created.writeToNBT(new CompoundTag(), player.registryAccess());
        String snbt = tag.toString();
        // Measured in UTF-8 bytes rather than characters, so multi-byte text in names or nicknames
        // counts more than once toward the limit.
        if (snbt.getBytes(StandardCharsets.UTF_8).length > MAX_SNBT_BYTES) {
            throw new IllegalArgumentException("Generated Pokemon exceeds the safe serialized size");
        }
        return new MaterializedPokemon(snbt, created.getSpecies().getDex(),
                clean(created.getSpecies().getName()), created.isShiny(),
                cleanVisual(created.getForm() == null ? "" : created.getForm().getName()),
                cleanVisual(created.getPalette() == null ? "" : created.getPalette().getName()),
                created.getUUID().toString());
    }

    /**
     * Steps run in a fixed order and each setter sees the state the earlier ones left: advanced
     * specifications first, then form, gender, shiny and palette, so the palette is checked
     * against the final species, form and gender; then nature, ability, text and number fields,
     * flags, stats and finally the move list.
     */
    private static void applyGeneration(
            Pokemon created, PokemonGenerationPlan.Resolved generation
    ) {
        // An empty plan leaves the created Pokemon exactly as parsed or decoded.
        if (generation.empty()) return;
        for (String specification : generation.advancedSpecifications()) {
            applySpecification(created, specification, "advanced-specification");
        }
        String form = generation.text().get("form");
        // setForm reports failure with false, which becomes an error naming the rejected form and
        // the species.
        if (form != null && !created.setForm(form)) {
            throw new IllegalArgumentException("Unknown form '" + clean(form)
                    + "' for " + created.getSpecies().getName());
        }
        String gender = generation.text().get("gender");
        if (gender != null) created.setGender(parseGender(gender));
        // A shiny flag may only be combined with the shiny palette.
        Boolean shiny = generation.flags().get("shiny");
        String palette = generation.text().get("palette");
        // Checked before any visual setter runs: shiny=true with palette "none" is rejected, while
        // palette "SHINY" passes because the comparison ignores case.
        if (Boolean.TRUE.equals(shiny) && palette != null
                && !palette.equalsIgnoreCase("shiny")) {
            throw new IllegalArgumentException(
                    "generation.shiny=true cannot be combined with non-shiny palette '"
                            + clean(palette) + "'");
        }
        // An explicit shiny=false is applied too, and refusal by setShiny in either direction is
        // an error.
        if (shiny != null && !created.setShiny(shiny)) {
            throw new IllegalArgumentException(
                    "The selected form cannot use shiny=" + shiny);
        }
        if (palette != null && !created.setPalette(palette, true)) {
            throw new IllegalArgumentException("Unknown palette '" + clean(palette)
                    + "' for the selected species/form/gender");
        }
        String nature = generation.text().get("nature");
        if (nature != null) created.setNature(parseNature(nature, "nature"));
        String mintNature = generation.text().get("mint-nature");
        if (mintNature != null) created.setMintNature(parseNature(mintNature, "mint-nature"));
        String ability = generation.text().get("ability");
        if (ability != null) {
            // The ability name is looked up in the registry; an empty result becomes an error that
            // quotes the cleaned name.
            Ability parsedAbility = AbilityRegistry.getNewAbility(ability)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown ability '"
                            + clean(ability) + "'"));
            created.setAbility(parsedAbility);
        }
        // These fields have no direct setter here and go through the specification grammar, e.g.
        // field "held-item" uses keyword "helditem".
        applyTextRequirement(created, generation, "growth", "growth");
        applyTextRequirement(created, generation, "held-item", "helditem");
        applyTextRequirement(created, generation, "ball", "ball");
        applyTextRequirement(created, generation, "status", "status");
        applyTextRequirement(created, generation, "original-trainer", "originaltrainer");
        String nickname = generation.text().get("nickname");
        if (nickname != null) created.setNickname(nickname);
        Integer experience = generation.numbers().get("experience");
        if (experience != null) created.setExperience(experience);
        Integer level = generation.numbers().get("level");
        if (level != null) created.setLevel(level);
        Integer friendship = generation.numbers().get("friendship");
        if (friendship != null) created.setFriendship(friendship);
        Integer dynamaxLevel = generation.numbers().get("dynamax-level");
        if (dynamaxLevel != null) created.setDynamaxLevel(dynamaxLevel);
        Integer abilitySlot = generation.numbers().get("ability-slot");
        if (abilitySlot != null) created.setAbilitySlot(abilitySlot);
        Integer eggCycles = generation.numbers().get("egg-cycles");
        if (eggCycles != null) created.setEggCycles(eggCycles, false);
        Integer health = generation.numbers().get("health-percent");
        // Converts the configured percentage to a fraction with float division: 75 becomes 0.75F.
        if (health != null) created.setHealthPercentage(health / 100.0F);
        Boolean gigantamax = generation.flags().get("gigantamax-factor");
        if (gigantamax != null) created.setGigantamaxFactor(gigantamax);
        Boolean doesLevel = generation.flags().get("does-level");
        if (doesLevel != null) created.setDoesLevel(doesLevel);
        Boolean hiddenAbility = generation.flags().get("hidden-ability");
        if (hiddenAbility != null) created.setHA(hiddenAbility);
        // Boolean fields become specification text such as "egg:true" or "nodrops:false".
        applyFlagRequirement(created, generation, "egg", "egg");
        applyFlagRequirement(created, generation, "pokerus", "pokerus");
        applyFlagRequirement(created, generation, "unbreedable", "unbreedable");
        applyFlagRequirement(created, generation, "untradeable", "untradeable");
        applyFlagRequirement(created, generation, "uncatchable", "uncatchable");
        applyFlagRequirement(created, generation, "unbattleable", "unbattleable");
        applyFlagRequirement(created, generation, "undexable", "undexable");
        applyFlagRequirement(created, generation, "no-drops", "nodrops");
        // IVs and EVs come as maps from stat name to value; an unknown stat name throws before
        // that value is set.
        applyStats(created, generation.ivs(), true);
        applyStats(created, generation.evs(), false);
        // Hyper-trained stats use the same name mapping as IVs and EVs.
        for (String hyperTrainedStat : generation.hyperTrained()) {
            created.getIVs().setHyperTrained(stat(hyperTrainedStat), true);
        }
        // The overlay owns the complete move list for this Pokemon instance;
        // a size mismatch means some moves were unknown or duplicated.
        if (!generation.moves().isEmpty()) {
            created.getMoveset().replaceWith(generation.moves());
            // For example, four configured moves of which one is unknown leave three in the
            // moveset, and 3 != 4 raises the error.
            if (created.getMoveset().size() != generation.moves().size()) {
                throw new IllegalArgumentException(
                        "One or more configured Pokemon moves are unknown or duplicated");
            }
        }
    }

    /**
     * The boolean chooses the target: true writes IVs, false writes EVs; entries are applied in
     * the map's iteration order.
     */
    private static void applyStats(Pokemon created, Map<String, Integer> values, boolean ivs) {
        values.forEach((stat, value) -> {
            var target = stat(stat);
            if (ivs) created.getIVs().setStat(target, value);
            else created.getEVs().setStat(target, value);
        });
    }

    private static BattleStatsType stat(String stat) {
        // Matching is exact and case-sensitive, so only the six lowercase hyphenated names are
        // accepted; "Speed" or "spd" throws.
        return switch (stat) {
            case "hp" -> BattleStatsType.HP;
            case "attack" -> BattleStatsType.ATTACK;
            case "defense" -> BattleStatsType.DEFENSE;
            case "special-attack" -> BattleStatsType.SPECIAL_ATTACK;
            case "special-defense" -> BattleStatsType.SPECIAL_DEFENSE;
            case "speed" -> BattleStatsType.SPEED;
            default -> throw new IllegalArgumentException("Unknown Pokemon stat " + clean(stat));
        };
    }

    private static Nature parseNature(String value, String field) {
        // Checked with hasNature first so that an unknown name fails with the field label
        // ("nature" or "mint-nature") in the message.
        if (!Nature.hasNature(value))
            throw new IllegalArgumentException("Unknown " + field + " '" + clean(value) + "'");
        return Nature.natureFromString(value);
    }

    private static Gender parseGender(String value) {
        // Input is trimmed and lowercased before matching, so " F " maps to FEMALE and
        // "Genderless" to NONE.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "male", "m" -> Gender.MALE;
            case "female", "f" -> Gender.FEMALE;
            case "none", "genderless" -> Gender.NONE;
            default -> throw new IllegalArgumentException("Unknown gender '"
                    + clean(value) + "'");
        };
    }

    /** Apply one typed text field through the native, validated grammar. */
    private static void applyTextRequirement(
            Pokemon created, PokemonGenerationPlan.Resolved generation,
            String field, String keyword
    ) {
        String value = generation.text().get(field);
        if (value != null) {
            // The value is quoted so that spaces and quotes stay inside one argument, e.g.
            // held-item x y becomes helditem:"x y".
            applySpecification(created, keyword + ":" + quote(value), field);
        }
    }

    /** Apply one typed boolean field through the native grammar. */
    private static void applyFlagRequirement(
            Pokemon created, PokemonGenerationPlan.Resolved generation,
            String field, String keyword
    ) {
        Boolean value = generation.flags().get(field);
        // Both true and false are sent, so a plan can explicitly clear a flag as well as set it.
        if (value != null) applySpecification(created, keyword + ":" + value, field);
    }

    /** Parse and apply one native specification to the Pokemon. */
    private static void applySpecification(
            Pokemon created, String specification, String field
    ) {
        // Each call parses and applies exactly one specification to the same Pokemon instance; a
        // failed parse names the field that supplied the text.
        ParseAttempt<PokemonSpecification> parsed =
                PokemonSpecificationProxy.create(specification);
        if (!parsed.wasSuccess()) {
            throw new IllegalArgumentException("Invalid " + field
                    + " Pixelmon specification: " + parsed.getError());
        }
        // Applying mutates created in place; nothing is returned.
        parsed.get().apply(created);
    }

    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped, so the new escape backslashes are not
        // doubled again: a"b\ becomes "a\"b\\".
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static Delivery give(ServerPlayer player, String snbt, String origin) {
        try {
            // The duplicate check comes before any decoding, so a repeated delivery for the same
            // origin returns delivered=true with the existing destination and UUID and message
            // "Already present", even if the SNBT given now differs.
            Existing existing = findOrigin(player, origin);
            if (existing != null) {
                return new Delivery(true, existing.destination(), existing.reference(), "Already present");
            }
            CompoundTag tag = TagParser.parseTag(snbt);
            Pokemon created = PokemonFactory.create(tag, player.registryAccess());
            if (created == null || created.getSpecies() == null) {
                return Delivery.failed("Stored Pokemon is invalid");
            }
            // Only the origin tag is written here; any reward tag already inside the SNBT is kept
            // as decoded.
            created.getPersistentData().putString(ORIGIN_KEY, origin);

            PlayerPartyStorage party = StorageProxy.getPartyNow(player);
            StoragePosition position = party.addAndGetPosition(created);
            if (position == null) return Delivery.failed("Party and PC are full");
            // A negative box number is reported as a party placement; any other position is
            // reported as the PC.
            String destination = position.box < 0 ? "party" : "pc";
            return new Delivery(true, destination, created.getUUID().toString(), "");
        } catch (RuntimeException exception) {
            // Runtime failures keep their message, cut to at most 160 characters by clean; any
            // other exception is reported with a fixed message only.
            return Delivery.failed("Pixelmon delivery failed: " + clean(exception.getMessage()));
        } catch (Exception exception) {
            return Delivery.failed("Stored Pokemon data is malformed");
        }
    }

    public static Existing findOrigin(ServerPlayer player, String origin) {
        // A null or blank origin disables the search, so give never reports "Already present" for
        // it and always adds a new Pokemon.
        if (origin == null || origin.isBlank()) return null;
        // A storage lookup failure is passed on to the caller.
        PlayerPartyStorage party = StorageProxy.getPartyNow(player);
        // The party is searched before the PC, so a match in both is reported as "party"; null
        // slots are skipped.
        for (Pokemon tracked : party.getAll()) {
            if (tracked != null && origin.equals(tracked.getPersistentData().getString(ORIGIN_KEY))) {
                return new Existing("party", tracked.getUUID().toString());
            }
        }
        PCStorage pc = StorageProxy.getPCForPlayerNow(player);
        for (Pokemon tracked : pc.getAll()) {
            if (tracked != null && origin.equals(tracked.getPersistentData().getString(ORIGIN_KEY))) {
                return new Existing("pc", tracked.getUUID().toString());
            }
        }
        // Reached only when the search completed without a match.
        return null;
    }

    /**
     * Check whether the player's Pixelmon Pokédex has this species registered.
     * Uses reflection to reach the Pokédex through whichever field or accessor
     * the party storage exposes.
     */
    public static boolean hasCaught(ServerPlayer player, int dex, String form, String palette) {
        // Every failure, from an unknown dex number to any reflection error, ends in false rather
        // than an exception.
        try {
            Species species = PixelmonSpecies.fromDex(dex).orElse(null);
            if (species == null) return false;
            PlayerPartyStorage storage = StorageProxy.getPartyNow(player);
            Object pokedex = null;

            // Try a direct field, then an accessor on the storage
            try {
                java.lang.reflect.Field f = storage.getClass().getField("playerPokedex");
                pokedex = f.get(storage);
            } catch (Exception e1) {
                try {
                    Method m = storage.getClass().getMethod("getPokedex");
                    pokedex = m.invoke(storage);
                } catch (Exception e2) {
                    // Fall back to the Pokédex held by the player data
                    try {
                        java.lang.reflect.Field dataField = storage.getClass().getField("playerData");
                        Object playerData = dataField.get(storage);
                        try {
                            java.lang.reflect.Field pf = playerData.getClass().getField("pokedex");
                            pokedex = pf.get(playerData);
                        } catch (Exception e3) {
                            Method pm = playerData.getClass().getMethod("getPokedex");
                            pokedex = pm.invoke(playerData);
                        }
                    } catch (Exception ignored) {}
                }
            }
            if (pokedex == null) return false;

            // Look up a public single-argument hasCaught method
            Method m = null;
            // The first public one-argument hasCaught in the order getMethods lists them is called
            // with the Species; a result that is not a Boolean lands in the outer catch and gives
            // false.
            for (Method method : pokedex.getClass().getMethods()) {
                if (method.getName().equals("hasCaught") && method.getParameterCount() == 1) {
                    m = method; break;
                }
            }
            if (m != null) return (Boolean) m.invoke(pokedex, species);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static Map<String, Object> payload(MaterializedPokemon pokemon) {
        // LinkedHashMap keeps the keys in insertion order: snbt, dex, species, shiny, form,
        // palette, pokemon_uuid.
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("snbt", pokemon.snbt());
        value.put("dex", pokemon.dex());
        value.put("species", pokemon.species());
        value.put("shiny", pokemon.shiny());
        value.put("form", pokemon.form());
        value.put("palette", pokemon.palette());
        value.put("pokemon_uuid", pokemon.pokemonUuid());
        return value;
    }

    /**
     * Used for names in messages and records: null or blank becomes "Unknown", line breaks become
     * spaces, and the text is cut to 160 characters.
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(160, clean.length()));
    }

    /**
     * Like clean, but null becomes the empty string, blank text stays blank, and the limit is 80
     * characters, since empty form and palette names are expected.
     */
    private static String cleanVisual(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(80, clean.length()));
    }

    /**
     * Result of materialize and materializeSnapshot; pokemonUuid is the UUID written into the
     * SNBT.
     */
    public record MaterializedPokemon(
            String snbt, int dex, String species, boolean shiny,
            String form, String palette, String pokemonUuid
    ) {}

    /**
     * Same fields as MaterializedPokemon without the UUID, since exportParty does not report one.
     */
    public record ExportedPokemon(
            String snbt, int dex, String species, boolean shiny,
            String form, String palette
    ) {}

    /**
     * delivered is true both for a new placement and for an origin found already present; error is
     * empty on success.
     */
    public record Delivery(boolean delivered, String destination, String reference, String error) {
        static Delivery failed(String error) {
            // Failures carry empty destination and reference strings, so callers can read every
            // field without null checks.
            return new Delivery(false, "", "", error);
        }
    }

    /**
     * Location ("party" or "pc") and UUID of a Pokemon whose origin tag matched in findOrigin.
     */
    public record Existing(String destination, String reference) {}
}
