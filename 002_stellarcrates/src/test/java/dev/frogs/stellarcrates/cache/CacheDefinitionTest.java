/*
 * Checks CacheDefinition.validate and the CacheSchema field editing used by the studio. The
 * parameterized test starts from a minimal recipe that passes, applies one change from
 * brokenRecipes and expects an IllegalArgumentException whose message contains a given fragment.
 * The field test lists the schema fields for a draft and writes typed text into the draft's Gson
 * tree with CacheSchema.set. It then reads the tree back into a CacheDefinition to see how the
 * text was parsed.
 */
package dev.frogs.stellarcrates.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.frogs.stellarcrates.config.CacheConfigs;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** What the studio (and a recipe file) may hold, and how its fields turn typed text into the draft. */
class CacheDefinitionTest {
    /**
     * The only model validate is given here, so crate_unknown falls outside it.
     */
    private static final Set<String> MODELS = Set.of("crate_pokeball");

    /**
     * The smallest recipe used as the base: a default definition plus one default loot entry.
     */
    private static CacheDefinition recipe() {
        CacheDefinition definition = new CacheDefinition();
        definition.rewards.add(new CacheDefinition.Loot());
        return definition;
    }

    /**
     * Appends a default stage to the features and returns it, so a case can break one of its
     * fields.
     */
    private static CacheFeatures.Stage stage(CacheDefinition definition) {
        CacheFeatures.Stage stage = new CacheFeatures.Stage();
        definition.features.stages.add(stage);
        return stage;
    }

    /**
     * Each entry pairs a fragment of the expected message with one change. For example, a horde
     * count of 25 is one past 1–24, and a sliding_tiles board of 5 is outside 3–4.
     */
    static Stream<Arguments> brokenRecipes() {
        return Stream.of(
                broken("Cache ID", d -> d.id = "Sky Cache"),
                broken("bundled cache model", d -> d.model = "crate_unknown"),
                broken("1–64 loot", d -> d.rewards.clear()),
                broken("positive finite", d -> d.rewards.getFirst().weight = Double.NaN),
                broken("expire, retry", d -> stage(d).failure = "skip"),
                broken("Horde: 1–24", d -> stage(d).challenge.count = 25),
                broken("3–4, got 5", d -> { CacheFeatures.Stage s = stage(d); s.puzzle.kind = "sliding_tiles"; s.puzzle.boardSize = 5; }),
                broken("Musical input cooldown", d -> { CacheFeatures.Stage s = stage(d); s.puzzle.kind = "musical"; s.puzzle.minimumInputMillis = 500; }),
                broken("Decoy / teleport", d -> { CacheFeatures.Stage s = stage(d); s.mechanic.kind = "mimikyu_decoys"; s.mechanic.ordered = true; }),
                broken("one x/y/z offset per node", d -> stage(d).mechanic.offsets.add("1 0 1")),
                broken("alternate reward pool", d -> d.features.corruption.enabled = true),
                broken("Default corruption decision", d -> { d.features.corruption.allowPurify = false; d.features.corruption.enabled = true; }),
                broken("bare cache IDs", d -> d.features.expedition.nextCaches.add("stellar_crates:next")));
    }

    private static Arguments broken(String message, Consumer<CacheDefinition> change) {
        return Arguments.of(message, change);
    }

    /**
     * The fragment is used as the display name of each case.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("brokenRecipes")
    void validationNamesTheFirstBrokenRule(String message, Consumer<CacheDefinition> change) {
        CacheDefinition definition = recipe();
        // Validating before the change shows the base recipe passes, so the refusal comes from the
        // change alone.
        definition.validate(MODELS);
        change.accept(definition);
        String refused = assertThrows(IllegalArgumentException.class, () -> definition.validate(MODELS)).getMessage();
        // The refused message is the failure text when the fragment is missing.
        assertTrue(refused.contains(message), refused);
    }

    @Test
    void studioFieldsParseTypedTextIntoTheDraft() {
        CacheDefinition definition = recipe();
        // Fields keyed by dotted path. With false, id is left out; with true, it is listed.
        Map<String, CacheSchema.Field> fields = CacheSchema.fields(definition, false).stream()
                .collect(Collectors.toMap(CacheSchema.Field::path, field -> field));
        assertFalse(fields.containsKey("id"));
        assertTrue(CacheSchema.fields(definition, true).stream().anyMatch(field -> field.path().equals("id")));
        assertEquals("decimal", fields.get("features.corruption.chancePercent").kind());
        // Edits go through the definition's Gson tree, which is later turned back into an object.
        JsonObject tree = CacheConfigs.JSON.toJsonTree(definition).getAsJsonObject();
        // Text that does not parse for the field is refused: yes for enabled, NaN for
        // chancePercent.
        assertThrows(IllegalArgumentException.class, () -> CacheSchema.set(tree, fields.get("enabled"), "yes"));
        assertThrows(IllegalArgumentException.class, () -> CacheSchema.set(tree, fields.get("schedule.chancePercent"), "NaN"));
        String attack = "challenge.pokemon.0.generation.ivs.attack";
        // Range text is stored without spaces, so 5 - 20 displays as 5-20. A blank entry clears
        // the value to JSON null.
        CacheSchema.set(tree, fields.get(attack), "5 - 20");
        assertEquals("5-20", CacheSchema.display(CacheSchema.get(tree, attack)));
        CacheSchema.set(tree, fields.get(attack), " ");
        assertTrue(CacheSchema.get(tree, attack).isJsonNull());
        // List text is split on commas with the blank item dropped, leaving two worlds.
        CacheSchema.set(tree, fields.get("spawn.worlds"), "minecraft:overworld, ,minecraft:the_nether");
        // Setting the reward type to currency fills its data with exactly the currency and amount
        // keys.
        CacheSchema.set(tree, fields.get("rewards.0.type"), "currency");
        CacheDefinition edited = CacheConfigs.JSON.fromJson(tree, CacheDefinition.class);
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether"), edited.spawn.worlds);
        assertEquals(Set.of("currency", "amount"), edited.rewards.getFirst().data.keySet());
        // Once a rewardId is set, no rewards.0.data fields are offered.
        edited.rewards.getFirst().rewardId = "stellar_crates:gem";
        assertTrue(CacheSchema.fields(edited, false).stream().noneMatch(field -> field.path().startsWith("rewards.0.data.")));
    }
}
