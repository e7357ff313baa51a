/*
 * Checks admin jobs end to end against one program that is started once for the whole class, with
 * extra reward, pool, crate and catalyst files written into its config folder. Each test feeds
 * text lines through run, then checks the printed lines with saw, never or find, and reads files,
 * API views or the SQLite database directly. Because the program is shared, each test logs in
 * players with names no other test uses. Some tests also change the database with sql, bypassing
 * the mod, to create states the commands must detect.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.api.StellarCratesApi;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.probability.ProbabilityEngine;
import dev.frogs.stellarcrates.service.CrateService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin jobs A7-A18, each driven as an admin, the console or another mod would. */
class AdminJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        // The callback gets the config folder; it installs the defaults and then overlays this
        // test's files on top of them.
        start(folder -> {
            try {
                installDefaults(folder);
                Path root = folder.resolve("StellarCrates");
                // Replaces the security file's environment placeholder for the voucher secret with
                // a fixed literal, so voucher issue works without an environment variable.
                Files.writeString(root.resolve("security.yml"), Files.readString(root.resolve("security.yml"))
                        .replace("\"${ENV:STELLARCRATES_VOUCHER_SECRET}\"", "test-voucher-secret-0123456789abcdef"));
                // The gem reward has a stock of 5, which a13 overrides with stock set.
                write(root, "rewards/gem.yml", "reward: {id: gem, name: Stock Gem, type: item, tier: rare, stock: 5, data: {item: minecraft:emerald, count: 1}}");
                // This reward names a custom provider id; a17 opens its crate and expects a claim
                // to exist afterwards.
                write(root, "rewards/lost.yml", "reward: {id: lost, name: Lost Parcel, type: custom, data: {provider: 'test:missing'}}");
                write(root, "pools/gem_pool.yml", "pool: {id: gem_pool, entries: [{reward: gem, weight: 1}]}");
                write(root, "pools/lost_pool.yml", "pool: {id: lost_pool, entries: [{reward: lost, weight: 1}]}");
                write(root, "pools/spark_pool.yml", "pool: {id: spark_pool, entries: [{reward: starter_reward, weight: 1}]}");
                write(root, "crates/gem_crate.yml", "crate: {id: gem_crate, title: Gem Crate, pools: [gem_pool]}");
                write(root, "crates/lost_crate.yml", "crate: {id: lost_crate, title: Lost Crate, pools: [lost_pool]}");
                // A bare item id, as the admin command accepts it.
                write(root, "catalysts/spark.yml", "catalyst: {id: spark, item: diamond, target-crates: [starter], replaced-pools: [spark_pool]}");
                // Same pool replacement as spark, but aimed at every crate through '*'; a14 relies
                // on this for the gem crate.
                write(root, "catalysts/any.yml", "catalyst: {id: any, item: minecraft:diamond, target-crates: ['*'], replaced-pools: [spark_pool]}");
            } catch (Exception failure) {
                // Wraps checked exceptions because the callback cannot throw them.
                throw new RuntimeException(failure);
            }
        });
    }

    private static void write(Path root, String relative, String text) throws Exception {
        // Creates the subfolder first, because writeString fails on a missing parent.
        Files.createDirectories(root.resolve(relative).getParent());
        Files.writeString(root.resolve(relative), text);
    }

    private static String find(List<String> out, String regex) {
        // Searches all output as one text, so a match may span lines. The first match's group 1 is
        // returned, and a failure shows the whole output.
        Matcher matcher = Pattern.compile(regex).matcher(String.join("\n", out));
        assertTrue(matcher.find(), () -> "No " + regex + " in:\n" + String.join("\n", out));
        return matcher.group(1);
    }

    private static UUID uuid(String name) {
        return host.player(name).getUUID();
    }

    private static CrateModels.PlayerView view(String name) {
        // join blocks until the API future completes.
        return StellarCratesApi.view(uuid(name)).join();
    }

    private static void sql(String update, Object... values) throws Exception {
        // Opens the mod's SQLite file directly. Values bind to placeholders starting at 1, and
        // exactly one update statement runs.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file("data/stellar_crates.db"));
                var statement = db.prepareStatement(update)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    @Test
    void a7_crateEditorSetsAFieldThatGoesLive() throws Exception {
        // The editor session token is the 64 hex digits in the state payload that the server sends
        // to Ada.
        String token = find(run("login Ada client", "op Ada 4", "/crates admin editor starter"), "CrateEditorStatePayload\\[token=([0-9a-f]{64})");
        // The SHA-256 of the file as it stands on disk is sent as baseDigest, so the edit applies
        // to the current content.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file("crates/starter.yml"))));
        // The content joins the field name and its new value with a separator control character.
        run("send CrateEditorActionPayload {\"token\":\"" + token + "\",\"nonce\":1,\"operation\":\"set_field\",\"documentKey\":\"crate:stellar_crates:starter\","
                + "\"baseDigest\":\"" + digest + "\",\"content\":\"title\\u001fNova Starter\"}");
        assertTrue(Files.readString(file("crates/starter.yml")).contains("Nova Starter"));
        assertTrue(Files.readString(file("crate-content-editor-audit.jsonl")).contains("\"documentId\":\"stellar_crates:starter\""));
        // A fresh player opening /crates sees the new title, which shows the edit went live
        // without a reload line.
        saw(run("login Abe", "/crates"), "Nova Starter");
    }

    @Test
    void a8_uiEditorSavesAColorAndBroadcastsIt() throws Exception {
        // The UI editor token is 48 hex digits, shorter than the crate editor's 64.
        String token = find(run("login Bea client", "op Bea 4", "/crates admin ui"), "UiEditorSessionPayload\\[token=([0-9a-f]{48})");
        // baseRevision 0 is the starting revision; after the save, the broadcast payload and the
        // file both show revision 1.
        List<String> out = run("send UiEditorActionPayload {\"token\":\"" + token + "\",\"baseRevision\":0,\"nonce\":1,"
                + "\"operation\":\"set_color\",\"scope\":\"global\",\"key\":\"primary\",\"value\":\"#112233\"}");
        saw(out, "UiCustomizationPayload[revision=1");
        saw(out, "accepted=true, message=Color role updated. Saved permanently at revision 1.");
        assertTrue(Files.readString(file("ui-customization.json")).contains("\"revision\": 1"));
    }

    @Test
    void a9_grantTakeSetAndApiAdjustCredits() {
        run("login Cal");
        // Balance trace: grant 5 gives 5, take 2 gives 3, take 9 is refused because it exceeds 3,
        // and set 7 gives 7.
        saw(run("console /crates admin grant Cal starter_credit 5 refund"), "Balance stellar_crates:starter_credit for Cal is now 5.");
        List<String> out = run("console /crates admin take Cal starter_credit 2");
        saw(out, "for Cal is now 3.");
        saw(out, "[Cal] Your stellar_crates:starter_credit balance is now 3.");
        saw(run("console /crates admin take Cal starter_credit 9"), "Balance mutation failed safely");
        saw(run("console /crates admin set Cal starter_credit 7"), "for Cal is now 7.");
        UUID cal = uuid("Cal");
        // Grant 3 on top of 7 gives 10. Repeating the same key "shop:order-7" must still return
        // 10, so a key is applied only once.
        assertEquals(10L, StellarCratesApi.grant(cal, "starter_credit", 3, "shop", "bonus", "shop:order-7").join());
        assertEquals(10L, StellarCratesApi.grant(cal, "starter_credit", 3, "shop", "bonus", "shop:order-7").join());
        // 10 minus 4 gives 6; fulfilling order A1 adds 2 for 8, and the repeat of the same order
        // stays at 8.
        assertEquals(6L, StellarCratesApi.revoke(cal, "starter_credit", 4, "shop", "refund", "shop:refund-7").join());
        assertEquals(8L, StellarCratesApi.fulfillExternalOrder(cal, "starter_credit", 2, "tebex", "A1").join());
        assertEquals(8L, StellarCratesApi.fulfillExternalOrder(cal, "starter_credit", 2, "tebex", "A1").join());
    }

    @Test
    void a10_balancesListsEveryStoredAccount() {
        // Before any grant, the listing reports no accounts.
        saw(run("login Dee", "console /crates admin balances Dee"), "No stored accounts.");
        run("console /crates admin grant Dee starter_credit 4", "console /crates admin grant Dee gem_crate 2");
        List<String> out = run("console /crates admin balances Dee");
        saw(out, "Stored credit accounts for Dee");
        // Each account line offers a ready-made set command using the stored_account/namespace/id
        // path, which the last step runs to clear the gem crate.
        saw(out, "stellar_crates:gem_crate: 2 available, 0 reserved. Clear available: /crates admin set Dee stored_account/stellar_crates/gem_crate 0");
        saw(out, "stellar_crates:starter_credit: 4 available, 0 reserved.");
        saw(run("console /crates admin set Dee stored_account/stellar_crates/gem_crate 0"), "Balance stellar_crates:gem_crate for Dee is now 0.");
    }

    @Test
    void a11_giveallGrantsEveryOnlinePlayer() {
        // Both players are online when giveall runs, and each gets its own "+2" message.
        List<String> out = run("login Eve", "login Fay", "console /crates admin giveall gem_crate 2 event");
        saw(out, "Granted 2 stellar_crates:gem_crate to ");
        saw(out, "[Eve] +2 ");
        saw(out, "[Fay] +2 ");
        assertEquals(2L, view("Fay").balances().get("stellar_crates:gem_crate").available());
    }

    @Test
    void a12_pityGetSetReset() {
        run("login Gil");
        // Set to 4 and read back 4; after reset, the read gives 0.
        saw(run("console /crates admin pity set Gil starter 4 compensation"), "Pity stellar_crates:starter for Gil is now 4.");
        saw(run("console /crates admin pity get Gil starter"), "Pity stellar_crates:starter for Gil is 4.");
        run("console /crates admin pity reset Gil starter mistake");
        saw(run("console /crates admin pity get Gil starter"), "Pity stellar_crates:starter for Gil is 0.");
    }

    @Test
    void a13_stockSetLimitsWhatOpeningsGive() {
        run("login Hal", "console /crates admin grant Hal gem_crate 2");
        // With stock 0, the opening must not hand out the gem, and the balance stays at 2, so the
        // failed opening does not consume the credit.
        saw(run("console /crates admin stock set gem 0 sold out"), "Global stock stellar_crates:gem is now 0.");
        List<String> out = run("as Hal", "/crates open gem_crate", "tick 1");
        never(out, "Stock Gem");
        assertEquals(2L, view("Hal").balances().get("stellar_crates:gem_crate").available());
        run("console /crates admin stock set gem 1 restock");
        // Restocking to 1 lets the next opening deliver exactly one gem.
        saw(run("as Hal", "/crates open gem_crate", "tick 1"), "[Hal] inventory: [1 Stock Gem]");
    }

    @Test
    void a14_catalystIsGivenAndUsedUpByAnOpening() {
        // The catalyst lands in the inventory before the opening, and the credit makes the opening
        // possible.
        List<String> out = run("login Ian", "console /crates admin catalyst give Ian spark", "console /crates admin grant Ian starter_credit 1");
        saw(out, "Gave 1 Spark Catalyst to 1 players");
        saw(out, "[Ian] inventory: [1 Spark Catalyst]");
        // After the opening, the inventory holds the spark pool's reward and no catalyst, so the
        // catalyst was used up and swapped the pool.
        saw(run("as Ian", "/crates open starter", "tick 1"), "[Ian] inventory: [1 Starter Diamond]");
        // A catalyst aimed at "*" works on any crate: the gem crate rolls its pool instead.
        out = run("console /crates admin catalyst give Ian any", "console /crates admin grant Ian gem_crate 1", "/crates open gem_crate", "tick 1");
        // The gem crate also rolls the spark pool, which adds a second copy of the same reward and
        // no gem.
        saw(out, "[Ian] inventory: [1 Starter Diamond, 1 Starter Diamond]");
    }

    @Test
    void a15_simulateIsSeededAndMatchesTheApi() {
        // The gem crate has one pool with one entry of weight 1, so all 200 rolls give the gem at
        // 100%.
        List<String> out = run("console /crates admin simulate gem_crate 200 7");
        saw(out, "Simulation seed=7, iterations=200, rewards=200");
        saw(out, " - stellar_crates:gem: 200 (100.00000%)");
        ProbabilityEngine.SimulationReport api = StellarCratesApi.simulate("starter", 1000, 5);
        out = run("console /crates admin simulate starter 1000 5");
        // The same crate, count and seed through the API and the command must give the same count
        // for every reward.
        for (ProbabilityEngine.SimulationEntry entry : api.entries()) saw(out, " - " + entry.rewardId() + ": " + entry.observedCount() + " (");
        // The odds command reports a fixed seed and 100000 iterations.
        saw(run("console /crates admin odds starter"), "Simulation seed=1592614637, iterations=100000");
        // An unknown crate id is reported in the output, not thrown.
        saw(run("console /crates admin simulate nowhere 100 1"), "Unknown crate");
    }

    @Test
    void a16_healthMetricsAndStorage() {
        // Health must report the same config revision as the live snapshot.
        saw(run("console /crates admin health"), "configRevision=" + ConfigManager.snapshot().revision());
        saw(run("console /crates admin metrics"), "openingsCompleted=");
        saw(run("console /crates admin storage status"), "type=sqlite");
        saw(run("console /crates admin storage check"), "integrity=ok");
        // The backup path is taken from the output and must name a regular file.
        String backup = find(run("console /crates admin storage backup"), "backup created at (\\S+\\.db)");
        assertTrue(Files.isRegularFile(Path.of(backup)));
    }

    @Test
    void a17_recoveryToolsInspectReassignAndRepair() throws Exception {
        // Joe opens the lost crate so that a claim exists for the recovery commands.
        run("login Joe", "login Kit", "console /crates admin grant Joe lost_crate 1", "as Joe", "/crates open lost_crate", "tick 1");
        CrateModels.ClaimRecord claim = view("Joe").claims().getFirst();
        saw(run("console /crates admin transaction inspect " + claim.openingId()), "state=COMPLETED");
        saw(run("console /crates admin transaction inspect " + UUID.randomUUID()), "Opening not found.");
        // Reassigning moves the same claim id from Joe to Kit, leaving Joe with no claims.
        saw(run("console /crates admin claim reassign " + claim.id() + " Kit wrong account"), "reassigned to Kit.");
        assertEquals(claim.id(), view("Kit").claims().getFirst().id());
        assertTrue(view("Joe").claims().isEmpty());
        // An opening left RESERVED by a crash is released by the next recovery pass.
        UUID stuck = UUID.randomUUID();
        run("console /crates admin grant Kit starter_credit 1");
        // Reserves one starter credit directly through storage under the key "crash:" plus the
        // opening id, leaving an opening that nothing completes.
        CrateService.storage().reserve("default", stuck, uuid("Kit"), "stellar_crates:starter", "r", List.of("stellar_crates:starter_credit"),
                1, 1L, "crash:" + stuck, "test", "test").join();
        // Setting updated_at to 0 makes the reservation look old enough for recovery to act on it.
        sql("UPDATE sc_openings SET updated_at=0 WHERE opening_id=?", stuck.toString());
        saw(run("console /crates admin reconcile", "tick 1"), "reconciliation scheduled");
        saw(run("console /crates admin transaction inspect " + stuck), "state=CANCELLED");
        // Kit's 1 credit returns once the opening is cancelled.
        assertEquals(1L, view("Kit").balances().get("stellar_crates:starter_credit").available());
        // Adds 3 to the stored balance behind the ledger's back, so reconcile reports
        // availableGap=3 for Joe's lost crate account.
        sql("UPDATE sc_credit_accounts SET available=available+3 WHERE credit_id=? AND player_uuid=?", "stellar_crates:lost_crate", uuid("Joe").toString());
        saw(run("console /crates admin ledger reconcile"), uuid("Joe") + "/stellar_crates:lost_crate availableGap=3");
        // Repair must fix exactly that one mismatch, after which reconcile finds none.
        saw(run("console /crates admin ledger reconcile repair CONFIRM"), "repaired=1");
        saw(run("console /crates admin ledger reconcile"), "mismatches=0");
    }

    @Test
    void a18_vouchersAreIssuedRedeemedOnceAndInvalidated() {
        run("login Lea");
        // The token is shown only once in the output, and its id is the text before the first '~'.
        String token = find(run("console /crates admin voucher issue starter_credit 2 600"), "shown once\\): (\\S+)");
        String id = token.substring(0, token.indexOf('~'));
        saw(run("console /crates admin voucher invalidate " + id + " leaked"), "Voucher " + id + " is now invalid.");
        // A voucher that was invalidated before use must fail when redeemed.
        saw(run("as Lea", "/crates redeem " + token), "[Lea] StellarCrates » Voucher redemption failed safely.");
    }
}
