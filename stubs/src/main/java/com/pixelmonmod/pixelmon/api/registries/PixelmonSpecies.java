// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

/** The stand-in's small species table: every species the project's code and comments name, plus a few starters. */
public final class PixelmonSpecies {
    /**
     * Only the 18 species added below exist in this stub, so fromDex and fromName give an empty
     * Optional for any other species, unlike Pixelmon, whose species registry holds the full
     * Pokédex.
     */
    private static final List<Species> ALL = new ArrayList<>();

    static {
        add("Bulbasaur", 1, 45, 87, "Overgrow,Overgrow,Chlorophyll", "", "", "Tackle,Growl,Vine Whip,Growth,Leech Seed,Razor Leaf");
        add("Charmander", 4, 39, 87, "Blaze,Blaze,Solar Power", "", "", "Scratch,Growl,Ember,Smokescreen,Dragon Breath,Fire Fang");
        add("Squirtle", 7, 44, 87, "Torrent,Torrent,Rain Dish", "", "", "Tackle,Tail Whip,Water Gun,Withdraw,Rapid Spin,Bite");
        add("Pikachu", 25, 35, 50, "Static,Static,Lightning Rod", "", "", "Thunder Shock,Growl,Quick Attack,Thunder Wave,Electro Ball,Iron Tail,Thunderbolt,Volt Tackle");
        add("Jigglypuff", 39, 115, 25, "Cute Charm,Competitive,Friend Guard", "", "", "Sing,Pound,Defense Curl,Disarming Voice,Rollout,Body Slam");
        add("Arcanine", 59, 90, 75, "Intimidate,Flash Fire,Justified", "hisuian", "", "Bite,Roar,Ember,Fire Fang,Crunch,Flamethrower,Extreme Speed,Flare Blitz");
        add("Abra", 63, 25, 75, "Synchronize,Inner Focus,Magic Guard", "", "", "Teleport,Confusion,Psybeam");
        add("Magikarp", 129, 20, 50, "Swift Swim,Swift Swim,Rattled", "", "", "Splash,Tackle,Flail");
        add("Ditto", 132, 48, -1, "Limber,Limber,Imposter", "", "", "Transform");
        add("Eevee", 133, 55, 87, "Run Away,Adaptability,Anticipation", "", "galaxy", "Tackle,Tail Whip,Growl,Helping Hand,Sand Attack,Quick Attack,Swift,Bite,Take Down");
        add("Snorlax", 143, 160, 87, "Immunity,Thick Fat,Gluttony", "", "", "Tackle,Defense Curl,Lick,Yawn,Rest,Body Slam,Crunch,Giga Impact");
        add("Mew", 151, 100, -1, "Synchronize,Synchronize,Synchronize", "", "", "Pound,Reflect Type,Transform,Psychic,Aura Sphere");
        add("Scizor", 212, 70, 50, "Swarm,Technician,Light Metal", "", "", "Bullet Punch,Quick Attack,Fury Cutter,Metal Claw,X-Scissor,Iron Head,Swords Dance");
        add("Gardevoir", 282, 68, 50, "Synchronize,Trace,Telepathy", "", "", "Growl,Confusion,Double Team,Teleport,Psychic,Moonblast,Calm Mind");
        add("Flygon", 330, 80, 50, "Levitate,Levitate,Levitate", "", "", "Sand Attack,Bite,Dragon Breath,Dragon Claw,Earthquake,Dragon Rush");
        add("Milotic", 350, 95, 50, "Marvel Scale,Competitive,Cute Charm", "", "", "Water Gun,Wrap,Water Pulse,Aqua Tail,Recover,Hydro Pump");
        add("Lucario", 448, 70, 87, "Steadfast,Inner Focus,Justified", "", "", "Quick Attack,Force Palm,Metal Claw,Bone Rush,Aura Sphere,Close Combat,Extreme Speed");
        add("Mimikyu", 778, 55, 50, "Disguise,Disguise,Disguise", "busted", "", "Scratch,Astonish,Shadow Sneak,Play Rough,Shadow Claw,Wood Hammer");
    }

    private PixelmonSpecies() {
    }

    private static void add(String name, int dex, int hp, int male, String abilities, String forms, String palettes, String moves) {
        ALL.add(new Species(name, dex, hp, male, split(abilities), split(forms), split(palettes), split(moves)));
    }

    private static List<String> split(String csv) {
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    public static List<Species> getAll() {
        return List.copyOf(ALL);
    }

    public static Optional<Species> fromDex(int dex) {
        return ALL.stream().filter(s -> s.getDex() == dex).findFirst();
    }

    /** Species by name, ignoring case, spaces, '_' and '-'. */
    public static Optional<Species> fromName(String name) {
        if (name == null) return Optional.empty();
        String key = key(name);
        return ALL.stream().filter(s -> key(s.getName()).equals(key)).findFirst();
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "");
    }
}
