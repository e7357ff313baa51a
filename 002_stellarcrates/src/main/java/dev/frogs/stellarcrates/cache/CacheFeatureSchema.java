/*
 * Builds the editor rows for a cache's features. It serializes d.features to a JSON tree with
 * CacheConfigs.JSON and walks it recursively, turning each leaf into a CacheSchema.Field with a
 * dotted path, readable label, section, input kind, hint and choice list. Stage challenges are
 * skipped during the walk. Their rows come from CacheSchema.baseFields instead and are re-prefixed
 * under each stage index, so they match the main challenge editor. The choices and hint methods
 * map paths to option lists and help text by suffix, and the first matching rule wins.
 */
package dev.frogs.stellarcrates.cache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.frogs.stellarcrates.config.CacheConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Expands every nested feature option into individually labeled editor rows. */
public final class CacheFeatureSchema {
    private CacheFeatureSchema() {}

    public static List<CacheSchema.Field> fields(CacheDefinition d) {
        ArrayList<CacheSchema.Field> out = new ArrayList<>();
        JsonObject tree = CacheConfigs.JSON.toJsonTree(d.features).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : tree.entrySet()) {
            String path = "features." + e.getKey();
            JsonElement value = e.getValue();
            // The top-level feature key picks the section, and any unlisted key falls into
            // "Stages".
            String section = switch (e.getKey()) {
                case "cooperative" -> "Co-op";
                case "scaling" -> "Scaling";
                case "corruption" -> "Corruption";
                case "expedition" -> "Expedition";
                case "selection" -> "Selection";
                case "environment" -> "Environment";
                default -> "Stages";
            };
            walk(out, path, value, section);
        }
        for (int i = 0; i < d.features.stages.size(); i++) {
            // baseFields runs on a throwaway definition carrying this stage's challenge. Only the
            // "challenge." rows are kept.
            CacheDefinition temp = new CacheDefinition();
            temp.challenge = d.features.stages.get(i).challenge;
            temp.rewards.add(new CacheDefinition.Loot());
            for (CacheSchema.Field f : CacheSchema.baseFields(temp, false)) {
                if (f.path().startsWith("challenge.")) {
                    // For example, "challenge.count" for stage 1 becomes
                    // "features.stages.1.challenge.count".
                    out.add(new CacheSchema.Field("features.stages." + i + "." + f.path(),
                            f.label(), "Stages", f.kind(), f.hint(), f.choices()));
                }
            }
        }
        return out;
    }

    private static void walk(List<CacheSchema.Field> out, String path, JsonElement node, String section) {
        // A stage's challenge subtree is skipped here because fields adds its rows separately from
        // baseFields.
        if (path.matches("features\\.stages\\.\\d+\\.challenge")) {
            return;
        }
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet()) {
                walk(out, path + "." + e.getKey(), e.getValue(), section);
            }
            return;
        }
        // An array containing any object is expanded one index at a time. Arrays of plain values
        // become a single "list" row.
        if (node.isJsonArray() && node.getAsJsonArray().asList().stream()
                .anyMatch(JsonElement::isJsonObject)) {
            for (int i = 0; i < node.getAsJsonArray().size(); i++) {
                walk(out, path + "." + i, node.getAsJsonArray().get(i), section);
            }
            return;
        }
        // An empty stages or landmarks array reaches this line and produces no row, because it has
        // no objects to expand.
        if (path.equals("features.stages") || path.equals("features.environment.landmarks")) return;
        String key = path.substring(path.lastIndexOf('.') + 1);
        // Splits camelCase and capitalizes the first letter, so "timingToleranceMillis" becomes
        // "Timing Tolerance Millis".
        String label = key.replaceAll("([a-z])([A-Z])", "$1 $2");
        label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        if (path.startsWith("features.stages.")) {
            // The third path segment is the stage index, shown 1-based. For example,
            // "features.stages.0.puzzle.kind" is labeled "Stage 1 · Puzzle · Kind".
            label = "Stage " + (Integer.parseInt(path.split("\\.")[2]) + 1) + " · "
                    + (path.contains(".puzzle.") ? "Puzzle · " : path.contains(".mechanic.") ? "Mechanic · "
                    : path.contains(".event.") ? "Event · " : "") + label;
        }
        if (path.startsWith("features.environment.landmarks.")) {
            // The fourth segment is the landmark index, so
            // "features.environment.landmarks.2.radius" becomes "Landmark 3 · Radius".
            label = "Landmark " + (Integer.parseInt(path.split("\\.")[3]) + 1) + " · " + label;
        }
        String choices = choices(path);
        // The kind depends on the JSON value. Booleans become toggles. Numbers whose JSON text
        // contains a dot become decimal, so 8.0 is decimal and 8 is integer. Other values become a
        // choice when the path has options, and text otherwise.
        String kind = node.isJsonArray() ? "list" : node.isJsonPrimitive()
                && node.getAsJsonPrimitive().isBoolean() ? "toggle"
                : node.isJsonPrimitive() && node.getAsJsonPrimitive().isNumber()
                ? node.toString().contains(".") ? "decimal" : "integer"
                : choices.isEmpty() ? "text" : "choice";
        out.add(new CacheSchema.Field(path, label, section, kind, hint(path), choices));
    }

    /**
     * Returns comma-separated options matched by path suffix, or an empty string when the field is
     * free-form.
     */
    private static String choices(String p) {
        if (p.matches("features\\.stages\\.\\d+\\.type")) {
            return "combat,barrier,puzzle,waves,capture,ritual";
        }
        if (p.endsWith(".failure")) return "expire,retry";
        if (p.endsWith(".puzzle.kind")) {
            return "sequence,rotating_lock,musical,constellation,memory,rune_grid,pipe_network,sliding_tiles,cipher";
        }
        if (p.endsWith(".mechanic.kind")) {
            return "barrier,rocket_lockdown,mimikyu_decoys,minior_shells,abra_teleport";
        }
        if (p.endsWith(".defaultChoice")) return "purify,accept";
        if (p.endsWith(".lockAt")) return "arrival,landing";
        if (p.endsWith(".weather")) return "any,clear,rain,thunder";
        return "";
    }

    /**
     * Suffix checks come before the cooperative, scaling and selection checks. A specific field
     * hint therefore overrides its section's general hint, and anything unmatched gets the generic
     * text.
     */
    private static String hint(String p) {
        if (p.endsWith(".difficulty")) return
                "1–5; increases recall length, constellation complexity and gear coupling; 4–5 permits repeated cipher runes";
        if (p.endsWith(".boardSize")) return
                "Grid edge 3–6 (sliding mosaic: 3–4). Memory uses up to this many rows/columns";
        if (p.endsWith(".scrambleMoves")) return
                "4–200 legal scramble moves; generated gears, runes, conduits and sliding boards remain solvable";
        if (p.endsWith(".maxMoves")) return
                "16–1000 validated moves per attempt. Leave headroom for the configured board/scramble";
        if (p.endsWith(".maxResets")) return
                "0–10 retries after failure; reopening never creates a new attempt. Stage deadline continues";
        if (p.endsWith(".maxAttempts")) return
                "1–32 submitted cipher hypotheses; each wrong hypothesis also consumes an error";
        if (p.endsWith(".reverseRecall")) return
                "Recall the observed sigils / melody backwards; not used by non-recall puzzles";
        if (p.endsWith(".timingToleranceMillis")) return
                "100–1500ms rhythm tolerance. Allow enough for players' latency and accessibility needs";
        if (p.endsWith(".waves")) return
                "1–5 sequential verified guardian waves. Rituals require attunement after EACH wave";
        if (p.endsWith(".levelPerWave")) return
                "0–50 extra levels per later wave; locked scaling and the level cap still apply";
        if (p.endsWith(".holdSeconds")) return
                "3–120 seconds of zone occupancy; shared stage timer still runs during every wave/zone";
        if (p.endsWith(".minimumPlayers")) return
                "1–16 living nonspectating players inside the active circle; each must meet the crouch rule if enabled";
        if (p.endsWith(".continuous")) return
                "True resets charge when insufficient players remain. False loses decayPerSecond seconds of charge per second";
        if (p.endsWith(".zones")) return
                "1–8 ordered capture circles; rituals instead use one circle per wave";
        if (p.endsWith(".rewardIds")) return "Comma-separated existing reward IDs; match each entry to rewardWeights";
        if (p.endsWith(".rewardWeights")) return "Positive weights, comma-separated, matching rewardIds in order";
        if (p.endsWith(".offsets")) return "One x y z triple per node, separated by commas; blank uses a ring";
        if (p.endsWith(".nextCaches")) return "Bare cache IDs; bounded by root depth and branch limits";
        if (p.endsWith(".moonPhases")) return "Comma-separated 0–7; blank allows all; 0 is full moon";
        if (p.endsWith(".timeFrom") || p.endsWith(".timeUntil")) return "0–23999; end below start wraps through midnight";
        if (p.contains("cooperative")) return
                "Eligibility freezes at unlock; all minimums combine with AND; spectators never qualify";
        if (p.contains("scaling")) return
                "Population locks once; later arrivals cannot manipulate difficulty";
        if (p.contains("selection")) return
                "Choose ONE weighted reward draw instead of the normal bundle; reopening never rerolls options";
        return "Optional encounter setting; draft only until validated and published. Global safety limits still apply.";
    }
}
