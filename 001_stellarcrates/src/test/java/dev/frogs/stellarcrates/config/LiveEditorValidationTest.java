/*
 * Drives both in-game editors against one shared temp config and a running server, as an admin
 * client would. Helpers send an action, then tick the server until the matching reply arrives on
 * the loopback, so every assertion reads a real reply. Accepted crate edits must reach the file, a
 * backup, an audit log and the live snapshot. Rejected ones must leave the file bytes and the
 * snapshot as they were. UI edits are tracked through the revision stored in
 * ui-customization.json, and state carries across tests because setup runs once.
 */
package dev.frogs.stellarcrates.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.frogs.stellarcrates.network.CrateEditorActionPayload;
import dev.frogs.stellarcrates.network.CrateEditorStatePayload;
import dev.frogs.stellarcrates.network.UiCustomizationPayload;
import dev.frogs.stellarcrates.network.UiEditorActionPayload;
import dev.frogs.stellarcrates.network.UiEditorSessionPayload;
import dev.frogs.stellarcrates.service.CrateService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.Loopback;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the live crate content editor and the UI customization editor accept, reject and keep. */
class LiveEditorValidationTest {
    /**
     * Relative path of the one crate written by setup; tests resolve it against the config root to
     * compare bytes before and after an edit.
     */
    private static final Path PLAIN = Path.of("crates", "plain.yml");
    /**
     * Payloads drained from the loopback but not yet claimed by a sent call, kept so that a reply
     * meant for another wait is not lost.
     */
    private static final List<Loopback.Sent> INBOX = new ArrayList<>();
    private static MinecraftServer server;
    private static ServerPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("stellar-editors"));
        server = new MinecraftServer();
        ConfigManager.ensureDefaults();
        // A minimal crate with one pool, which crateRejects checks is still its only pool after a
        // refused edit.
        Files.writeString(ConfigManager.root().resolve(PLAIN), "crate: {title: Plain, pools: [starter_pool]}\n");
        // The reload must succeed before the services start, so they see plain as a loaded crate.
        assertTrue(ConfigManager.reload(server).valid());
        UiCustomizationService.start(server);
        CrateContentEditorService.start(server);
        CrateService.start(server);
        // Level 4 with a registered client passes the permission and compatible-client check that
        // the guest in the session test fails.
        admin = player("Admin", 4, true);
    }

    @AfterAll
    static void stop() {
        // Services stop in the reverse of the order they were started.
        CrateService.stop();
        CrateContentEditorService.stop();
        UiCustomizationService.stop();
    }

    private static ServerPlayer player(String name, int level, boolean client) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().add(player);
        player.setPermissionLevel(level);
        // Registers the player with CrateService as a client speaking CrateService.PROTOCOL, the
        // client half of the permission or compatible-client check.
        if (client) CrateService.clients().hello(player.getUUID(), CrateService.PROTOCOL, false);
        return player;
    }

    /** Ticks the server until the player was sent a payload of this type; returns the latest one. */
    private static <T> T sent(ServerPlayer player, Class<T> type) throws InterruptedException {
        // Up to 2,000 rounds of drain, scan, tick and a 1 ms sleep; the first round scans before
        // any tick, so a reply already queued returns at once.
        for (int tick = 0; tick < 2_000; tick++) {
            INBOX.addAll(Loopback.drain());
            T last = null;
            // Every match for this player and type is removed so that a later wait cannot return
            // it again. The last match wins, and payloads for other players or types stay in
            // INBOX.
            for (Iterator<Loopback.Sent> sent = INBOX.iterator(); sent.hasNext(); ) {
                Loopback.Sent next = sent.next();
                if (next.player() != player || !type.isInstance(next.payload())) continue;
                last = type.cast(next.payload());
                sent.remove();
            }
            if (last != null) return last;
            server.tick();
            Thread.sleep(1);
        }
        // fail always throws; its generic return type lets the call stand where a T is expected.
        return fail("No " + type.getSimpleName() + " was sent");
    }

    /**
     * Asserts only a message prefix, so a reply may carry further text after it; the full message
     * is shown on failure.
     */
    private static void starts(String prefix, String message) {
        assertTrue(message.startsWith(prefix), message);
    }

    private static byte[] plain() throws Exception {
        return Files.readAllBytes(ConfigManager.root().resolve(PLAIN));
    }

    /**
     * Opens a fresh editor session on plain; the document key is the namespaced crate id prefixed
     * with crate:.
     */
    private static CrateEditorStatePayload crateEditor() throws Exception {
        CrateContentEditorService.openEditor(admin, "plain");
        CrateEditorStatePayload session = sent(admin, CrateEditorStatePayload.class);
        assertEquals("crate:stellar_crates:plain", session.documentKey());
        return session;
    }

    private static CrateEditorStatePayload crateAction(String token, long nonce, String key, String digest, String content)
            throws Exception {
        // Every edit here is a set_field whose content joins a slash path and a value with the
        // U+001F separator. The digest must match the target file's SHA-256 hex for the request to
        // pass the change check.
        CrateContentEditorService.apply(admin, new CrateEditorActionPayload(token, nonce, "set_field", "", key, digest, content));
        return sent(admin, CrateEditorStatePayload.class);
    }

    private static CrateEditorStatePayload setField(String content) throws Exception {
        CrateEditorStatePayload session = crateEditor();
        // Nonce 1 is enough here because each call opens a new session.
        return crateAction(session.token(), 1, session.documentKey(), session.digest(), content);
    }

    /**
     * A refused edit must leave the file byte for byte as it was, and the live crate must keep its
     * single pool.
     */
    private static void crateRejects(String content, String message) throws Exception {
        byte[] before = plain();
        CrateEditorStatePayload reply = setField(content);
        assertFalse(reply.accepted(), content);
        starts(message, reply.message());
        assertArrayEquals(before, plain());
        assertEquals(1, ConfigManager.snapshot().crates().get("stellar_crates:plain").pools().size());
    }

    @Test
    void crateEditorWritesTypedValuesIntoMissingSectionsAndGoesLive() throws Exception {
        // plain.yml has no limits section; the path creates it, and the spaces around 3 are
        // trimmed before the value is stored as the number 3.
        CrateEditorStatePayload reply = setField("limits/daily\u001f 3 ");
        assertTrue(reply.accepted(), reply.message());
        assertEquals(3, ConfigManager.snapshot().crates().get("stellar_crates:plain").dailyLimit());
        assertTrue(new String(plain()).contains("daily: 3"));
        // The accepted save left a copy of crates/plain.yml in some folder under backups, and a
        // line naming the crate in the audit log.
        try (var backups = Files.list(ConfigManager.root().resolve("backups"))) {
            assertTrue(backups.anyMatch(folder -> Files.exists(folder.resolve(PLAIN))));
        }
        assertTrue(Files.readString(ConfigManager.root().resolve("crate-content-editor-audit.jsonl")).contains("stellar_crates:plain"));
        // Any document of the session can be edited, here a field inside a list of maps.
        Path pool = ConfigManager.root().resolve("pools/starter_pool.yml");
        // The digest the editor expects is the SHA-256 hex of the file's current bytes.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pool)));
        reply = crateAction(crateEditor().token(), 1, "pool:stellar_crates:starter_pool", digest, "entries[2]/weight\u001f2.5");
        assertTrue(reply.accepted(), reply.message());
        // Index 2 selects the third map in entries, and 2.5 goes live as a double weight.
        assertEquals(2.5D, ConfigManager.snapshot().pools().get("stellar_crates:starter_pool").entries().get(2).weight());
    }

    @Test
    void crateEditorRejectsBadEditsWithoutTouchingTheFile() throws Exception {
        // id is refused even though the field exists, and nowhere/field names no known section.
        crateRejects("id\u001fstellar_crates:other", "That field is not editable.");
        crateRejects("nowhere/field\u001f1", "That field is not editable.");
        // yes is not read as a boolean; only true or false are.
        crateRejects("enabled\u001fyes", "Boolean fields accept only true or false.");
        crateRejects("cost/amount\u001fmany", "This field requires a valid number.");
        // An empty path before the separator is malformed.
        crateRejects("\u001ftitle", "Malformed field edit request.");
        // This edit passes the field checks but fails validation after the write, so the file is
        // restored; crateRejects confirms that the bytes match.
        crateRejects("pools\u001fstellar_crates:missing_pool", "Save rejected and rolled back:");
    }

    @Test
    void crateEditorOffersRewardDataKeysOnlyWhereTheLoaderReadsThem() throws Exception {
        Path file = ConfigManager.root().resolve("rewards/starter_reward.yml");
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        String key = "reward:stellar_crates:starter_reward";
        // A top-level item key is refused on a reward. The same key under data is written and read
        // back from the reward's data map.
        starts("That field is not editable.", crateAction(crateEditor().token(), 1, key, digest, "item\u001fminecraft:emerald").message());
        CrateEditorStatePayload reply = crateAction(crateEditor().token(), 1, key, digest, "data/item\u001fminecraft:emerald");
        assertTrue(reply.accepted(), reply.message());
        assertEquals("minecraft:emerald", ConfigManager.snapshot().rewards().get("stellar_crates:starter_reward").data().get("item"));
    }

    @Test
    void crateEditorSessionsRefuseStaleReplayedAndForeignRequests() throws Exception {
        CrateEditorStatePayload session = crateEditor();
        String key = session.documentKey();
        // A digest that does not match the file is refused as a changed definition. That refused
        // request still uses up nonce 1, so the retry with the right digest is a replay.
        starts("This definition changed", crateAction(session.token(), 1, key, "0".repeat(64), "title\u001fX").message());
        starts("Rejected a replayed", crateAction(session.token(), 1, key, session.digest(), "title\u001fX").message());
        session = crateEditor();
        // A key that is not among this session's documents is refused.
        starts("The server did not authorize", crateAction(session.token(), 1, "crate:../../security", session.digest(), "title\u001fX").message());
        session = crateEditor();
        // An unknown token is refused as expired. After it, the session's own token with a new
        // nonce is refused the same way.
        starts("Crate editor session expired", crateAction("f".repeat(64), 1, key, session.digest(), "title\u001fX").message());
        starts("Crate editor session expired", crateAction(session.token(), 2, key, session.digest(), "title\u001fX").message());
        ServerPlayer guest = player("Guest", 0, true);
        // The guest sends the admin's live token, yet the reply is the permission failure, and the
        // title stays Plain.
        CrateContentEditorService.apply(guest, new CrateEditorActionPayload(session.token(), 3, "set_field", "", key, session.digest(), "title\u001fX"));
        starts("Permission or compatible-client check failed", sent(guest, CrateEditorStatePayload.class).message());
        assertEquals("Plain", ConfigManager.snapshot().crates().get("stellar_crates:plain").title());
    }

    private static String uiToken() throws Exception {
        UiCustomizationService.openEditor(admin);
        return sent(admin, UiEditorSessionPayload.class).token();
    }

    /**
     * Reads the revision straight from the saved file, so it reflects only saves that reached
     * disk.
     */
    private static long uiRevision() throws Exception {
        return JsonParser.parseString(Files.readString(ConfigManager.root().resolve("ui-customization.json")))
                .getAsJsonObject().get("revision").getAsLong();
    }

    private static UiEditorSessionPayload ui(String token, long nonce, String operation, String scope, String key, String value)
            throws Exception {
        // Each action carries the revision on disk at that moment, so the stale-revision check
        // passes unless a test builds the payload itself.
        UiCustomizationService.apply(admin, new UiEditorActionPayload(token, uiRevision(), nonce, operation, scope, key, value));
        return sent(admin, UiEditorSessionPayload.class);
    }

    /**
     * An unchanged revision afterwards shows that nothing was saved.
     */
    private static void uiRejects(String operation, String scope, String key, String value, String message) throws Exception {
        long revision = uiRevision();
        UiEditorSessionPayload reply = ui(uiToken(), 1, operation, scope, key, value);
        assertFalse(reply.accepted(), operation + " " + value);
        starts(message, reply.message());
        assertEquals(revision, uiRevision());
    }

    @Test
    void uiEditorRejectsInvalidChangesWithoutSaving() throws Exception {
        // Five hex digits fit neither form.
        uiRejects("set_color", "global", "primary", "#12345", "Color must be #RRGGBB or #AARRGGBB");
        uiRejects("set_color", "catalog/grand_hotel", "panel", "#123456", "Unknown palette role panel");
        uiRejects("set_color", "crate/no_such_theme", "panel", "#123456", "Unknown UI theme scope");
        // 301 is one above the top of the range.
        uiRejects("set_option", "global", "opening_speed_percent", "301", "opening_speed_percent must be between 25 and 300");
        uiRejects("set_option", "global", "zoom_percent", "100", "Unknown visual option zoom_percent");
        uiRejects("set_text", "global", " ", "Hello", "Text cannot be blank");
        // Lowercase confirm is refused here, while the resets sent with CONFIRM below get past
        // this check to later ones.
        uiRejects("reset_all", "global", "", "confirm", "Destructive reset was not confirmed");
        uiRejects("paint", "global", "primary", "#123456", "Unknown UI editor operation.");
    }

    @Test
    void uiEditorSavesBroadcastsAndGuardsRevisionsNoncesAndTokens() throws Exception {
        String token = uiToken();
        long revision = uiRevision();
        // Background-Top is stored as background_top. The eight hex digits without # read as
        // AARRGGBB, giving 0x80102030 under a key made of the scope, U+001F and the role.
        UiEditorSessionPayload reply = ui(token, 5, "set_color", "crate/event_horizon", "Background-Top", "80102030");
        assertTrue(reply.accepted(), reply.message());
        assertEquals(revision + 1, uiRevision());
        assertEquals(0x80102030, sent(admin, UiCustomizationPayload.class).colors().get("crate/event_horizon\u001fbackground_top"));
        // Nonce 5 was already used with this token.
        starts("Rejected replayed", ui(token, 5, "reset_all", "global", "", "CONFIRM").message());
        // A fresh token paired with the revision read before the save is refused as a concurrent
        // change.
        UiCustomizationService.apply(admin, new UiEditorActionPayload(uiToken(), revision, 1, "reset_all", "global", "", "CONFIRM"));
        starts("Another admin changed the UI first", sent(admin, UiEditorSessionPayload.class).message());
        starts("Editor session expired or is invalid", ui("0".repeat(48), 1, "reset_all", "global", "", "CONFIRM").message());
        // None of the three refused resets saved anything.
        assertEquals(revision + 1, uiRevision());
        // A restart loads the saved overrides, and a file with an unsafe entry stops the start.
        UiCustomizationService.stop();
        UiCustomizationService.start(server);
        // After the restart, the customization payload the admin receives carries the saved
        // revision and color.
        uiToken();
        UiCustomizationPayload loaded = sent(admin, UiCustomizationPayload.class);
        assertEquals(revision + 1, loaded.revision());
        assertEquals(0x80102030, loaded.colors().get("crate/event_horizon\u001fbackground_top"));
        Path file = ConfigManager.root().resolve("ui-customization.json");
        String saved = Files.readString(file);
        // Puts 999 for opening_speed_percent, above its limit of 300, into the saved options. This
        // relies on the saved text containing the empty options object in exactly that spacing.
        Files.writeString(file, saved.replace("\"options\": {}", "\"options\": {\"global\\u001fopening_speed_percent\": 999}"));
        UiCustomizationService.stop();
        assertThrows(IOException.class, () -> UiCustomizationService.start(server));
        // Restores the saved file and restarts the service, so later tests and stop find it
        // running.
        Files.writeString(file, saved);
        UiCustomizationService.start(server);
    }
}
