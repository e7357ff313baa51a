// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.api.pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.ability.Ability;
import com.pixelmonmod.pixelmon.api.pokemon.ability.AbilityRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

/**
 * Parses specification text: whitespace-separated tokens; an optional species name (a bare token, or
 * species:NAME); key:value requirements (values may be "quoted" with \ escapes); bare flags (shiny, egg, ha,
 * gmax, pokerus, untradeable, unbreedable, uncatchable, unbattleable, undexable, nodrops) mean key:true.
 * Keys: level|lvl|lv, shiny|s, form|f, palette|pal, gender|g, nature|n, mintnature|mint, ability|ab, ha,
 * growth|gr, helditem|item, ball|pokeball, status|st, originaltrainer|ot, nickname|nick, friendship, egg,
 * eggcycles, pokerus, gmax|gigantamax, dynamaxlevel|dmax, the flags above, iv&lt;stat&gt; and ev&lt;stat&gt;
 * (hp, atk, def, spatk, spdef, spe). An unknown species, key or value fails with a message.
 */
public final class PokemonSpecificationProxy {
    private static final List<String> FLAGS = List.of("untradeable", "unbreedable", "uncatchable", "unbattleable",
            "undexable", "nodrops");

    private PokemonSpecificationProxy() {
    }

    public static ParseAttempt<PokemonSpecification> create(String text) {
        try {
            return ParseAttempt.success(parse(text == null ? "" : text));
        } catch (IllegalArgumentException e) {
            return ParseAttempt.error(e.getMessage());
        }
    }

    /**
     * This stub's parser accepts only the keys named in the class comment and rejects any other
     * key, while Pixelmon's specification parser registers many more requirement types.
     */
    private static PokemonSpecification parse(String text) {
        Species species = null;
        List<String[]> pairs = new ArrayList<>();
        for (String[] token : tokens(text)) {
            String key = token[0].toLowerCase(Locale.ROOT);
            if (token[1] == null && !isBareFlag(key)) {
                if (species != null) throw new IllegalArgumentException("Unknown requirement '" + token[0] + "'");
                species = species(token[0]);
            } else if (key.equals("species") || key.equals("sp")) {
                species = species(token[1]);
            } else {
                pairs.add(new String[] {key, token[1] == null ? "true" : token[1]});
            }
        }
        List<Consumer<Pokemon>> requirements = new ArrayList<>();
        for (String[] pair : pairs) requirements.add(requirement(pair[0], pair[1], species));
        return new PokemonSpecification(text, species, requirements);
    }

    private static boolean isBareFlag(String key) {
        return List.of("shiny", "egg", "ha", "gmax", "pokerus").contains(key) || FLAGS.contains(key);
    }

    private static Species species(String name) {
        return PixelmonSpecies.fromName(name)
                .orElseThrow(() -> new IllegalArgumentException("Unknown species '" + name + "'"));
    }

