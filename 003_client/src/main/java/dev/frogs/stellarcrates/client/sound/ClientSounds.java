/*
 * Declares every client sound event in the stellar_crates_client namespace through one deferred
 * register and exposes lookups that pick a sound for a crate theme, a catalog theme or a rarity.
 * Static initialisation registers plain sounds first, then one sound per crate theme for each
 * crate stage, one per catalog theme for each catalog stage, and one per rarity name for each
 * rarity prefix. Each lookup maps a missing or unknown key to a fixed default and then calls get()
 * on the stored supplier. resolve turns free-form sound ids into events without using these maps.
 */
package dev.frogs.stellarcrates.client.sound;

import dev.frogs.stellarcrates.client.ui.CatalogTheme;
import dev.frogs.stellarcrates.client.ui.CrateTheme;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ClientSounds {
    /**
     * Must stay above every other static field, because static fields initialise in source order
     * and each later field calls register(), which uses REGISTRY; declared lower, it would still
     * be null.
     */
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(Registries.SOUND_EVENT, "stellar_crates_client");

    public static final Supplier<SoundEvent> UI_SELECT = register("ui_select");
    public static final Supplier<SoundEvent> UI_ERROR = register("ui_error");
    public static final Supplier<SoundEvent> SCREEN_OPEN = register("screen_open");
    public static final Supplier<SoundEvent> SCREEN_CLOSE = register("screen_close");
    public static final Supplier<SoundEvent> TAB = register("tab");
    public static final Supplier<SoundEvent> CONFIRM = register("confirm");
    public static final Supplier<SoundEvent> OPENING_TICK = register("opening_tick");
    public static final Supplier<SoundEvent> WINNER_LOCK = register("winner_lock");
    public static final Supplier<SoundEvent> REWARD_REVEAL = register("reward_reveal");
    public static final Supplier<SoundEvent> CLAIM_DELIVERED = register("claim_delivered");

    /**
     * Each crate stage registers one sound per CrateTheme constant, named "<stage>.<theme id>",
     * for example "opening.<id>".
     */
    private static final Map<CrateTheme, Supplier<SoundEvent>> THEME_OPENING = registerThemeSet("opening");
    private static final Map<CrateTheme, Supplier<SoundEvent>> THEME_LOCK = registerThemeSet("lock");
    private static final Map<CrateTheme, Supplier<SoundEvent>> THEME_REVEAL = registerThemeSet("reveal");

    /**
     * Ten catalog stages times the ten CatalogTheme constants gives one hundred registrations
     * across these maps.
     */
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_ENTER = registerCatalogSet("catalog_enter");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_SELECT = registerCatalogSet("catalog_select");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_OPENING = registerCatalogSet("catalog_opening");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_LOCK = registerCatalogSet("catalog_lock");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_REVEAL = registerCatalogSet("catalog_reveal");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_ENTER_ALT = registerCatalogSet("catalog_enter_alt");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_SELECT_ALT = registerCatalogSet("catalog_select_alt");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_OPENING_ALT = registerCatalogSet("catalog_opening_alt");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_LOCK_ALT = registerCatalogSet("catalog_lock_alt");
    private static final Map<CatalogTheme, Supplier<SoundEvent>> CATALOG_REVEAL_ALT = registerCatalogSet("catalog_reveal_alt");

    /**
     * Seven fixed rarity names under two prefixes give fourteen registrations, for example
     * "rarity.epic" and "rarity_alt.epic".
     */
    private static final Map<String, Supplier<SoundEvent>> RARITY = registerRarities("rarity");
    private static final Map<String, Supplier<SoundEvent>> RARITY_ALT = registerRarities("rarity_alt");

    private ClientSounds() {
    }

    /**
     * A null theme is replaced by EVENT_HORIZON in themed(), so every crate-theme lookup finds an
     * entry.
     */
    public static SoundEvent opening(CrateTheme theme) {
        return themed(THEME_OPENING, theme);
    }

    public static SoundEvent lock(CrateTheme theme) {
        return themed(THEME_LOCK, theme);
    }

    public static SoundEvent reveal(CrateTheme theme) {
        return themed(THEME_REVEAL, theme);
    }

    /**
     * A null theme is replaced by GRAND_HOTEL in catalogThemed().
     */
    public static SoundEvent catalogEnter(CatalogTheme theme) {
        return catalogThemed(CATALOG_ENTER, theme);
    }

    public static SoundEvent catalogSelect(CatalogTheme theme) {
        return catalogThemed(CATALOG_SELECT, theme);
    }

    public static SoundEvent catalogOpening(CatalogTheme theme) {
        return catalogThemed(CATALOG_OPENING, theme);
    }

    public static SoundEvent catalogLock(CatalogTheme theme) {
        return catalogThemed(CATALOG_LOCK, theme);
    }

    public static SoundEvent catalogReveal(CatalogTheme theme) {
        return catalogThemed(CATALOG_REVEAL, theme);
    }

    public static SoundEvent rarity(String rarity) {
        // Normalises the key before lookup: " Epic " becomes "epic". Null input, and any name
        // outside the seven registered ones such as "godly", falls back to the common sound.
        String key = rarity == null ? "common" : rarity.trim().toLowerCase(Locale.ROOT);
        return RARITY.getOrDefault(key, RARITY.get("common")).get();
    }

    public static SoundEvent resolve(String raw, SoundEvent fallback) {
        // Null input is turned into an empty string before it is trimmed and parsed. Text that is
        // not a valid resource location makes tryParse return null, and the caller's fallback is
        // returned.
        ResourceLocation id = ResourceLocation.tryParse(raw == null ? "" : raw.trim());
        if (id == null) {
            return fallback;
        }
        // A registered id returns its event. A well-formed but unregistered id gets a new
        // variable-range event built for that id, so the fallback is used only for text that
        // cannot be parsed.
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
    }

    private static Map<CrateTheme, Supplier<SoundEvent>> registerThemeSet(String stage) {
        // The EnumMap gathers one entry per constant, and Map.copyOf then returns an unmodifiable
        // map, so the lookup tables cannot change after class initialisation.
        Map<CrateTheme, Supplier<SoundEvent>> sounds = new EnumMap<>(CrateTheme.class);
        for (CrateTheme theme : CrateTheme.values()) {
            sounds.put(theme, register(stage + "." + theme.id()));
        }
        return Map.copyOf(sounds);
    }

    private static Map<CatalogTheme, Supplier<SoundEvent>> registerCatalogSet(String stage) {
        Map<CatalogTheme, Supplier<SoundEvent>> sounds = new EnumMap<>(CatalogTheme.class);
        for (CatalogTheme theme : CatalogTheme.values()) {
            sounds.put(theme, register(stage + "." + theme.id()));
        }
        return Map.copyOf(sounds);
    }

    private static Map<String, Supplier<SoundEvent>> registerRarities(String stage) {
        // LinkedHashMap order does not survive Map.copyOf, but the result is only used for key
        // lookups.
        Map<String, Supplier<SoundEvent>> sounds = new LinkedHashMap<>();
        for (String rarity : List.of("common", "uncommon", "rare", "epic", "legendary", "mythic", "jackpot")) {
            sounds.put(rarity, register(stage + "." + rarity));
        }
        return Map.copyOf(sounds);
    }

    private static SoundEvent themed(Map<CrateTheme, Supplier<SoundEvent>> sounds, CrateTheme theme) {
        // Every constant has an entry from registerThemeSet, so get() never returns null here.
        return sounds.get(theme == null ? CrateTheme.EVENT_HORIZON : theme).get();
    }

    private static SoundEvent catalogThemed(Map<CatalogTheme, Supplier<SoundEvent>> sounds, CatalogTheme theme) {
        return sounds.get(theme == null ? CatalogTheme.GRAND_HOTEL : theme).get();
    }

    private static Supplier<SoundEvent> register(String name) {
        // The id uses the same namespace and path as the entry REGISTRY creates, so the event's
        // location matches its registry name.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("stellar_crates_client", name);
        return REGISTRY.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
