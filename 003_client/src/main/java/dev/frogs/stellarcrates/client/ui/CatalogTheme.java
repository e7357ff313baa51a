/*
 * Enumerates ten catalog front ends, each with a stable id, a built-in label and tagline, and a
 * seven-colour palette. The public accessors pass the built-in values to ServerUiCustomization
 * under keys derived from the id. The package-private builtIn accessors return the enum's own
 * strings unchanged. from() maps loose text to a constant, and offset() steps through the
 * constants cyclically, so declaration order defines the cycle.
 */
package dev.frogs.stellarcrates.client.ui;

import java.util.Locale;

/** Immersive visual catalogue of hand-crafted crate front ends. */
public enum CatalogTheme {
    /**
     * Palette arguments are ARGB ints in the order top, bottom, ink, primary, secondary,
     * highlight, muted; the FF top byte makes each colour opaque.
     */
    GRAND_HOTEL(
            "grand_hotel",
            "Celestial Grand Hotel",
            "Art-deco concierge of impossible destinations",
            new Palette(0xFF120E16, 0xFF07090D, 0xFFF5E8CF, 0xFFD6A84D,
                    0xFF4CB7A5, 0xFF6B2038, 0xFFA89477)),
    STELLAR_CROWN(
            "stellar_crown",
            "The Stellar Crown",
            "A living constellation atlas",
            new Palette(0xFF01030C, 0xFF10051D, 0xFFF6F3FF, 0xFF73DBFF,
                    0xFFC58AFF, 0xFFFFD166, 0xFF99B8D7)),
    CHRONORAIL_TERMINAL(
            "chronorail_terminal",
            "Chronorail Terminal",
            "Departures for timelines that never happened",
            new Palette(0xFF071016, 0xFF020405, 0xFFF1E5C8, 0xFFE1A94B,
                    0xFF4CC9C0, 0xFF8E283C, 0xFF93A9A5)),
    GALACTIC_ARCADE(
            "galactic_arcade",
            "Galactic Arcade",
            "Thirty impossible worlds on one neon circuit",
            new Palette(0xFF09041A, 0xFF020106, 0xFFFFF5FF, 0xFFFF4FD8,
                    0xFF49F5FF, 0xFF7024C4, 0xFFAA91C6)),
    ABYSSAL_SONAR(
            "abyssal_sonar",
            "Abyssal Sonar",
            "A pressure-proof archive beneath the stars",
            new Palette(0xFF001018, 0xFF000307, 0xFFE7FFFF, 0xFF3AE0D0,
                    0xFF3B84D9, 0xFFFFC45C, 0xFF78A7B2)),
    DREAM_AUCTION(
            "dream_auction",
            "The Dream Auction",
            "Bid on parcels recovered from sleeping universes",
            new Palette(0xFF19091E, 0xFF040205, 0xFFFFF1E3, 0xFFFFB84D,
                    0xFFE16AC7, 0xFF6B285F, 0xFFC0A0BB)),
    BOTANICAL_HELIX(
            "botanical_helix",
            "Botanical Helix",
            "A recursive seedbank of celestial specimens",
            new Palette(0xFF061A13, 0xFF010604, 0xFFF0FFF3, 0xFF74F0A7,
                    0xFFFF84C4, 0xFF245C42, 0xFF8CB8A0)),
    QUANTUM_DETECTIVE(
            "quantum_detective",
            "Quantum Detective Bureau",
            "Every crate is evidence in an impossible case",
            new Palette(0xFF17130E, 0xFF040302, 0xFFF4E5C5, 0xFFE4B85B,
                    0xFF6EC7C3, 0xFF7A3029, 0xFFA89A81)),
    ORIGAMI_ATELIER(
            "origami_atelier",
            "Origami Star Atelier",
            "Fold a destination from luminous paper",
            new Palette(0xFFF4E9DB, 0xFFBFD8D5, 0xFF292531, 0xFFE75F74,
                    0xFF3E9EA7, 0xFFFFC857, 0xFF756B78)),
    MYTHIC_PLANETARIUM(
            "mythic_planetarium",
            "Mythic Planetarium",
            "An orrery whose worlds answer your touch",
            new Palette(0xFF020716, 0xFF010208, 0xFFF5F6FF, 0xFFFFD86B,
                    0xFF6AAEFF, 0xFF7F5CFF, 0xFF8997B9));

    /**
     * Matching key for from() and the base of the "catalog/<id>" customization keys, so changing
     * an id changes both.
     */
    private final String id;
    private final String label;
    private final String tagline;
    private final Palette palette;

    CatalogTheme(String id, String label, String tagline, Palette palette) {
        this.id = id;
        this.label = label;
        this.tagline = tagline;
        this.palette = palette;
    }

    public String id() {
        return id;
    }

    /**
     * Package-private accessors that skip ServerUiCustomization and always return the enum's own
     * text.
     */
    String builtInLabel() {
        return label;
    }

    String builtInTagline() {
        return tagline;
    }

    public String label() {
        // Label and tagline are both looked up under the same "catalog/<id>" key, each with its
        // own built-in string as the second argument.
        return ServerUiCustomization.text("catalog/" + id, label);
    }

    public String tagline() {
        return ServerUiCustomization.text("catalog/" + id, tagline);
    }

    public Palette palette() {
        return ServerUiCustomization.catalogPalette(id, palette);
    }

    public static CatalogTheme from(String raw) {
        // Folds case and treats hyphens and spaces as underscores, so "Dream-Auction" and " dream
        // auction " both match dream_auction. Null or unmatched text yields GRAND_HOTEL.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (CatalogTheme theme : values()) {
            if (theme.id.equals(value)) {
                return theme;
            }
        }
        return GRAND_HOTEL;
    }

    public CatalogTheme offset(int amount) {
        CatalogTheme[] themes = values();
        // floorMod wraps in both directions: MYTHIC_PLANETARIUM (ordinal 9).offset(1) gives index
        // 0, GRAND_HOTEL, and GRAND_HOTEL.offset(-1) gives floorMod(-1, 10) = 9. A plain % would
        // produce -1 and index out of bounds.
        return themes[Math.floorMod(ordinal() + amount, themes.length)];
    }

    /**
     * Each component is a packed ARGB colour.
     */
    public record Palette(int top, int bottom, int ink, int primary, int secondary, int highlight, int muted) {
    }
}