    /** Tokens as {key, value-or-null}. */
    private static List<String[]> tokens(String text) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0, n = text.length();
        while (i < n) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            StringBuilder key = new StringBuilder();
            while (i < n && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != ':') key.append(text.charAt(i++));
            if (i >= n || text.charAt(i) != ':') {
                tokens.add(new String[] {key.toString(), null});
                continue;
            }
            i++;
            StringBuilder value = new StringBuilder();
            if (i < n && text.charAt(i) == '"') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = text.charAt(i++);
                    if (c == '\\' && i < n) value.append(text.charAt(i++));
                    else if (c == '"') {
                        closed = true;
                        break;
                    } else value.append(c);
                }
                if (!closed) throw new IllegalArgumentException("Unclosed quote in value of '" + key + "'");
                if (i < n && !Character.isWhitespace(text.charAt(i))) {
                    throw new IllegalArgumentException("Unexpected text after the quoted value of '" + key + "'");
                }
            } else {
                while (i < n && !Character.isWhitespace(text.charAt(i))) value.append(text.charAt(i++));
            }
            if (key.isEmpty()) throw new IllegalArgumentException("Missing requirement name before ':'");
            tokens.add(new String[] {key.toString(), value.toString()});
        }
        return tokens;
    }

    private static Consumer<Pokemon> requirement(String key, String value, Species species) {
        switch (key) {
            case "level", "lvl", "lv" -> {
                int level = number(key, value, 1, 100);
                return p -> {
                    p.setLevel(level);
                    p.rerollMoveset();
                };
            }
            case "shiny", "s" -> {
                boolean shiny = bool(key, value);
                return p -> p.setShiny(shiny);
            }
            case "form", "f" -> {
                if (species != null && species.getForm(value) == null) {
                    throw new IllegalArgumentException("Unknown form '" + value + "' for " + species.getName());
                }
                return p -> p.setForm(value);
            }
            case "palette", "pal" -> {
                if (species != null && species.getPalettes().stream().noneMatch(value::equalsIgnoreCase)) {
                    throw new IllegalArgumentException("Unknown palette '" + value + "' for " + species.getName());
                }
                return p -> p.setPalette(value, true);
            }
            case "gender", "g" -> {
                Gender gender = switch (value.toLowerCase(Locale.ROOT)) {
                    case "male", "m" -> Gender.MALE;
                    case "female", "f" -> Gender.FEMALE;
                    case "none", "genderless", "n" -> Gender.NONE;
                    default -> throw new IllegalArgumentException("Unknown gender '" + value + "'");
                };
                return p -> p.setGender(gender);
            }
            case "nature", "n", "mintnature", "mint" -> {
                Nature nature = Nature.natureFromString(value);
                if (nature == null) throw new IllegalArgumentException("Unknown nature '" + value + "'");
                boolean mint = key.startsWith("mint");
                return p -> {
                    if (mint) p.setMintNature(nature);
                    else p.setNature(nature);
                };
            }
            case "ability", "ab" -> {
                Ability ability = AbilityRegistry.getNewAbility(value)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown ability '" + value + "'"));
                return p -> p.setAbility(ability);
            }
            case "ha", "hiddenability" -> {
                boolean hidden = bool(key, value);
                return p -> p.setHA(hidden);
            }
            case "growth", "gr" -> {
                String growth = Pokemon.GROWTHS.stream().filter(value::equalsIgnoreCase).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown growth '" + value + "'"));
                return text(growth, Pokemon::setGrowth);
            }
            case "status", "st" -> {
                String status = Pokemon.STATUSES.stream().filter(value::equalsIgnoreCase).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown status '" + value + "'"));
                return text(status, Pokemon::setStatus);
            }
            case "ball", "pokeball" -> {
                String ball = PokeBallRegistry.getPokeBall(value).getOrThrow().getName();
                return text(ball, Pokemon::setBall);
            }
            case "helditem", "item" -> {
                if (value.isBlank()) throw new IllegalArgumentException("Missing held item");
                return text(value, Pokemon::setHeldItem);
            }
            case "originaltrainer", "ot" -> {
                return text(value, Pokemon::setOriginalTrainer);
            }
            case "nickname", "nick" -> {
                return text(value, Pokemon::setNickname);
            }
            case "friendship" -> {
                int friendship = number(key, value, 0, 255);
                return p -> p.setFriendship(friendship);
            }
            case "egg" -> {
                boolean egg = bool(key, value);
                return p -> {
                    p.setEgg(egg);
                    if (egg && p.getEggCycles() == 0) p.setEggCycles(20, false);
                };
            }
            case "eggcycles" -> {
                int cycles = number(key, value, 0, 255);
                return p -> p.setEggCycles(cycles, false);
            }
            case "pokerus" -> {
                boolean pokerus = bool(key, value);
                return p -> p.setPokerus(pokerus);
            }
            case "gmax", "gigantamax" -> {
                boolean gmax = bool(key, value);
                return p -> p.setGigantamaxFactor(gmax);
            }
            case "dynamaxlevel", "dmax" -> {
                int dmax = number(key, value, 0, 10);
                return p -> p.setDynamaxLevel(dmax);
            }
            default -> {
                if (FLAGS.contains(key)) {
                    boolean on = bool(key, value);
                    String flag = key.equals("nodrops") ? "no-drops" : key;
                    return p -> {
                        if (on) p.addFlag(flag);
                        else p.removeFlag(flag);
                    };
                }
                if ((key.startsWith("iv") || key.startsWith("ev")) && stat(key.substring(2)) != null) {
                    BattleStatsType stat = stat(key.substring(2));
                    boolean iv = key.startsWith("iv");
                    int amount = number(key, value, 0, iv ? 31 : 252);
                    return p -> {
                        if (iv) p.getIVs().setStat(stat, amount);
                        else p.getEVs().setStat(stat, amount);
                        p.getStats().recalculateStats();
                    };
                }
                throw new IllegalArgumentException("Unknown requirement '" + key + "'");
            }
        }
    }

    private static Consumer<Pokemon> text(String value, BiConsumer<Pokemon, String> set) {
        return p -> set.accept(p, value);
    }

    private static BattleStatsType stat(String name) {
        return switch (name) {
            case "hp" -> BattleStatsType.HP;
            case "atk", "attack" -> BattleStatsType.ATTACK;
            case "def", "defense", "defence" -> BattleStatsType.DEFENSE;
            case "spatk", "specialattack" -> BattleStatsType.SPECIAL_ATTACK;
            case "spdef", "specialdefense", "specialdefence" -> BattleStatsType.SPECIAL_DEFENSE;
            case "spe", "speed" -> BattleStatsType.SPEED;
            default -> null;
        };
    }

    private static int number(String key, String value, int min, int max) {
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("'" + key + "' needs a whole number from " + min + " to " + max + ", got '" + value + "'");
    }

    private static boolean bool(String key, String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true", "yes", "1" -> true;
            case "false", "no", "0" -> false;
            default -> throw new IllegalArgumentException("'" + key + "' needs true or false, got '" + value + "'");
        };
    }
}
