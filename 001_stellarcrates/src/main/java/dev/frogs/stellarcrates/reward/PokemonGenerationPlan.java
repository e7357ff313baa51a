/*
 * Turns a raw configuration tree of nested maps and lists into a reproducible set of Pokémon
 * generation values. resolve normalizes keys and seeds one SplittableRandom from a SHA-256 digest
 * of the component key. It then rolls text, number and flag fields in sorted key order, followed
 * by IVs, EVs, hyper-trained stats, moves and advanced specifications, so the same key and
 * configuration give the same Resolved. validate runs that same path under a derived key and keeps
 * only the exceptions, prefixed with the owner. Helpers parse a single value, a [min, max] list or
 * a min/max map into an IntRange and roll it with the shared random.
 */
package dev.frogs.stellarcrates.reward;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.TreeSet;

public final class PokemonGenerationPlan {
    /**
     * The order here fixes the order of rolls in stats(), so reordering it changes the values
     * produced for an existing seed.
     */
    private static final List<String> STATS = List.of("hp", "attack", "defense", "special-attack", "special-defense", "speed");
    /**
     * Each of these keys is also read under its plural alias from plural(), for example
     * "abilities" or "nicknames".
     */
    private static final Set<String> TEXT_FIELDS = Set.of("form", "palette", "ability", "nature", "mint-nature", "gender", "growth", "nickname", "held-item", "ball", "status", "original-trainer");
    /**
     * Limits are inclusive and enforced by range(), so a level of 0 or 101 is rejected.
     */
    private static final Map<String, Bounds> NUMBER_FIELDS = Map.of(
            "level", new Bounds(1, 100), "friendship", new Bounds(0, 255),
            "dynamax-level", new Bounds(0, 10), "experience", new Bounds(0, Integer.MAX_VALUE),
            "health-percent", new Bounds(0, 100), "ability-slot", new Bounds(0, 2),
            "egg-cycles", new Bounds(0, 255));
    /**
     * A flag accepts a boolean or a probability from 0 to 1, handled by chance().
     */
    private static final Set<String> FLAG_FIELDS = Set.of(
            "shiny", "gigantamax-factor", "egg", "pokerus", "does-level", "hidden-ability",
            "unbreedable", "untradeable", "uncatchable", "unbattleable", "undexable", "no-drops");

    private PokemonGenerationPlan() {}

    /**
     * A null config returns EMPTY without hashing or drawing anything; any other non-map value
     * throws.
     */
    public static Resolved resolve(Object raw, String componentKey) {
        if(raw == null) {
            return Resolved.EMPTY;
        }
        Map<String, Object> root = map(raw, "generation");
        SplittableRandom random = new SplittableRandom(seed(componentKey));
        Map<String, String> text = new LinkedHashMap<>();
        Map<String, Integer> numbers = new LinkedHashMap<>();
        Map<String, Boolean> flags = new LinkedHashMap<>();
        // Set.of and Map.of have no defined iteration order, so walking them through a TreeSet or
        // TreeMap keeps the sequence of random draws stable for a given seed.
        for(String key : new TreeSet<>(TEXT_FIELDS)) {
            Object value = value(root, key, plural(key));
            if(value != null) {
                text.put(key, choose(value, key, random));
            }
        }
        for(Map.Entry<String, Bounds> field : new TreeMap<>(NUMBER_FIELDS).entrySet()) {
            // Number fields have no plural alias, unlike text fields.
            Object value = root.get(field.getKey());
            if(value != null) {
                numbers.put(field.getKey(), range(value, field.getKey(), field.getValue()).roll(random));
            }
        }
        for(String key : new TreeSet<>(FLAG_FIELDS)) {
            Object value = root.get(key);
            if(value != null) {
                flags.put(key, chance(value, key, random));
            }
        }
        // IVs default to 31 per stat with a cap of 186, which is six times 31; EVs default to 0
        // with a per-stat cap of 252 and a total cap of 510.
        Map<String, Integer> ivs = stats(root.get("ivs"), "ivs", 31, 186, 31, random);
        Map<String, Integer> evs = stats(root.get("evs"), "evs", 252, 510, 0, random);
        Set<String> hyperTrained = stringSet(root.get("hyper-trained"), "hyper-trained");
        // A hyper-trained list nested inside the ivs map replaces the top-level one. stats() never
        // reads that key, so it does not disturb the IV rolls.
        if(root.get("ivs") instanceof Map<?, ?> ivMap) {
            Object nested = normalized(ivMap).get("hyper-trained");
            if(nested != null) {
                hyperTrained = stringSet(nested, "ivs.hyper-trained");
            }
        }
        // Names are normalized first, so "Special_Attack" passes as "special-attack", but the
        // "sp-attack" alias used by statValue is not accepted here.
        for(String stat : hyperTrained) {
            requireStat(stat, "hyper-trained");
        }
        List<String> moves = strings(root.get("moves"), "moves", 4);
        Object advancedRaw = value(root, "advanced-specification", "advanced-specifications");
        List<String> advanced = strings(advancedRaw, "advanced-specification", 64);
        // Every collection is copied into an immutable one, so callers cannot change a Resolved
        // after it is built.
        return new Resolved(Map.copyOf(text), Map.copyOf(numbers), Map.copyOf(flags),
                Map.copyOf(ivs), Map.copyOf(evs), Set.copyOf(hyperTrained), List.copyOf(moves), List.copyOf(advanced));
    }

