/*
 * Dry-runs each reward in a catalog snapshot against the live server registries and gathers the
 * failures as text lines. validate() sends each reward to validateReward(), which checks the
 * preview icon and builds the preview stack. validateReward() then runs a type-specific check: it
 * constructs the item, decodes the Pokémon, or passes the commands through the security policy.
 * Any exception becomes one "id: message" entry. An empty list means every reward passed.
 */
package dev.frogs.stellarcrates.config;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;

import dev.frogs.stellarcrates.integration.ItemPreviewSupport;
import dev.frogs.stellarcrates.integration.ItemStackSupport;
import dev.frogs.stellarcrates.integration.PixelmonBallSupport;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.security.SecurityPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Validates reward definitions against live registries without sending anything to players. */
public final class RuntimeDefinitionValidator {
    private RuntimeDefinitionValidator() {
    }

    public static List<String> validate(MinecraftServer server, CrateModels.CatalogSnapshot catalog) {
        List<String> errors = new ArrayList<>();
        // Each reward is checked separately, so one bad reward does not hide failures in the
        // others.
        for (CrateModels.RewardDefinition reward : catalog.rewards().values()) {
            try {
                validateReward(server, catalog, reward);
            } catch (Exception exception) {
                // For example, reward "gold" with a bad icon "foo:bar" gives "gold: unknown
                // preview-icon item foo:bar".
                errors.add(reward.id() + ": " + clean(exception.getMessage()));
            }
        }
        return List.copyOf(errors);
    }

    /**
     * Runs the checks of validate for one reward and throws at the first failure.
     */
    public static void validateReward(MinecraftServer server, CrateModels.CatalogSnapshot catalog,
            CrateModels.RewardDefinition reward) throws Exception {
        // The icon is checked before the preview and the type checks. Only the first failure of
        // each reward is reported.
        validatePreviewIcon(reward);
        // The built stack is discarded; the call matters only for whether it throws.
        ItemPreviewSupport.stack(server.registryAccess(), reward, null);
        switch (reward.type()) {
            case ITEM -> validateItem(server, reward);
            case POKEMON -> validatePokemon(server, catalog, reward);
            // A non-empty "commands" list takes precedence, and each element is checked as a
            // string. Otherwise "command" is used, then "permission-command", then the empty
            // string, which is still sent to validateCommand.
            case COMMAND, PERMISSION -> {
                Object raw = reward.data().get("commands");
                if (raw instanceof List<?> list && !list.isEmpty()) {
                    for (Object command : list) {
                        SecurityPolicy.validateCommand(catalog.security(), String.valueOf(command));
                    }
                } else {
                    SecurityPolicy.validateCommand(
                            catalog.security(),
                            string(reward.data(), "command", string(reward.data(), "permission-command", ""))
                    );
                }
            }
            // Other reward types get only the icon and preview checks above.
            default -> {
            }
        }
    }

    private static void validatePreviewIcon(CrateModels.RewardDefinition reward) {
        // A non-blank preview-ball short-circuits, so preview-icon is not examined.
        String ball = string(reward.data(), "preview-ball", "");
        if (!ball.isBlank()) {
            PixelmonBallSupport.stack(ball, 1);
            return;
        }
        String icon = PreviewIconValidator.validate(string(reward.data(), "preview-icon", ""));
        if (icon.isBlank()) {
            return;
        }
        // A malformed id, where tryParse returns null, and a well-formed id that is not a
        // registered item both give the same error.
        ResourceLocation id = ResourceLocation.tryParse(icon);
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            throw new IllegalArgumentException("unknown preview-icon item " + icon);
        }
    }

    private static void validateItem(MinecraftServer server, CrateModels.RewardDefinition reward) {
        // Passes when ItemStackSupport.create returns without throwing.
        ItemStackSupport.create(server.registryAccess(), reward.data());
    }

    private static void validatePokemon(
            MinecraftServer server,
            CrateModels.CatalogSnapshot catalog,
            CrateModels.RewardDefinition reward
    ) throws Exception {
        Map<String, Object> data = reward.data();
        // Normalized as ConfigManager loads template ids: " Fire Starter" becomes "fire_starter".
        String ref = string(data, "template", "").trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!ref.isBlank()) {
            // Unqualified references get the "stellar_crates" namespace. For example,
            // "fire_starter" becomes "stellar_crates:fire_starter", while "other:x" stays as it
            // is.
            String id = ref.contains(":") ? ref : "stellar_crates:" + ref;
            Map<String, Object> base = catalog.pokemonTemplates().get(id);
            if (base == null) {
                throw new IllegalArgumentException("missing Pokémon template " + id);
            }
            // Template entries are copied first and the reward's own keys overwrite them. A
            // reward's "specification" therefore beats the template's, and template keys the
            // reward lacks still apply.
            LinkedHashMap<String, Object> merged = new LinkedHashMap<>(base);
            merged.putAll(data);
            data = merged;
        }
        // A non-blank snapshot-snbt takes precedence, and specification is then not checked. SNBT
        // syntax errors from TagParser propagate as the reward's failure.
        String snapshot = string(data, "snapshot-snbt", "");
        if (!snapshot.isBlank()) {
            Pokemon pokemon = PokemonFactory.create(TagParser.parseTag(snapshot), server.registryAccess());
            if (pokemon == null || pokemon.getSpecies() == null) {
                throw new IllegalArgumentException("exact Pokémon snapshot did not decode");
            }
            return;
        }
        // A missing specification is passed to the parser as an empty string. A failed parse
        // reports the parser's own error text.
        String specification = string(data, "specification", "");
        ParseAttempt<PokemonSpecification> parsed = PokemonSpecificationProxy.create(specification);
        if (!parsed.wasSuccess()) {
            throw new IllegalArgumentException(parsed.getError());
        }
        // The Pokémon is created only to confirm that a species resolves; nothing is given to a
        // player.
        Pokemon pokemon = parsed.get().create();
        if (pokemon == null || pokemon.getSpecies() == null) {
            throw new IllegalArgumentException("Pokémon specification produced no species");
        }
    }

    private static String string(Map<String, Object> map, String key, String fallback) {
        Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static int integer(Map<String, Object> map, String key, int fallback) {
        Object value = map.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Turns NUL, LF and CR into spaces, trims, and cuts to 300 chars, so each error stays one
     * bounded line. Null or blank messages become a generic text.
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return "runtime validation failed";
        }
        String clean = value.replace('\0', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(300, clean.length()));
    }
}
