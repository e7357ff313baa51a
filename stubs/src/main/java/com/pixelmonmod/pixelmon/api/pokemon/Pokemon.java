// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.pixelmonmod.pixelmon.api.pokemon.ability.Ability;
import com.pixelmonmod.pixelmon.api.pokemon.ability.AbilityRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Form;
import com.pixelmonmod.pixelmon.api.pokemon.species.Palette;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.pokemon.stats.EVStore;
import com.pixelmonmod.pixelmon.api.pokemon.stats.IVStore;
import com.pixelmonmod.pixelmon.api.pokemon.stats.Moveset;
import com.pixelmonmod.pixelmon.api.pokemon.stats.PokemonStats;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/** One Pokémon: species, form, palette, level, nature, gender, ability, IVs/EVs, moves, flags, persistent data. */
public class Pokemon {
    public static final List<String> GROWTHS = List.of("Microscopic", "Pygmy", "Runt", "Small", "Ordinary", "Huge",
            "Giant", "Enormous", "Ginormous");
    public static final List<String> STATUSES = List.of("none", "burn", "freeze", "paralysis", "poison", "toxic", "sleep");

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private Form form;
    private String palette = Palette.NONE;
    private Gender gender;
    private Nature nature;
    private Nature mintNature;
    private Ability ability;
    private int abilitySlot;
    private int level = 5;
    private int experience;
    private int friendship = 70;
    private int dynamaxLevel;
    private boolean egg;
    private int eggCycles;
    private int health;
    private String status = "none";
    private String growth = "Ordinary";
    private String heldItem = "";
    private String ball = "poke_ball";
    private String originalTrainer = "";
    private String nickname = "";
    private boolean gigantamaxFactor;
    private boolean doesLevel = true;
    private boolean pokerus;
    private final Set<String> flags = new LinkedHashSet<>();
    private final IVStore ivs = new IVStore();
    private final EVStore evs = new EVStore();
    private final Moveset moveset = new Moveset();
    private final PokemonStats stats = new PokemonStats(this::calculateHp, this::maxHpChanged);
    private CompoundTag persistentData = new CompoundTag();
    private PixelmonEntity entity;