    public static void validate(Object raw, String owner) {
        try {
            // A distinct seed prefix is used because the rolled values are thrown away; only the
            // validation errors matter here.
            resolve(raw, "validation:" + owner);
        }
        catch(IllegalArgumentException exception) {
            throw new IllegalArgumentException(owner + ": " + exception.getMessage(), exception);
        }
    }

    private static Map<String, Integer> stats(Object raw, String field, int statMax, int hardTotal, int unspecifiedDefault, SplittableRandom random) {
        if(raw == null) {
            return Map.of();
        }
        Map<String, Object> map = map(raw, field);
        // The "all" range applies to every stat that has no entry of its own. An explicit stat
        // wins over "all", and "all" wins over unspecifiedDefault.
        IntRange all = map.containsKey("all") ? range(map.get("all"), field + ".all", new Bounds(0, statMax)) : null;
        Map<String, IntRange> ranges = new LinkedHashMap<>();
        for(String stat : STATS) {
            Object value = statValue(map, stat);
            ranges.put(stat, value == null
                    ? all == null ? new IntRange(unspecifiedDefault, unspecifiedDefault) : all
                    : range(value, field + "." + stat, new Bounds(0, statMax)));
        }
        // Only IVs support perfect-count. A stat is eligible when its range can reach statMax, and
        // the chosen ones are pinned to exactly statMax.
        if(field.equals("ivs") && map.containsKey("perfect-count")) {
            IntRange countRule = range(map.get("perfect-count"), field + ".perfect-count", new Bounds(0, 6));
            int count = countRule.roll(random);
            List<String> eligible = new ArrayList<>();
            for(String stat : STATS) {
                if(ranges.get(stat).max() == statMax) {
                    eligible.add(stat);
                }
            }
            // The check uses the rule's maximum, not the rolled count. With attack limited to [0,
            // 20], five stats stay eligible, so [2, 6] fails even when the roll is 2.
            if(eligible.size() < countRule.max()) {
                throw new IllegalArgumentException(field + ".perfect-count cannot be met by the configured stat maximums");
            }
            // Shuffling and then taking the first count entries picks a random subset of the
            // eligible stats.
            shuffle(eligible, random);
            Set<String> perfect = Set.copyOf(eligible.subList(0, count));
            for(String stat : perfect) {
                ranges.put(stat, new IntRange(statMax, statMax));
            }
        }
        // minimum and maximum are the totals reachable from the per-stat ranges. With default IVs
        // both are 186, so the target is 186.
        int minimum = ranges.values().stream().mapToInt(IntRange::min).sum();
        int maximum = Math.min(hardTotal, ranges.values().stream().mapToInt(IntRange::max).sum());
        int totalMin = integer(map.get("total-min"), minimum, field + ".total-min", 0, hardTotal);
        int totalMax = integer(map.get("total-max"), maximum, field + ".total-max", 0, hardTotal);
        // User totals are clamped into the reachable window. EVs with all [0, 252] reach at most
        // min(510, 1512) = 510, and a total-max of 300 narrows the target to [0, 300].
        totalMin = Math.max(totalMin, minimum);
        totalMax = Math.min(totalMax, maximum);
        if(totalMin > totalMax) {
            throw new IllegalArgumentException(field + " total constraints cannot be satisfied");
        }
        // The target is rolled before the individual stats, which are then pulled toward it.
        int target = new IntRange(totalMin, totalMax).roll(random);
        Map<String, Integer> result = new LinkedHashMap<>();
        for(String stat : STATS) {
            result.put(stat, ranges.get(stat).roll(random));
        }
        int total = result.values().stream().mapToInt(Integer::intValue).sum();
        List<String> order = new ArrayList<>(STATS);
        // Shift the rolled stats in random order, within each stat's range, until the total hits the target.
        while(total != target) {
            shuffle(order, random);
            boolean changed = false;
            for(String stat : order) {
                IntRange rule = ranges.get(stat);
                int current = result.get(stat);
                // Example: with a target of 300 and a rolled total of 700, each visited stat drops
                // by up to the remaining excess, down to its own min. A pass in which no stat can
                // move ends in the exception below.
                if(total < target && current < rule.max()) {
                    int change = Math.min(target - total, rule.max() - current);
                    result.put(stat, current + change);
                    total += change;
                    changed = true;
                }
                else if(total > target && current > rule.min()) {
                    int change = Math.min(total - target, current - rule.min());
                    result.put(stat, current - change);
                    total -= change;
                    changed = true;
                }
                if(total == target) {
                    break;
                }
            }
            if(!changed) {
                throw new IllegalArgumentException(field + " total constraints cannot be resolved");
            }
        }
        return result;
    }

