/*
 * Defines the fixed set of crate visual themes, each with a stable id, built-in label and tagline,
 * and a built-in eleven-colour palette. The public label, tagline and palette accessors pass
 * through ServerUiCustomization under the scope "crate/" plus the id. A server snapshot can
 * therefore replace any of these values per theme, and the built-in values are the fallback. from
 * turns free-form input into a theme and falls back to EVENT_HORIZON when nothing matches, so
 * callers always get a usable theme. The builtIn accessors skip the override layer so editing
 * tools can show the unmodified defaults.
 */
package dev.frogs.stellarcrates.client.ui;

import java.util.Locale;

/**
 * Each constant passes its id, display label, tagline and base palette in that order. The
 * palette's eleven integers bind positionally to the Palette record components, from backgroundTop
 * through danger.
 */
public enum CrateTheme {
    /**
     * The id doubles as the override scope suffix and as the value from must match, so ids must
     * stay lowercase with underscores and unique across constants.
     */
    EVENT_HORIZON("event_horizon", "Event Horizon Reliquary", "Gravitational lens observatory", new Palette(
            -16645109, -16119520, -452259803, -267184332,
            -8521217, -5011201, -11930,
            -656641, -7957064, -10291792, -41606)),
    NEBULA_CONSERVATORY("nebula_conservatory", "Nebula Conservatory", "Living gas-blossom glasshouse", new Palette(
            -16050896, -14412998, -416668848, -264622239,
            -28712, -9047856, -9606,
            -2051, -4806964, -8654168, -38006)),
    ASTRAL_FORGE("astral_forge", "Astral Forge", "Collapsed-star foundry", new Palette(
            -15268092, -16449022, -265612016, -12114663,
            -38358, -19906, -7046,
            -4382, -4154745, -9050469, -47289)),
    CELESTIAL_ORRERY("celestial_orrery", "Celestial Orrery", "Mechanical planetary treasury", new Palette(
            -16314085, -16579063, -283696077, -14272438,
            -2644406, -10237755, -8054,
            -396840, -5857138, -9315936, -1022876)),
    QUANTUM_VAULT("quantum_vault", "Quantum Vault", "Probability containment lattice", new Palette(
            -16251620, -16711420, -384692943, -266397616,
            -10687489, -41247, -4587678,
            -395521, -6647362, -10027055, -43657)),
    SUPERNOVA_THEATRE("supernova_theatre", "Supernova Theatre", "Cosmic proscenium spectacle", new Palette(
            -14547698, -16449020, -264959463, -15202290,
            -1762228, -2577342, -7526,
            -2848, -4415078, -10038633, -45213)),
    WORMHOLE_TRANSIT("wormhole_transit", "Wormhole Transit", "Impossible interstellar station", new Palette(
            -16379109, -16645114, -284153292, -15122871,
            -12986416, -14249, -3930,
            -852737, -7360843, -9707873, -39312)),
    COSMIC_AQUARIUM("cosmic_aquarium", "Cosmic Aquarium", "Bioluminescent deep-space reef", new Palette(
            -16705499, -16775926, -352048326, -267763632,
            -12328462, -9568328, -13467,
            -1442305, -8803656, -9371696, -40838)),
    STARSHIP_BRIDGE("starship_bridge", "Starship Bridge", "Tactical transporter command deck", new Palette(
            -16314342, -16645112, -301130968, -15455429,
            -11482625, -19641, -4653209,
            -722177, -7954254, -10099035, -42644)),
    LUNAR_ARCHIVE("lunar_archive", "Lunar Archive", "Moon-phase circular library", new Palette(
            -15657691, -16513782, -269424430, -2502730,
            -8411176, -2906275, -7269,
            -14144974, -8947066, -11625864, -3584413)),
    METEOR_MUSEUM("meteor_museum", "Meteor Museum", "Impossible artifact gallery", new Palette(
            -15067104, -16448505, -253174327, -2964307,
            -7709124, -12813952, -2774967,
            -14014939, -8949912, -11891352, -4700345)),
    AURORA_CATHEDRAL("aurora_cathedral", "Aurora Cathedral", "Stained-light celestial nave", new Palette(
            -16245977, -16578805, -384355006, -266188201,
            -10030898, -6653441, -10378,
            -720897, -7230028, -9246043, -41096)),
    PULSAR_RADIO("pulsar_radio", "Pulsar Radio Lab", "Analog deep-space signal studio", new Palette(
            -15263458, -16513786, -266066130, -13486530,
            -9706241, -36946, -13733,
            -657415, -7169371, -9568342, -43412)),
    ZODIAC_BAZAAR("zodiac_bazaar", "Zodiac Bazaar", "Circular celestial night market", new Palette(
            -15392694, -16579573, -333698734, -13813145,
            -37259, -13730, -10101550,
            -3369, -6251084, -9839714, -45728)),
    INFINITY_GARDEN("infinity_garden", "Infinity Garden", "Recursive botanical cosmos", new Palette(
            -16377320, -16644346, -334745558, -15316418,
            -9309007, -29232, -10641,
            -917512, -7886179, -9246307, -40837)),
    CHRONOS_PARADOX("chronos_paradox", "Chronos Paradox", "Palace of the unwritten hour", new Palette(
            -16447731, -15332078, -300475350, -14015179,
            -1726129, -10955065, -6237,
            -2333, -6976353, -9117533, -41360)),
    DREAMWEAVER_LOOM("dreamweaver_loom", "Dreamweaver Loom", "Constellation textile atelier", new Palette(
            -15857896, -16645627, -299690956, -13098931,
            -6456065, -1017146, -9243167,
            -2817, -5598024, -8984406, -40834)),
    LEVIATHAN_SANCTUM("leviathan_sanctum", "Leviathan Sanctum", "Abyssal pressure cathedral", new Palette(
            -16775669, -16772324, -284942547, -15977150,
            -13773633, -12092161, -2950913,
            -1441793, -9200729, -11147611, -42125)),
    PRISM_MASQUERADE("prism_masquerade", "Prism Masquerade", "Kaleidoscopic mirror ballroom", new Palette(
            -15724001, -16645626, -299885766, -13488038,
            -41781, -10426881, -3193,
            -2049, -5658940, -9575774, -42892)),
    ATLAS_MEMORY_ENGINE("atlas_memory_engine", "Atlas Memory Engine", "Colossal cartographic consciousness", new Palette(
            -16314354, -16645117, -283629020, -13811402,
            -2053800, -9576269, -465246,
            -2337, -6510179, -9314143, -40353)),
    TEAM_ROCKET_HQ("team_rocket_hq", "Team Rocket HQ", "Covert Pokemon acquisition command", new Palette(
            -16448250, -15334650, -266856421, -13955051,
            -1891787, -4472117, -6806,
            -460552, -6908259, -11082086, -49064)),
    POKEMON_CENTER("pokemon_center", "Pokemon Center Pulse", "Restorative capsule ward", new Palette(
            -461577, -1772299, -251658241, -468505,
            -1155695, -12992573, -17966,
            -12962496, -8226427, -11351920, -1553304)),
    INDIGO_LEAGUE("indigo_league", "Indigo League Arena", "Champion bracket coliseum", new Palette(
            -16313043, -16644852, -284153262, -15123608,
            -12678657, -14259, -3935,
            -525569, -7231804, -10364518, -44188)),
    PROFESSOR_LAB("professor_lab", "Professor's Pokemon Lab", "Pokedex research observatory", new Palette(
            -1315099, -3678768, -252119832, -2234152,
            -12870548, -2732989, -10761264,
            -14142931, -9667725, -12207747, -2536618)),
    FOSSIL_RESURRECTION("fossil_resurrection", "Fossil Resurrection Lab", "Prehistoric revival chamber", new Palette(
            -15265524, -16448509, -265345765, -11847387,
            -1726902, -11417929, -8032,
            -3370, -5071230, -10103913, -39337)),
    SAFARI_EXPEDITION("safari_expedition", "Safari Expedition", "Wild-zone ranger outpost", new Palette(
            -16047852, -16578299, -283428057, -13544133,
            -9256101, -2508451, -29630,
            -659239, -5985141, -9381748, -1549494)),
    CONTEST_SPECTACULAR("contest_spectacular", "Pokemon Contest Spectacular", "Ribbon-stage grand showcase", new Palette(
            -14872523, -16383223, -281664942, -11127442,
            -36420, -9840129, -10654,
            -2305, -4347958, -9052249, -42893)),
    EEVEELUTION_NEXUS("eeveelution_nexus", "Eeveelution Nexus", "Prismatic evolution constellation", new Palette(
            -14609393, -16251901, -281401570, -10468814,
            -2517670, -9840408, -9358,
            -2842, -4282219, -9445216, -40325)),
    ULTRA_SPACE("ultra_space", "Ultra Space Aether Lab", "Interdimensional anomaly observatory", new Palette(
            -16580086, -15990766, -300478424, -14019264,
            -1507531, -45606, -10094593,
            -329729, -5924168, -8981590, -45976)),
    LEGENDARY_SHRINE("legendary_shrine", "Legendary Shrine", "Ancient covenant of sky and storm", new Palette(
            -15267833, -16514302, -281930222, -11654626,
            -2602438, -11683194, -10646,
            -3111, -4873588, -10103400, -42155));

