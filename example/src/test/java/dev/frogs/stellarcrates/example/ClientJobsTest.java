/*
 * Drives the companion client through the example host and checks what its screens draw, send and
 * save. The class-wide start installs the packaged defaults into a fresh config folder. It then
 * derives extra crates from the starter text and writes a server UI customization and a client
 * preferences file, all before the host starts. Tests find things either by the text the open
 * screen draws (drawn, clickText) or by button label (widget, press), and turn those positions
 * into click lines. act and until repeat a step until the server answers as wanted.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.Loopback;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client mod's jobs (K1-K7), played through the example host with the companion client attached. The config
 * folder holds the default crates plus a draft crate, a risk-lane crate and a crate whose command reward lands in
 * the claims mailbox, a server UI customization and a client preferences file. After each test the client's player
 * logs out, which closes the screen as leaving a server does.
 */
class ClientJobsTest extends JobHarness {
    private static final String STARTER = "stellar_crates:starter\n";

    @BeforeAll
    static void startProgram() {
        // Everything here runs on the fresh folder before the host is created, so the program
        // reads these files on its first start.
        start(folder -> {
            try {
                // Mod files go under StellarCrates, while the client preferences file sits in the
                // config folder itself.
                Path root = folder.resolve("StellarCrates");
                installDefaults(folder);
                // The shortest click debounce (100 ms).
                write(root.resolve("config.yml"), resource("config.yml").replace("click-debounce-ms: 450", "click-debounce-ms: 0"));
                // Adds crates to the allowed command prefixes; the mail reward's command begins
                // with crates.
                write(root.resolve("security.yml"), resource("security.yml").replace("allowed-command-prefixes: []", "allowed-command-prefixes: [crates]"));
                // The three extra crates are copies of the starter text. Each replace must match
                // the packaged text exactly, because String.replace leaves the text unchanged when
                // it finds no match. Swapping the id line keeps the copies from sharing the
                // starter's id.
                String starter = resource("crates/starter.yml");
                write(root.resolve("crates/draft.yml"), starter.replace(STARTER, "stellar_crates:draft\n").replace("\"Starter\"", "\"Draft\"")
                        .replace("reward-draft:\n      enabled: false", "reward-draft:\n      enabled: true").replace("rerolls: 0", "rerolls: 1"));
                write(root.resolve("crates/risky.yml"), starter.replace(STARTER, "stellar_crates:risky\n").replace("\"Starter\"", "\"Risky\"")
                        .replace("risk-reveal:\n      enabled: false", "risk-reveal:\n      enabled: true"));
                write(root.resolve("crates/mail.yml"), starter.replace(STARTER, "stellar_crates:mail\n").replace("\"Starter\"", "\"Mail\"")
                        .replace("[stellar_crates:starter_pool]", "[stellar_crates:mail_pool]"));
                write(root.resolve("pools/mail_pool.yml"), "pool:\n  id: stellar_crates:mail_pool\n  strategy: weighted\n  entries:\n"
                        + "    - reward: stellar_crates:mail_reward\n      weight: 1.0\n");
                // Granting to a player who is offline fails, so the reward waits in the claims mailbox.
                write(root.resolve("rewards/mail_reward.yml"), "reward:\n  id: stellar_crates:mail_reward\n  name: \"Mail Grant\"\n"
                        + "  type: command\n  tier: epic\n  weight: 1.0\n  data:\n    command: \"crates admin grant K2Friend starter_credit 1\"\n");
                // Each text key joins a scope and the original string with the U+001F character.
                // k5 checks the global and event_horizon overrides and the grand_hotel colors.
                write(root.resolve("ui-customization.json"), "{\"schema\": 1, \"revision\": 3, \"text\": {"
                        + "\"global\\u001FALL WORLDS\": \"EVERY WORLD\", \"crate/event_horizon\\u001FEvent Horizon Reliquary\": \"Horizon Vault\","
                        + " \"crate/event_horizon\\u001FGravitational lens observatory\": \"Bent light archive\"},"
                        + " \"colors\": {\"catalog/grand_hotel\\u001Ftop\": -14669728, \"catalog/grand_hotel\\u001Fbottom\": -14669728},"
                        + " \"options\": {}}");
                // Reduced motion settles openings at once; masterVolume 1.5 is out of range; the other keys are absent.
                write(folder.resolve("stellar_crates_client.json"), "{\"reducedMotion\": true, \"masterVolume\": 1.5}");
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
    }

    @AfterEach
    void leave() {
        // Null when no companion client is attached, and then nothing needs to log out.
        ServerPlayer client = Loopback.clientPlayer();
        if (client != null) run("logout " + client.getGameProfile().getName());
    }

    @Test
    void k1_helloAnnouncesProtocolAndLoadedPreferences() {
        List<String> out = run("login K1 client");
        saw(out, "[K1] -> ClientHelloPayload[protocol=19, reducedMotion=true]");
        // The server sends the UI customization only to protocol-19 clients.
        saw(out, "[K1] <- UiCustomizationPayload[");
        // The client writes its preferences back on load. The out-of-range 1.5 reads back as 1.0,
        // and the absent openingTicks key appears as true.
        JsonObject preferences = preferences();
        assertEquals(1.0, preferences.get("masterVolume").getAsDouble());
        assertTrue(preferences.get("openingTicks").getAsBoolean());
    }

    @Test
    void k2_mainScreenShowsAndActsOnServerState() {
        run("login K2 client", "console /crates admin grant K2 starter_credit 20");
        List<String> out = run("/crates");
        saw(out, "view=catalog");
        assertTrue(drawn().containsKey("Risky"));
        // The first click on Starter is not checked; the crate action is looked for in the second
        // click's output.
        clickText("Starter");
        out = clickText("Starter");
        saw(out, "-> CrateActionPayload[action=crate, target=stellar_crates:starter");
        Map<String, int[]> shown = drawn();
        // The crate's detail view must draw a reward, the odds header and a percentage together.
        assertTrue(shown.containsKey("Starter Diamond") && shown.containsKey("ODDS") && shown.containsKey("10%"), shown::toString);

        press("CATALOG");
        clickText("Risky");
        // Steady Orbit 1 is a risk-lane button, and the opening finishes later, so ticks run until
        // the opening view shows.
        out = until(act("Steady Orbit 1"), "view=opening");
        saw(out, "action=open_risk, target=stellar_crates:risky|steady");
        assertTrue(drawn().containsKey("DELIVERED TO INVENTORY"));

        press("CATALOG");
        clickText("Mail");
        // The opening's reply must point to the claims mailbox, and the CLAIMS view must then list
        // the held reward.
        saw(act("OPEN 1"), "claims mailbox");
        press("CLAIMS");
        assertTrue(drawn().containsKey("Mail Grant"));

        saw(press("HISTORY"), "view=history");
        assertTrue(drawn().containsKey("COMPLETED"));
        // Closing both sends a close action to the server and closes the screen locally, so both
        // lines must appear.
        out = press("CLOSE");
        saw(out, "-> CrateActionPayload[action=close");
        saw(out, "[screen] closed");
    }

    @Test
    void k3_settingsScreenSavesPreferences() {
        run("login K3 client", "/crates");
        saw(press("SETTINGS"), "[screen] StellarCratesSettingsScreen");
        AbstractWidget master = widget("MASTER MIX");
        // Clicks 4 px in from the slider's left edge plus half of its width less 8. That is the
        // middle of a track inset 4 px on each side, which must set 50%.
        run("click " + (master.getX() + 4 + (master.getWidth() - 8) / 2) + " " + (master.getY() + 5));
        assertEquals("MASTER MIX  50%", master.getMessage().getString());
        assertEquals(0.5, preferences().get("masterVolume").getAsDouble());
        // The played list is read live: after TEST, its last entry is the test sound at the new
        // mix.
        List<SimpleSoundInstance> played = sounds();
        press("TEST");
        assertEquals("stellar_crates_client:ui_select pitch=1.0 volume=0.41", String.valueOf(played.getLast()));
        press("COMPACT INFORMATION");
        assertEquals("COMPACT INFORMATION  [ON]", widget("COMPACT INFORMATION").getMessage().getString());
        assertTrue(preferences().get("compactMode").getAsBoolean());

        // Reset puts compact mode and reduced motion off and the mix back at 100%, and the
        // preferences file must show that at once.
        press("RESET DEFAULTS");
        JsonObject reset = preferences();
        assertEquals(1.0, reset.get("masterVolume").getAsDouble());
        assertTrue(!reset.get("compactMode").getAsBoolean() && !reset.get("reducedMotion").getAsBoolean(), reset::toString);
        assertEquals("MASTER MIX  100%", widget("MASTER MIX").getMessage().getString());
        // Turns reduced motion back on, as the preferences file had it at start.
        press("REDUCED MOTION");
        assertTrue(preferences().get("reducedMotion").getAsBoolean());
        saw(press("DONE"), "[screen] StellarCratesScreen");
    }

    @Test
    void k4_playedSoundsAreRegisteredAndDefined() throws IOException {
        JsonObject defined;
        try (InputStream in = Minecraft.class.getClassLoader().getResourceAsStream("assets/stellar_crates_client/sounds.json")) {
            defined = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Every key in the packaged sounds.json must be a registered sound event in the client's
        // namespace.
        for (String name : defined.keySet()) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(ResourceLocation.fromNamespaceAndPath("stellar_crates_client", name)), name);
        }
        List<SimpleSoundInstance> played = sounds();
        // Cleared first so that only sounds from this test's login and opening are checked.
        played.clear();
        run("login K4 client", "console /crates admin grant K4 starter_credit 1", "/crates");
        clickText("Starter");
        act("OPEN 1");
        drawn();
        // The list is read after drawn(), so sounds played while rendering the opening are
        // included.
        List<String> ids = played.stream().map(sound -> String.valueOf(sound.getEvent().getLocation())).toList();
        assertTrue(ids.containsAll(List.of("stellar_crates_client:screen_open", "stellar_crates_client:catalog_enter.grand_hotel",
                "stellar_crates_client:catalog_select.grand_hotel", "stellar_crates_client:reward_reveal")), ids::toString);
        assertTrue(ids.stream().anyMatch(id -> id.startsWith("stellar_crates_client:rarity.")), ids::toString);
        // Each played id must also be defined in sounds.json, looked up with its namespace
        // stripped.
        for (String id : ids) assertTrue(defined.has(id.substring("stellar_crates_client:".length())), id);
    }

    @Test
    void k5_serverCustomizationRestylesTheScreen() {
        List<String> out = run("login K5 client", "/crates");
        saw(out, "[K5] <- UiCustomizationPayload[");
        saw(out, "[EVERY WORLD @");
        // Renders the open screen at scale 1. 0xFF202860 is the signed int -14669728, which the
        // customization sets as the grand_hotel top and bottom color, so pixel (5, 3) must show
        // it.
        BufferedImage picture = GuiGraphics.render(Minecraft.getInstance().screen, 1);
        assertEquals(0xFF202860, picture.getRGB(5, 3));
        clickText("Starter");
        clickText("Starter");
        Map<String, int[]> shown = drawn();
        assertTrue(shown.containsKey("Horizon Vault") && shown.containsKey("Bent light archive"), shown::toString);
    }

    @Test
    void k6_uiEditorOverridesAClickedLabel() {
        run("login K6 client", "op K6 4", "/crates");
        // The editor reports its current scope. Clicking a catalog label below moves it to that
        // label's scope.
        List<String> out = run("/crates admin ui");
        saw(out, "[K6] <- UiEditorSessionPayload[");
        saw(out, "[SCOPE: global @");
        saw(clickText("Celestial Grand Hotel"), "[SCOPE: catalog/grand_hotel @");
        // The typed text is appended to the clicked label. 257 is GLFW's Enter key code; Enter
        // saves the override, which the screen then draws.
        out = run("type -NOVA", "key 257");
        saw(out, "operation=set_text, scope=catalog/grand_hotel, key=Celestial Grand Hotel, value=Celestial Grand Hotel-NOVA]");
        saw(out, "Saved permanently");
        assertTrue(drawn().containsKey("Celestial Grand Hotel-NOVA"));
    }

    @Test
    void k7_contentEditorSavesAField() {
        run("login K7 client", "op K7 4", "/crates");
        saw(run("/crates admin editor"), "[SAVE FIELD @");
        // Clicking the description field and typing appends ! to it. SAVE FIELD then sends a
        // set_field operation, and the screen redraws with the new text.
        clickText("DESCRIPTION = ");
        run("type !");
        List<String> out = press("SAVE FIELD");
        saw(out, "operation=set_field, selectedCrate=stellar_crates:draft, documentKey=crate:stellar_crates:draft");
        saw(out, "Crate definitions were updated by an administrator.");
        assertTrue(drawn().containsKey("A starter crate of vanilla items.!"));
    }

    /** Clicks the first drawn text that starts with the prefix. */
    private static List<String> clickText(String prefix) {
        for (Map.Entry<String, int[]> entry : drawn().entrySet()) {
            // The map keeps draw order, so the first matching text wins. The 2 px offset from its
            // drawn top-left puts the click on the text.
            if (entry.getKey().startsWith(prefix)) return run("click " + (entry.getValue()[0] + 2) + " " + (entry.getValue()[1] + 2));
        }
        // fail throws, so this return only satisfies the compiler.
        return fail("No text " + prefix + " on screen");
    }

    /** Lets the server tick until a line with the fragment shows: some work finishes later on the mod's own threads. */
    private static List<String> until(List<String> out, String fragment) {
        List<String> all = new ArrayList<>(out);
        // Runs at most 500 single ticks. If the fragment never shows, the gathered output is
        // returned anyway and the caller's saw reports it.
        for (int ticks = 0; ticks < 500 && all.stream().noneMatch(line -> line.contains(fragment)); ticks++) all.addAll(run("tick 1"));
        return all;
    }

    /** Presses a button that asks the server to act, again while the server asks to wait (its click debounce). */
    private static List<String> act(String prefix) {
        List<String> out = press(prefix);
        // Presses up to 100 more times while the reply asks to wait. The last reply is returned
        // whether or not it still does.
        for (int tries = 0; tries < 100 && out.stream().anyMatch(line -> line.contains("Please wait a moment")); tries++) out = press(prefix);
        return out;
    }

    /** Clicks the first button whose label starts with the prefix. */
    private static List<String> press(String prefix) {
        AbstractWidget button = widget(prefix);
        // Clicks 5 px in from the button's top-left corner.
        return run("click " + (button.getX() + 5) + " " + (button.getY() + 5));
    }

    private static AbstractWidget widget(String prefix) {
        // Only the screen's children are searched, and the first whose label starts with the
        // prefix is used, so a short prefix can match an earlier button.
        return Minecraft.getInstance().screen.children().stream().filter(widget -> widget.getMessage().getString().startsWith(prefix))
                .findFirst().orElseGet(() -> fail("No button " + prefix + " on screen"));
    }

    @SuppressWarnings("unchecked")
    private static List<SimpleSoundInstance> sounds() {
        // A cast never copies, so this is the sound manager's own list, and sounds played later
        // show up in a list taken earlier.
        return (List<SimpleSoundInstance>) (List<?>) Minecraft.getInstance().getSoundManager().played();
    }

    private static JsonObject preferences() {
        try {
            // Read from disk on each call, so asserts see what the client last saved.
            return JsonParser.parseString(Files.readString(config.resolve("stellar_crates_client.json"))).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static String resource(String name) throws IOException {
        // Reads the packaged default text from the test classpath under defaults.
        try (InputStream in = ClientJobsTest.class.getResourceAsStream("/defaults/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(Path file, String text) throws IOException {
        // Creates the crates, pools and rewards folders as needed.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