    /**
     * A map form needs "choices" or, failing that, "values". A list drops blank entries, and a
     * scalar becomes a one-item list. Example: ["a", " ", "b"] becomes ["a", "b"] and is picked
     * with nextInt(2).
     */
    private static String choose(Object raw, String field, SplittableRandom random) {
        Object actual = raw;
        if(raw instanceof Map<?, ?> rawMap) {
            Map<String, Object> map = normalized(rawMap);
            actual = map.get("choices");
            if(actual == null) {
                actual = map.get("values");
            }
            if(actual == null) {
                throw new IllegalArgumentException(field + " needs choices");
            }
        }
        List<String> choices = actual instanceof List<?> list
                ? list.stream().map(String::valueOf).map(String::trim).filter(value -> !value.isBlank()).toList()
                : List.of(String.valueOf(actual).trim());
        // Only the scalar case can still hold a blank here, since list entries were filtered
        // above.
        if(choices.isEmpty() || choices.getFirst().isBlank()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
        return choices.get(random.nextInt(choices.size()));
    }

    /**
     * A boolean is returned without drawing, while a number draws once. Changing true to 1.0
     * therefore shifts every later roll for the same seed.
     */
    private static boolean chance(Object raw, String field, SplittableRandom random) {
        Object actual = raw;
        if(raw instanceof Map<?, ?> rawMap) {
            Map<String, Object> map = normalized(rawMap);
            actual = map.get("chance");
            if(actual == null) {
                throw new IllegalArgumentException(field + " needs chance");
            }
        }
        if(actual instanceof Boolean bool) {
            return bool;
        }
        double value;
        try {
            // Strings such as "0.25" are parsed, and the flag is true when the draw falls below
            // 0.25.
            value = actual instanceof Number number ? number.doubleValue() : Double.parseDouble(String.valueOf(actual));
        }
        catch(NumberFormatException exception) {
            throw new IllegalArgumentException(field + " must be true, false, or a chance from 0 to 1");
        }
        if(!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException(field + " chance must be from 0 to 1");
        }
        return random.nextDouble() < value;
    }

    /**
     * Numbers are truncated by intValue, so 3.7 becomes 3. A map with only min or only max uses
     * that value for both ends, so {min: 5} gives [5, 5].
     */
    private static IntRange range(Object raw, String field, Bounds bounds) {
        int min;
        int max;
        if(raw instanceof Number number) {
            min = max = number.intValue();
        }
        else if(raw instanceof List<?> list) {
            if(list.size() != 2) {
                throw new IllegalArgumentException(field + " range must contain [min, max]");
            }
            min = parseInt(list.get(0), field + ".min");
            max = parseInt(list.get(1), field + ".max");
        }
        else if(raw instanceof Map<?, ?> rawMap) {
            Map<String, Object> map = normalized(rawMap);
            if(!map.containsKey("min") && !map.containsKey("max")) {
                throw new IllegalArgumentException(field + " needs min and/or max");
            }
            min = parseInt(map.getOrDefault("min", map.get("max")), field + ".min");
            max = parseInt(map.getOrDefault("max", map.get("min")), field + ".max");
        }
        else {
            min = max = parseInt(raw, field);
        }
        // A reversed range such as [10, 2] is rejected with the same between-bounds message.
        if(min < bounds.min() || max > bounds.max() || min > max) {
            throw new IllegalArgumentException(field + " must be between " + bounds.min() + " and " + bounds.max());
        }
        return new IntRange(min, max);
    }

    private static int integer(Object raw, int fallback, String field, int min, int max) {
        // A missing value returns the fallback without the range check.
        if(raw == null) {
            return fallback;
        }
        int value = parseInt(raw, field);
        if(value < min || value > max) {
            throw new IllegalArgumentException(field + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Values other than Number go through String.valueOf, so null becomes "null" and fails as a
     * non-integer.
     */
    private static int parseInt(Object raw, String field) {
        if(raw instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(raw));
        }
        catch(NumberFormatException exception) {
            throw new IllegalArgumentException(field + " must be an integer");
        }
    }

    /**
     * A scalar is wrapped as a one-entry list. The size limit is checked before trimming, and
     * blank entries are rejected here rather than dropped as in choose().
     */
    private static List<String> strings(Object raw, String field, int maximum) {
        if(raw == null) {
            return List.of();
        }
        List<?> values = raw instanceof List<?> list ? list : List.of(raw);
        if(values.size() > maximum) {
            throw new IllegalArgumentException(field + " supports at most " + maximum + " entries");
        }
        List<String> result = values.stream().map(String::valueOf).map(String::trim).filter(value -> !value.isBlank()).toList();
        if(result.size() != values.size()) {
            throw new IllegalArgumentException(field + " cannot contain blank entries");
        }
        return result;
    }

    /**
     * Duplicates that match after normalization collapse into one entry, but the six-entry limit
     * applies before they merge.
     */
    private static Set<String> stringSet(Object raw, String field) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for(String value : strings(raw, field, 6)) {
            result.add(normalize(value));
        }
        return result;
    }

    private static Map<String, Object> map(Object raw, String field) {
        if(raw instanceof Map<?, ?> value) {
            return normalized(value);
        }
        throw new IllegalArgumentException(field + " must be a map");
    }

    /**
     * Keys that normalize alike, such as "Held_Item" and "held-item", collide, and the later one
     * in the source map's iteration order wins.
     */
    private static Map<String, Object> normalized(Map<?, ?> raw) {
        Map<String, Object> result = new LinkedHashMap<>();
        raw.forEach((key, value) -> result.put(normalize(String.valueOf(key)), value));
        return result;
    }

    /**
     * A primary key that is present but mapped to null still returns null; the alias is read only
     * when the key is absent.
     */
    private static Object value(Map<String, Object> map, String key, String alias) {
        return map.containsKey(key) ? map.get(key) : map.get(alias);
    }

    /**
     * Only the two special stats have aliases, "sp-attack" and "sp-defense"; other missing stats
     * fall back to "all" or the default.
     */
    private static Object statValue(Map<String, Object> map, String stat) {
        if(map.containsKey(stat)) {
            return map.get(stat);
        }
        return switch(stat) {
            case "special-attack" -> value(map, "special-attack", "sp-attack");
            case "special-defense" -> value(map, "special-defense", "sp-defense");
            default -> null;
        };
    }

    private static String plural(String field) {
        // Example: "ability" gives "abilities" and "nickname" gives "nicknames".
        return field.endsWith("y") ? field.substring(0, field.length() - 1) + "ies" : field + "s";
    }

    /**
     * Trims, lower-cases with the root locale, and turns underscores and spaces into hyphens; null
     * becomes an empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
    }

    private static void requireStat(String stat, String field) {
        if(!STATS.contains(stat)) {
            throw new IllegalArgumentException(field + " contains unknown stat " + stat);
        }
    }

    /**
     * This is an in-place Fisher–Yates shuffle that uses size minus one draws, so the list must be
     * mutable.
     */
    private static void shuffle(List<String> values, SplittableRandom random) {
        for(int index = values.size() - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            String value = values.get(index);
            values.set(index, values.get(swap));
            values.set(swap, value);
        }
    }

    // Stable seed built from the first eight bytes of the key's SHA-256 digest.
    private static long seed(String value) {
        // Bytes are packed big-endian, with the first byte most significant. The 0xFF mask stops
        // sign extension of negative bytes, and a null key hashes the text "null".
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            long result = 0;
            for(int index = 0; index < 8; index++) {
                result = result << 8 | digest[index] & 0xFFL;
            }
            return result;
        }
        catch(NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Holds the immutable outcome of resolve. Fields that are not configured stay empty rather
     * than null.
     */
    public record Resolved(
            Map<String, String> text,
            Map<String, Integer> numbers,
            Map<String, Boolean> flags,
            Map<String, Integer> ivs,
            Map<String, Integer> evs,
            Set<String> hyperTrained,
            List<String> moves,
            List<String> advancedSpecifications) {

        public static final Resolved EMPTY = new Resolved(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Set.of(), List.of(), List.of());

        /**
         * A config map with no recognized keys also counts as empty, not only EMPTY itself.
         */
        public boolean empty() {
            return text.isEmpty() && numbers.isEmpty() && flags.isEmpty() && ivs.isEmpty()
                    && evs.isEmpty() && hyperTrained.isEmpty() && moves.isEmpty() && advancedSpecifications.isEmpty();
        }
    }

    /**
     * Inclusive limits that range() checks parsed values against.
     */
    private record Bounds(int min, int max) {}

    private record IntRange(int min, int max) {
        /**
         * A fixed value returns without drawing, so pinned stats do not shift later rolls. The
         * span is computed as a long, so [0, Integer.MAX_VALUE] gives 2^31 without overflow.
         */
        int roll(SplittableRandom random) {
            if(min == max) {
                return min;
            }
            long span = (long) max - min + 1L;
            return (int) (min + random.nextLong(span));
        }
    }
}