    /** A fresh level 5 Pokémon of the species with random gender, nature, ability slot and IVs. */
    public Pokemon(Species species) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.species = species;
        this.form = species.getDefaultForm();
        this.gender = species.isGenderless() ? Gender.NONE
                : random.nextInt(100) < species.getMalePercent() ? Gender.MALE : Gender.FEMALE;
        this.nature = Nature.values()[random.nextInt(Nature.values().length)];
        setAbilitySlot(random.nextInt(2));
        for (BattleStatsType stat : BattleStatsType.values()) ivs.setStat(stat, random.nextInt(32));
        rerollMoveset();
        stats.recalculateStats();
    }

    /** A Pokémon at full health stays at full health when its maximum changes; otherwise health is capped. */
    private int maxHpChanged(int oldMax, int newMax) {
        health = health >= oldMax ? newMax : Math.min(health, newMax);
        return health;
    }

    private int calculateHp() {
        if (species == null) return 1;
        int iv = ivs.isHyperTrained(BattleStatsType.HP) ? 31 : ivs.getStat(BattleStatsType.HP);
        return (2 * species.getBaseHp() + iv + evs.getStat(BattleStatsType.HP) / 4) * level / 100 + level + 10;
    }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Species getSpecies() { return species; }
    public Form getForm() { return form; }
    public Palette getPalette() { return new Palette(palette); }
    public boolean isShiny() { return Palette.SHINY.equalsIgnoreCase(palette); }
    public int getEggCycles() { return eggCycles; }
    public String getDisplayName() { return nickname.isBlank() ? species.getName() : nickname; }
    public boolean hasFlag(String flag) { return flags.contains(flag); }
    public IVStore getIVs() { return ivs; }
    public EVStore getEVs() { return evs; }
    public Moveset getMoveset() { return moveset; }
    public PokemonStats getStats() { return stats; }
    public CompoundTag getPersistentData() { return persistentData; }

    /** "" or normal/base name the base form; false for a form the species does not have. */
    public boolean setForm(String name) {
        Form found = species.getForm(name);
        if (found == null) return false;
        form = found;
        return true;
    }

    public boolean setShiny(boolean shiny) {
        palette = shiny ? Palette.SHINY : Palette.NONE;
        return true;
    }

    /** With validate, only the species' palettes (ignoring case) are accepted. */
    public boolean setPalette(String name, boolean validate) {
        if (name == null || name.isBlank()) return false;
        String found = species.getPalettes().stream().filter(p -> p.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
        if (found == null && validate) return false;
        palette = found != null ? found : name.trim();
        return true;
    }

    public void setGender(Gender gender) { this.gender = gender; }
    public void setNature(Nature nature) { this.nature = nature; }
    public void setMintNature(Nature nature) { this.mintNature = nature; }

    public void setAbility(Ability ability) {
        this.ability = ability;
        int slot = species.getAbilities().indexOf(ability.getName());
        if (slot >= 0) abilitySlot = slot;
    }

    public void setAbilitySlot(int slot) {
        abilitySlot = Math.max(0, Math.min(2, slot));
        ability = AbilityRegistry.getNewAbility(species.getAbilities().get(abilitySlot)).orElse(null);
    }

    public void setHA(boolean hidden) {
        if (hidden) setAbilitySlot(2);
        else if (abilitySlot == 2) setAbilitySlot(0);
    }

    /** Level 1..100; stats follow. */
    public void setLevel(int level) {
        setLevelNum(Math.max(1, Math.min(100, level)));
        stats.recalculateStats();
    }

    /** Sets the level only (any level from 1); stats wait for getStats().recalculateStats(). */
    public void setLevelNum(int level) { this.level = Math.max(1, level); }

    public void setExperience(int experience) { this.experience = Math.max(0, experience); }
    public void setFriendship(int friendship) { this.friendship = Math.max(0, Math.min(255, friendship)); }
    public void setDynamaxLevel(int level) { this.dynamaxLevel = Math.max(0, Math.min(10, level)); }
    public void setEggCycles(int cycles, boolean unused) { this.eggCycles = Math.max(0, cycles); }
    public void setEgg(boolean egg) { this.egg = egg; }
    public void setGigantamaxFactor(boolean factor) { this.gigantamaxFactor = factor; }
    public void setDoesLevel(boolean doesLevel) { this.doesLevel = doesLevel; }
    public void setPokerus(boolean pokerus) { this.pokerus = pokerus; }
    public void setNickname(String nickname) { this.nickname = nickname == null ? "" : nickname; }
    public void setGrowth(String growth) { this.growth = growth; }
    public void setHeldItem(String item) { this.heldItem = item; }
    public void setBall(String ball) { this.ball = ball; }
    public void setOriginalTrainer(String trainer) { this.originalTrainer = trainer; }
    public void setStatus(String status) { this.status = status; }

    public void setHealthPercentage(float fraction) {
        health = Math.round(stats.getHP() * Math.max(0F, Math.min(1F, fraction)));
    }

    public void heal() {
        health = stats.getHP();
        status = "none";
    }

    public void addFlag(String flag) { flags.add(flag); }
    public void removeFlag(String flag) { flags.remove(flag); }

    /** The last four moves of the species' learn set reached at this level (2 + level / 10 moves learnt). */
    public void rerollMoveset() {
        // The move list here is a prefix of the species' move list, with 2 + level / 10 entries,
        // not the moves learnt by level as in Pixelmon: at level 25 that is 2 + 2 = 4 entries, and
        // the last four of them become the moveset.
        List<String> learnt = species.getMoves().subList(0, Math.min(species.getMoves().size(), 2 + level / 10));
        moveset.replaceWith(learnt.subList(Math.max(0, learnt.size() - 4), learnt.size()));
    }

    /** The entity of this Pokémon, spawned at the position if it has none alive. */
    public PixelmonEntity getOrSpawnPixelmon(ServerLevel level, double x, double y, double z) {
        if (entity == null || entity.isRemoved()) {
            entity = new PixelmonEntity(level, this);
            entity.moveTo(x, y, z);
            level.addFreshEntity(entity);
        }
        return entity;
    }

    public CompoundTag writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("UUID", uuid.toString());
        tag.putInt("ndex", species.getDex());
        tag.putString("Species", species.getName());
        tag.putString("Form", form.getName());
        tag.putString("Palette", palette);
        tag.putString("Gender", gender.name());
        tag.putString("Nature", nature.name());
        if (mintNature != null) tag.putString("MintNature", mintNature.name());
        if (ability != null) tag.putString("Ability", ability.getName());
        tag.putInt("AbilitySlot", abilitySlot);
        tag.putInt("Level", level);
        tag.putInt("Experience", experience);
        tag.putInt("Friendship", friendship);
        tag.putInt("DynamaxLevel", dynamaxLevel);
        tag.putBoolean("Egg", egg);
        tag.putInt("EggCycles", eggCycles);
        tag.putInt("Health", health);
        tag.putString("Status", status);
        tag.putString("Growth", growth);
        tag.putString("HeldItem", heldItem);
        tag.putString("Ball", ball);
        tag.putString("OriginalTrainer", originalTrainer);
        tag.putString("Nickname", nickname);
        tag.putBoolean("GigantamaxFactor", gigantamaxFactor);
        tag.putBoolean("DoesLevel", doesLevel);
        tag.putBoolean("Pokerus", pokerus);
        tag.put("Flags", strings(flags));
        tag.put("Moves", strings(moveset.getMoves()));
        CompoundTag iv = new CompoundTag(), ev = new CompoundTag();
        List<String> hyper = new ArrayList<>();
        for (BattleStatsType stat : BattleStatsType.values()) {
            iv.putInt(stat.name(), ivs.getStat(stat));
            ev.putInt(stat.name(), evs.getStat(stat));
            if (ivs.isHyperTrained(stat)) hyper.add(stat.name());
        }
        tag.put("IVs", iv);
        tag.put("EVs", ev);
        tag.put("HyperTrained", strings(hyper));
        tag.put("PersistentData", persistentData.copy());
        return tag;
    }

    private static ListTag strings(Iterable<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.valueOf(value)));
        return list;
    }

    /** Reads what writeToNBT wrote; missing keys keep this Pokémon's values. Species from "ndex", else "Species". */
    public void readFromNBT(CompoundTag tag) {
        Species read = tag.contains("ndex", Tag.TAG_ANY_NUMERIC) ? PixelmonSpecies.fromDex(tag.getInt("ndex")).orElse(null)
                : PixelmonSpecies.fromName(tag.getString("Species")).orElse(null);
        if (read != null) species = read;
        form = species.getDefaultForm();
        if (tag.contains("UUID")) uuid = UUID.fromString(tag.getString("UUID"));
        if (tag.contains("Form")) setForm(tag.getString("Form"));
        if (tag.contains("Palette")) setPalette(tag.getString("Palette"), false);
        if (tag.contains("Gender")) gender = Gender.valueOf(tag.getString("Gender").toUpperCase(Locale.ROOT));
        if (tag.contains("Nature")) nature = Nature.natureFromString(tag.getString("Nature"));
        if (tag.contains("MintNature")) mintNature = Nature.natureFromString(tag.getString("MintNature"));
        if (tag.contains("AbilitySlot")) setAbilitySlot(tag.getInt("AbilitySlot"));
        if (tag.contains("Ability")) AbilityRegistry.getNewAbility(tag.getString("Ability")).ifPresent(this::setAbility);
        if (tag.contains("Level")) level = Math.max(1, tag.getInt("Level"));
        if (tag.contains("Experience")) experience = tag.getInt("Experience");
        if (tag.contains("Friendship")) friendship = tag.getInt("Friendship");
        if (tag.contains("DynamaxLevel")) dynamaxLevel = tag.getInt("DynamaxLevel");
        if (tag.contains("Egg")) egg = tag.getBoolean("Egg");
        if (tag.contains("EggCycles")) eggCycles = tag.getInt("EggCycles");
        if (tag.contains("Status")) status = tag.getString("Status");
        if (tag.contains("Growth")) growth = tag.getString("Growth");
        if (tag.contains("HeldItem")) heldItem = tag.getString("HeldItem");
        if (tag.contains("Ball")) ball = tag.getString("Ball");
        if (tag.contains("OriginalTrainer")) originalTrainer = tag.getString("OriginalTrainer");
        if (tag.contains("Nickname")) nickname = tag.getString("Nickname");
        if (tag.contains("GigantamaxFactor")) gigantamaxFactor = tag.getBoolean("GigantamaxFactor");
        if (tag.contains("DoesLevel")) doesLevel = tag.getBoolean("DoesLevel");
        if (tag.contains("Pokerus")) pokerus = tag.getBoolean("Pokerus");
        if (tag.contains("Flags")) {
            flags.clear();
            tag.getList("Flags", Tag.TAG_STRING).forEach(flag -> flags.add(flag.getAsString()));
        }
        if (tag.contains("Moves")) {
            moveset.replaceWith(tag.getList("Moves", Tag.TAG_STRING).stream().map(Tag::getAsString).toList());
        }
        CompoundTag iv = tag.getCompound("IVs"), ev = tag.getCompound("EVs");
        List<String> hyper = tag.getList("HyperTrained", Tag.TAG_STRING).stream().map(Tag::getAsString).toList();
        for (BattleStatsType stat : BattleStatsType.values()) {
            if (iv.contains(stat.name())) ivs.setStat(stat, iv.getInt(stat.name()));
            if (ev.contains(stat.name())) evs.setStat(stat, ev.getInt(stat.name()));
            if (tag.contains("HyperTrained")) ivs.setHyperTrained(stat, hyper.contains(stat.name()));
        }
        if (tag.contains("PersistentData")) persistentData = tag.getCompound("PersistentData").copy();
        stats.recalculateStats();
        health = tag.contains("Health") ? Math.max(0, Math.min(stats.getHP(), tag.getInt("Health"))) : stats.getHP();
    }

    @Override
    public String toString() {
        return getDisplayName() + " (" + species.getName() + (form.getName().isEmpty() ? "" : "-" + form.getName())
                + ", lvl " + level + (isShiny() ? ", shiny" : "") + ")";
    }
}