    /**
     * Lowercase underscore key that from compares against after normalising input, and that forms
     * the "crate/<id>" customization scope.
     */
    private final String id;
    /**
     * Built-in display text that is also used as the lookup key for text overrides, not just as
     * the fallback value.
     */
    private final String label;
    private final String tagline;
    /**
     * Base colours used whenever the current server snapshot has no scoped or global colour
     * override for a role.
     */
    private final Palette palette;
    CrateTheme(String id, String label, String tagline, Palette p) { this.id = id; this.label = label; this.tagline = tagline; palette = p; }
    public String id() { return id; }
    /**
     * Returns the label without any server override or observation, which lets seededText list the
     * original string that override keys are built from.
     */
    String builtInLabel() { return label; }
    String builtInTagline() { return tagline; }
    /**
     * Looks up an override keyed by the built-in label, first under "crate/<id>", then under
     * "global", then falls back to the label itself. The call also records the label as observed
     * text for this scope.
     */
    public String label() { return ServerUiCustomization.text("crate/" + id, label); }
    public String tagline() { return ServerUiCustomization.text("crate/" + id, tagline); }
    /**
     * Builds a new Palette on every call, resolving each of the eleven roles separately, so one
     * overridden colour leaves the other ten at their built-in values.
     */
    public Palette palette() { return ServerUiCustomization.cratePalette(id, palette); }
    /**
     * Resolves an id leniently and never returns null. For example, " Astral-Forge " trims to
     * "Astral-Forge", lowercases to "astral-forge" and becomes "astral_forge", which matches
     * ASTRAL_FORGE.
     */
    public static CrateTheme from(String raw) {
        // A null input becomes the empty string, which matches no id and so returns the default
        // theme.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // Linear scan over all constants. The first id equal to the normalised value wins, which
        // relies on ids being unique.
        for (CrateTheme theme : values()) {
            if (theme.id.equals(value)) return theme;
        }
        // Unknown, blank or null input all land here, so a bad id silently renders as Event
        // Horizon rather than failing.
        return EVENT_HORIZON;
    }
    /**
     * Colour roles are packed ints that ServerUiCustomization.hex formats as #AARRGGBB. Component
     * order must match both the enum constant arguments and the role order in cratePalette.
     */
    public record Palette(int backgroundTop,int backgroundBottom,int panel,int panelAlt,int primary,int secondary,int highlight,
                   int text,int muted,int success,int danger) {}
}
