/*
 * Builds the ordered list of editable fields for the cache editor and reads and writes their
 * values in a definition's JSON tree by dotted path. fields appends the feature fields from
 * CacheFeatureSchema to the base fields. The base list depends on the definition: one block per
 * challenge Pokemon and per reward, with reward data fields chosen by reward type. Each Field's
 * kind tells set how to parse input. get and display read a value for showing. set parses raw
 * text, creates missing objects along the path, and resets dependent data when a reward's item or
 * type changes.
 */
package dev.frogs.stellarcrates.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CacheSchema {
    /**
     * path is the dotted JSON location, with numeric segments as array indexes; choices is either
     * a comma-separated option list, an @-prefixed token, or empty.
     */
    public record Field(String path, String label, String section, String kind, String hint, String choices) {}
    private CacheSchema() {}

    /**
     * Base fields come first, so feature fields always follow the reward and message fields.
     */
    public static List<Field> fields(CacheDefinition d, boolean creating) {
        List<Field> f = baseFields(d, creating);
        f.addAll(CacheFeatureSchema.fields(d));
        return f;
    }

    static List<Field> baseFields(CacheDefinition d, boolean creating) {
        List<Field> f = new ArrayList<>();
        // The ID field is offered only while creating a cache, so an existing cache's ID cannot be
        // edited through this list.
        if (creating) add(f, "id", "Cache ID", "Setup", "text", "Lowercase unique ID", "");
        add(f, "title", "Display name", "Setup", "text", "Colors, gradients and bold are supported", "");
        add(f, "description", "Description", "Setup", "text", "Explain the cache to explorers", "");
        add(f, "enabled", "Available to the scheduler", "Setup", "toggle", "The master schedule must also be enabled", "");
        // Like the other @-prefixed choices, this names a list of options instead of spelling them
        // out.
        add(f, "model", "Animated cache model", "Setup", "choice", "Preview every bundled model", "@models");
        add(f, "modelScale", "World model scale", "Setup", "decimal", "0.25 to 4", "");
        add(f, "rewardRolls", "Rewards per cache", "Setup", "integer", "1 to 16 weighted draws", "");
        add(f, "claimPolicy", "Who may claim", "Setup", "choice", "Contributors must win a guardian battle; one loot bundle per cache", "contributors,first_come");

        add(f, "schedule.intervalSeconds", "Attempt interval (seconds)", "Schedule", "integer", "Every interval, make one chance roll", "");
        add(f, "schedule.chancePercent", "Spawn chance (%)", "Schedule", "percent", "Example: interval 1800 + chance 50 = 50% every 30 minutes", "");
        add(f, "schedule.minPlayers", "Minimum online players", "Schedule", "integer", "No roll succeeds below this population", "");
        add(f, "arrivalWindowSeconds", "Travel window (seconds)", "Schedule", "integer", "The signal expires if nobody arrives", "");
        add(f, "lifetimeSeconds", "Challenge lifetime (seconds)", "Schedule", "integer", "Starts when descent begins; never unlocks just because time passes", "");
        add(f, "claimWindowSeconds", "Loot claim window (seconds)", "Schedule", "integer", "After victory; cannot exceed the remaining lifetime", "");

        add(f, "spawn.mode", "Spawn location policy", "Location", "choice", "Near a player or randomly inside allowed world bounds", "near_player,random_world");
        add(f, "spawn.worlds", "Allowed dimension IDs", "Location", "list", "Comma-separated; no automatic Nether or End spawning", "@worlds");
        // These six location fields are listed in a fixed order so the editor layout stays stable.
        for (Map.Entry<String, String> pair : List.of(Map.entry("minDistance", "Minimum distance from player"), Map.entry("maxDistance", "Maximum distance from player"),
                Map.entry("minX", "Random-world minimum X"), Map.entry("maxX", "Random-world maximum X"), Map.entry("minZ", "Random-world minimum Z"), Map.entry("maxZ", "Random-world maximum Z"))) {
            add(f, "spawn." + pair.getKey(), pair.getValue(), "Location", "integer", "The world border and safe landing checks still apply", "");
        }
        add(f, "triggerRadius", "Arrival detection radius", "Location", "integer", "8 to 128 blocks", "");
        add(f, "dropHeight", "Height above landing site", "Location", "integer", "ALWAYS descends from the sky (24–256 blocks)", "");
        add(f, "descentSeconds", "Descent duration", "Location", "integer", "3 to 60 seconds; authored descend animation stays active", "");

        add(f, "challenge.kind", "Challenge type", "Challenge", "choice", "Horde, 1–5 bosses, or an NPC trainer", "horde,boss,trainer");
        add(f, "challenge.count", "Horde / boss count", "Challenge", "integer", "1–24 wild Pokemon or 1–5 bosses", "");
        add(f, "challenge.trainerName", "NPC display name", "Challenge", "text", "Formatting and gradients supported", "");
        add(f, "challenge.teamSize", "NPC team size", "Challenge", "integer", "1 to 6. Custom teams cycle your recipes if fewer are supplied", "");
        add(f, "challenge.randomTeam", "Use a random NPC team", "Challenge", "toggle", "Otherwise use the Pokemon cards you authored", "");
        add(f, "challenge.randomRoster", "Random-team species roster", "Challenge", "list", "Choose the species the server may draw from", "@species");
        add(f, "challenge.randomLevelMin", "Random-team minimum level", "Challenge", "integer", "Levels 1–1000, including above 100", "");
        add(f, "challenge.randomLevelMax", "Random-team maximum level", "Challenge", "integer", "Does not change global Pixelmon settings", "");
        add(f, "challenge.maxBattleSeconds", "Maximum single battle duration", "Challenge", "integer", "Stalled battles end without unlocking the cache", "");
        // One block per authored Pokemon: index 0 gives paths like "challenge.pokemon.0.species"
        // with the label "Pokemon 1 · Species".
        for (int i = 0; i < d.challenge.pokemon.size(); i++) {
            String p = "challenge.pokemon." + i + ".";
            String section = "Pokemon";
            add(f, p + "species", "Pokemon " + (i + 1) + " · Species", section, "choice", "Custom forms and palettes are configured below", "@species");
            add(f, p + "levelMin", "Pokemon " + (i + 1) + " · Minimum level", section, "integer", "1–1000", "");
            add(f, p + "levelMax", "Pokemon " + (i + 1) + " · Maximum level", section, "integer", "1–1000", "");
            // Passing false omits the reward-level field, since challenge levels use levelMin and
            // levelMax.
            generation(f, p + "generation.", "Pokemon " + (i + 1) + " · ", section, false);
        }

        for (int i = 0; i < d.rewards.size(); i++) {
            CacheDefinition.Loot r = d.rewards.get(i);
            String p = "rewards." + i + ".";
            String prefix = "Loot " + (i + 1) + " · ";
            add(f, p + "weight", prefix + "Odds weight", "Loot", "decimal", "Probability = weight ÷ total eligible weight; preview updates live", "");
            add(f, p + "rewardId", prefix + "Existing reward definition", "Loot", "choice", "Leave blank to author a reward inside this cache", "@rewards");
            // A reward that references an existing definition shows only weight and rewardId;
            // inline fields appear only when rewardId is blank.
            if (r.rewardId.isBlank()) {
                add(f, p + "name", prefix + "Display name", "Loot", "text", "Colors and gradients supported", "");
                add(f, p + "type", prefix + "Reward type", "Loot", "choice", "Use an existing reward for composite/custom integrations", "item,pokemon,currency,command,permission");
                add(f, p + "rarity", prefix + "Rarity", "Loot", "choice", "Used by the reward display and configured rarity sounds", "common,uncommon,rare,epic,legendary,mythic");
                // Any type not matched below, including "item", gets the item fields.
                switch (r.type) {
                    case "pokemon" -> {
                        add(f, p + "data.specification", prefix + "Pokemon specification", "Loot", "text", "Example: Eevee form:normal level:15", "");
                        generation(f, p + "data.generation.", prefix, "Loot", true);
                    }
                    case "currency" -> {
                        add(f, p + "data.currency", prefix + "Credit account", "Loot", "text", "Canonical credit ID; existing shared currencies remain shared", "");
                        add(f, p + "data.amount", prefix + "Credit amount", "Loot", "integer", "Positive amount", "");
                    }
                    // Command and permission rewards share the single data.command field.
                    case "command", "permission" -> add(f, p + "data.command", prefix + "Server command", "Loot", "text", "Existing reward command allow-list still applies; %player% supported", "");
                    default -> {
                        add(f, p + "data.item", prefix + "Item", "Loot", "choice", "Choose from locally installed item registry entries", "@items");
                        add(f, p + "data.count", prefix + "Amount", "Loot", "integer", "Default item stack limits still apply", "");
                        add(f, p + "data.name", prefix + "Custom item name", "Loot", "text", "Optional; empty uses the native item name", "");
                        add(f, p + "data.components", prefix + "Item component patch (JSON)", "Loot", "components", "Advanced JSON component mapping; leave blank for defaults", "");
                    }
                }
            }
        }
        add(f, "announce", "Location announcement", "Messages", "text", "Gradients / multiline supported; %cache% %x% %y% %z% %world% %arrival_time%", "");
        add(f, "arrivalMessage", "Arrival / sky-drop message", "Messages", "text", "Sent on arrival; %player% %cache% %descent_time%", "");
        add(f, "unlockMessage", "Challenge cleared message", "Messages", "text", "Verified victories only; %claim_access% %time_left% %guardians%", "");
        return f;
    }

    /**
     * Adds the same set of Pokemon property fields under path: twelve text-style keys, where only
     * gender is a male/female/none choice, then five optional integers, an optional reward level,
     * IV and EV ranges for six stats, two lists and six optional toggles.
     */
    private static void generation(List<Field> f, String path, String prefix, String section, boolean reward) {
        for (String key : List.of("form", "palette", "ability", "nature", "mint-nature", "gender", "growth", "nickname",
                "held-item", "ball", "status", "original-trainer")) {
            add(f, path + key, prefix + pretty(key), section, key.equals("gender") ? "choice" : "text",
                    "Optional Pixelmon value; empty keeps the native default", key.equals("gender") ? "male,female,none" : "");
        }
        for (String key : List.of("friendship", "dynamax-level", "experience", "health-percent", "ability-slot")) {
            add(f, path + key, prefix + pretty(key), section, "optional_integer", "Empty uses normal Pixelmon defaults", "");
        }
        if (reward) add(f, path + "level", prefix + "Reward level", section, "range", "1–100 for actual owned rewards; challenge levels use their separate 1–1000 controls", "");
        // Each stat yields two paths, e.g. "ivs.speed" and "evs.speed", labelled "IV · Speed" and
        // "EV · Speed".
        for (String stat : List.of("hp", "attack", "defense", "special-attack", "special-defense", "speed")) {
            add(f, path + "ivs." + stat, prefix + "IV · " + pretty(stat), section, "range", "0–31, fixed or min-max", "");
            add(f, path + "evs." + stat, prefix + "EV · " + pretty(stat), section, "range", "0–252 per stat; 510 total maximum", "");
        }
        add(f, path + "moves", prefix + "Moves", section, "list", "Up to four move names; comma-separated", "");
        add(f, path + "advanced-specifications", prefix + "Advanced Pixelmon properties", section, "list", "Additional specification fragments; comma-separated", "");
        for (String key : List.of("shiny", "gigantamax-factor", "pokerus", "hidden-ability", "unbreedable", "untradeable")) {
            add(f, path + key, prefix + pretty(key), section, "optional_toggle", "Empty retains native defaults", "");
        }
    }

    private static void add(List<Field> f, String path, String label, String section, String kind, String hint, String choices) {
        f.add(new Field(path, label, section, kind, hint, choices));
    }

    /**
     * Capitalises the first letter and turns hyphens into spaces, e.g. "mint-nature" becomes "Mint
     * nature"; keys must be non-empty.
     */
    private static String pretty(String key) { return Character.toUpperCase(key.charAt(0)) + key.substring(1).replace('-', ' '); }

    /**
     * Walks the dotted path, treating segments as array indexes inside arrays and as member names
     * otherwise; a missing member or JSON null anywhere yields JsonNull, while a bad or
     * out-of-range index, or a path running through a primitive, throws.
     */
    public static JsonElement get(JsonObject tree, String path) {
        JsonElement node = tree;
        for (String bit : path.split("\\.")) {
            if (node == null || node.isJsonNull()) return JsonNull.INSTANCE;
            node = node.isJsonArray() ? node.getAsJsonArray().get(Integer.parseInt(bit)) : node.getAsJsonObject().get(bit);
        }
        return node == null ? JsonNull.INSTANCE : node;
    }

    /**
     * Renders a value as the editor text: null becomes "", arrays join with ", ", and a
     * {"min":5,"max":10} object becomes "5-10", which set's range kind parses back.
     */
    public static String display(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive()) return value.getAsString();
        if (value.isJsonArray()) return String.join(", ", value.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList());
        if (value.getAsJsonObject().has("min")) return value.getAsJsonObject().get("min").getAsString() + "-" + value.getAsJsonObject().get("max").getAsString();
        return value.toString();
    }

    public static void set(JsonObject tree, Field field, String raw) {
        // Input is capped at 16 × 1024 = 16384 characters before any parsing.
        CacheDefinition.require(raw.length() <= 16 * 1024, "Field is too long");
        String[] parts = field.path.split("\\.");
        JsonElement node = tree;
        // Missing or null object members along the path are created as empty objects; array
        // elements are never created, so a numeric segment must already exist.
        for (int i = 0; i < parts.length - 1; i++) {
            String bit = parts[i];
            if (node.isJsonArray()) {
                node = node.getAsJsonArray().get(Integer.parseInt(bit));
            } else {
                JsonObject object = node.getAsJsonObject();
                if (!object.has(bit) || object.get(bit).isJsonNull()) object.add(bit, new JsonObject());
                node = object.get(bit);
            }
        }
        // The last container must be an object, because the final segment is set as a member name.
        JsonObject parent = node.getAsJsonObject();
        String key = parts[parts.length - 1];
        String value = raw.strip();
        // Empty input for generation, item name and component fields removes the key so native
        // defaults apply; for other fields empty input goes on to parsing, where numeric kinds
        // throw.
        if (value.isEmpty() && (field.path.contains(".generation.") || field.path.endsWith(".data.name") || field.path.endsWith(".data.components"))) {
            parent.remove(key);
            return;
        }
        JsonElement replacement = switch (field.kind) {
            // Decimals or values outside int range throw NumberFormatException.
            case "integer", "optional_integer" -> new JsonPrimitive(Integer.parseInt(value));
            case "percent", "decimal" -> {
                double number = Double.parseDouble(value);
                // Double.parseDouble accepts "NaN" and "Infinity", which this check rejects.
                CacheDefinition.require(Double.isFinite(number), "Enter a finite number");
                yield new JsonPrimitive(number);
            }
            case "toggle", "optional_toggle" -> {
                // Only exact lowercase "true" or "false" pass; Boolean.parseBoolean alone would
                // turn any other text into false.
                CacheDefinition.require(Set.of("true", "false").contains(value), "Choose true or false");
                yield new JsonPrimitive(Boolean.parseBoolean(value));
            }
            case "range" -> {
                // "5 - 10" splits into ["5","10"] and becomes {"min":5,"max":10}, while "7"
                // becomes the plain number 7; a leading minus leaves an empty first bound, which
                // fails to parse.
                String[] bounds = value.split("\\s*-\\s*");
                CacheDefinition.require(bounds.length >= 1 && bounds.length <= 2, "Use a number or min-max");
                if (bounds.length == 1) yield new JsonPrimitive(Integer.parseInt(bounds[0]));
                JsonObject range = new JsonObject();
                range.addProperty("min", Integer.parseInt(bounds[0]));
                range.addProperty("max", Integer.parseInt(bounds[1]));
                yield range;
            }
            case "list" -> {
                JsonArray list = new JsonArray();
                // Blank entries are dropped, so "a, ,b" gives ["a","b"] and empty input gives an
                // empty array.
                for (String entry : value.split(",")) if (!entry.isBlank()) list.add(entry.strip());
                yield list;
            }
            case "components" -> {
                // Gson throws on malformed text, and any valid JSON that is not an object is
                // refused.
                JsonElement patch = JsonParser.parseString(value);
                CacheDefinition.require(patch.isJsonObject(), "Components must be a JSON object");
                yield patch;
            }
            // The stripped choice is stored without being checked against the field's options
            // here.
            case "choice" -> new JsonPrimitive(value);
            // Text kinds store the raw input, surrounding whitespace included.
            default -> new JsonPrimitive(raw);
        };
        // Overwrites any existing value under the key.
        parent.add(key, replacement);
        // Changing a reward's item drops stack-json and _stellar_item_count from the same data
        // object, so values kept for the previous item are not carried over.
        if (field.path.matches("rewards\\.\\d+\\.data\\.item")) {
            parent.remove("stack-json");
            parent.remove("_stellar_item_count");
        }
        // Setting a reward's type replaces its whole data object with starter values for that
        // type, discarding earlier data even when the type is unchanged.
        if (field.path.matches("rewards\\.\\d+\\.type")) {
            JsonObject data = new JsonObject();
            switch (value) {
                case "pokemon" -> data.addProperty("specification", "Eevee level:15");
                case "currency" -> { data.addProperty("currency", "stellar_crates:stellar_credit"); data.addProperty("amount", 1); }
                case "command", "permission" -> data.addProperty("command", "");
                // "item" and any unrecognised type start as one iron ingot.
                default -> { data.addProperty("item", "minecraft:iron_ingot"); data.addProperty("count", 1); }
            }
            parent.add("data", data);
        }
    }
}
