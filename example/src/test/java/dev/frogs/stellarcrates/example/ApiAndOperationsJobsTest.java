/*
 * Runs one server for every test: a local HTTP listener queues the webhook bodies it receives, a
 * temporary mod root supplies English and German language files, and the host starts with
 * security, webhook, reward and crate configs written into its folder. The listener must start
 * before the configs are written, because webhooks.yml embeds its port. Each test drives the
 * server through scripted lines with run, then reads the results back through StellarCratesApi.
 * Each test uses its own player names, so balances and histories do not mix. The queue, the
 * event-bus listeners and the metrics counters are shared across tests.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.sun.net.httpserver.HttpServer;

import dev.frogs.stellarcrates.api.MarketEscrow;
import dev.frogs.stellarcrates.api.StellarCratesApi;
import dev.frogs.stellarcrates.api.event.CrateEvents;
import dev.frogs.stellarcrates.integration.IntegrationRegistry.EligibilityResult;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CreditReceivedPayload;
import dev.frogs.stellarcrates.reward.RewardEngine.DeliveryResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ClientInformation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Other mods' jobs (X1-X4) and operations (O3-O8, O10), on one server with crates written for them. */
class ApiAndOperationsJobsTest extends JobHarness {
    /**
     * Every crate written by crate() costs 1 of this credit, and balance() and the tests read it
     * under this key.
     */
    private static final String CREDIT = "stellar_crates:t5_credit";
    /**
     * Static and shared by all tests; o7 skips bodies that belong to other tests' openings.
     */
    private static final LinkedBlockingQueue<String> HOOKS = new LinkedBlockingQueue<>();
    private static HttpServer listener;

    @BeforeAll
    static void startProgram() throws IOException {
        // Port 0 lets the system choose a free port; webhooks.yml reads it back through
        // getAddress().getPort().
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/hook", exchange -> {
            HOOKS.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no body; closing ends the exchange so the sender is
            // not left waiting.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        listener.start();
        // The temporary directory serves as a mod's resource root for the language lookup in o10.
        Path mod = Files.createTempDirectory("t5-mod");
        write(mod.resolve("assets/t5lang/lang/en_us.json"), "{\"crate.t5.o10.title\": \"Language Crate\", \"crate.t5.o10.about\": \"Only in English\"}");
        // The German file has only the title key, so o10 expects the description to fall back to
        // the English text.
        write(mod.resolve("assets/t5lang/lang/de_de.json"), "{\"crate.t5.o10.title\": \"Sprachkiste\"}");
        // The added mod file resolves a path's segments joined with "/" under the temporary root.
        ModList.get().getModFiles().add((IModFileInfo) () -> path -> mod.resolve(String.join("/", path)));
        // The callback writes configuration into the host's folder before the program starts and
        // reads it.
        start(folder -> {
            installDefaults(folder);
            // The command and permission rewards run commands that begin with "crates admin
            // grant", matching the allowed prefixes; the host allowlist admits the local listener.
            config("security.yml", """
                    voucher-secret: "t5-receipt-secret-0123456789abcdef"
                    allowed-command-prefixes: [crates admin grant]
                    webhook-host-allowlist: [127.0.0.1]
                    """);
            // With a single attempt and only the opening.completed event, each completed opening
            // posts once to /hook.
            config("webhooks.yml", "enabled: true\nmaximum-attempts: 1\nendpoints:\n  - url: http://127.0.0.1:"
                    + listener.getAddress().getPort() + "/hook\n    events: [opening.completed]\n");
            reward("shard", "type: item\nitem: minecraft:amethyst_shard");
            reward("o3_item", "type: item\nitem: minecraft:emerald\ncount: 3");
            reward("o3_pokemon", "type: pokemon\nspecification: pikachu lvl:5");
            reward("o3_currency", "type: currency\ncurrency: stellar_crates:o3_coin\namount: 5");
            // o3 checks that this grant leaves the player a stellar_credit balance of 2.
            reward("o3_command", "type: command\ncommand: crates admin grant %player% stellarcredits 2");
            // The %duration% of 7 seconds becomes a grant of 7 t5_credit, which o3 checks: 1
            // granted, 1 paid for the opening, 7 added, 7 left.
            reward("o3_permission", "type: permission\ndata: {permission: t5.vip, duration-seconds: 7,"
                    + " permission-command: crates admin grant %player% t5_credit %duration%}");
            reward("o3_custom", "type: custom\nprovider: t5:o3");
            // The composite bundles all six reward types, so one opening in o3 delivers each of
            // them.
            reward("o3_bundle", "type: composite\nchildren: [o3_item, o3_pokemon, o3_currency, o3_command, o3_permission, o3_custom]");
            // o4 expects "O4 found o4_star!", with %reward% filled from the reward's name, which
            // reward() sets to the id.
            reward("o4_star", "type: item\nitem: minecraft:nether_star\nannounce: true\nannounce-message: \"%player% found %reward%!\"");
            reward("x3_gift", "type: custom\nprovider: t5:x3");
            crate("shard", "shard", "");
            crate("o3", "o3_bundle", "");
            crate("o4", "o4_star", "");
            // Only this crate enables verifiable receipts, which o5 checks.
            crate("o5", "shard", "features: {verifiable-receipts: true}");
            crate("x3", "x3_gift", "");
            // The title and description are language keys, resolved from the temporary mod's
            // files.
            crate("o10", "shard", "title: crate.t5.o10.title\ndescription: crate.t5.o10.about");
        });
    }

    @AfterAll
    static void stopListener() {
        listener.stop(0);
    }

    @Test
    void x1_discoverApiAndReadPlayerView() {
        // A grant of 4 gives the figure that both the player view and the market credit list must
        // report.
        run("login X1", "console /crates admin grant X1 t5_credit 4");
        UUID id = host.player("X1").getUUID();
        assertEquals(3, StellarCratesApi.apiVersion());
        assertTrue(StellarCratesApi.catalog().crates().containsKey("stellar_crates:o3"));
        assertEquals(19, StellarCratesApi.capabilities().get("protocol"));
        assertEquals(4L, StellarCratesApi.view(id).join().balances().get(CREDIT).available());
        // Only t5_credit was granted to X1, so the list must hold exactly one entry.
        assertEquals(List.of(CREDIT + "=4"), StellarCratesApi.marketCredits(id).join().stream()
                .map(credit -> credit.creditId() + "=" + credit.available()).toList());
        // health() nests the storage details as a map, so it is cast before its type is read.
        assertEquals("sqlite", ((Map<?, ?>) StellarCratesApi.health().get("storage")).get("type"));
        assertTrue(StellarCratesApi.metrics().containsKey("openingsCompleted"));
    }

    @Test
    void x2_marketEscrowLifecycle() {
        run("login X2Seller", "login X2Buyer", "console /crates admin grant X2Seller t5_credit 10");
        UUID seller = host.player("X2Seller").getUUID();
        UUID buyer = host.player("X2Buyer").getUUID();
        // The listing expires one hour from now, so it stays live for the whole test.
        long expires = System.currentTimeMillis() + 3_600_000L;
        // Listing 4 escrows them out of the seller's 10, which leaves the 6 checked next.
        assertEquals(MarketEscrow.State.ACTIVE, StellarCratesApi.createMarketEscrow("t5market", "l1", seller, "X2Seller", "t5_credit", 4, expires, "test").join().state());
        assertEquals(6L, balance(seller, CREDIT));
        // Purchase P1 must pass through PURCHASE_PENDING, PAYMENT_RECORDED and SOLD in order;
        // settling hands the 4 escrowed credits to the buyer.
        assertEquals(MarketEscrow.State.PURCHASE_PENDING, StellarCratesApi.beginMarketPurchase("t5market", "l1", buyer, "P1", "test").join().state());
        assertEquals(MarketEscrow.State.PAYMENT_RECORDED, StellarCratesApi.recordMarketPayment("t5market", "l1", buyer, "P1", "test").join().state());
        assertEquals(MarketEscrow.State.SOLD, StellarCratesApi.settleMarketPurchase("t5market", "l1", buyer, "P1", "test").join().state());
        assertEquals(4L, balance(buyer, CREDIT));
        assertEquals(MarketEscrow.State.PAYOUT_CLAIMED, StellarCratesApi.claimMarketPayout("t5market", "l1", "PAY1", "test").join().state());
        // A second listing of 5 is released back to ACTIVE and then cancelled, which returns its
        // credits to the seller.
        StellarCratesApi.createMarketEscrow("t5market", "l2", seller, "X2Seller", "t5_credit", 5, expires, "test").join();
        StellarCratesApi.beginMarketPurchase("t5market", "l2", buyer, "P2", "test").join();
        assertEquals(MarketEscrow.State.ACTIVE, StellarCratesApi.releaseMarketPurchase("t5market", "l2", buyer, "P2", "test", "timeout").join().state());
        assertEquals(MarketEscrow.State.CANCELLED, StellarCratesApi.cancelMarketEscrow("t5market", "l2", seller, "test", "delisted").join().state());
        assertEquals(MarketEscrow.State.CANCELLED, StellarCratesApi.marketEscrow("t5market", "l2").join().orElseThrow().state());
        // 10 granted, 4 sold, 5 escrowed and then returned: 10 - 4 - 5 + 5 = 6.
        assertEquals(6L, balance(seller, CREDIT));
    }

    @Test
    void x3_extensionRegistriesGateDeliverAndResolve() {
        List<String> handled = new CopyOnWriteArrayList<>();
        // Denies only the player named X3Barred, so X3 passes the same check.
        StellarCratesApi.registerEligibilityPredicate("t5:season", (player, crate) -> player.getGameProfile().getName().equals("X3Barred")
                ? EligibilityResult.deny("Season pass required") : EligibilityResult.allow());
        StellarCratesApi.registerRewardHandler("t5:x3", (player, reward) -> {
            handled.add(player.getGameProfile().getName() + " " + reward.rewardId());
            return DeliveryResult.delivered("t5-mailbox", "gift-1");
        });
        // The assertion expects "Rank gold", so resolvePlaceholder must turn the provider's line
        // break into a space.
        StellarCratesApi.registerPlaceholderProvider("t5:rank", (player, argument) -> "Rank\n" + argument);
        // The finally block unregisters all three extensions, even when an assertion fails, so
        // later openings are not gated or routed by them.
        try {
            List<String> out = run("login X3Barred", "console /crates admin grant X3Barred t5_credit 1", "/crates open x3");
            saw(out, "You are not eligible for this crate: Season pass required");
            out = run("login X3", "console /crates admin grant X3 t5_credit 1", "/crates open x3");
            saw(out, "[X3] StellarCrates » Opening complete.");
            // The handler must run exactly once, for X3 only; the barred player's opening never
            // reaches delivery.
            assertEquals(List.of("X3 stellar_crates:x3_gift"), handled);
            assertEquals("Rank gold", StellarCratesApi.resolvePlaceholder("t5:rank", host.player("X3"), "gold"));
        } finally {
            StellarCratesApi.unregisterEligibilityPredicate("t5:season");
            StellarCratesApi.unregisterRewardHandler("t5:x3");
            StellarCratesApi.unregisterPlaceholderProvider("t5:rank");
        }
    }

    @Test
    void x4_eventsDenyAndFollowAnOpening() {
        List<String> seen = new CopyOnWriteArrayList<>();
        // These listeners stay on the global bus, so each one filters by player name to ignore
        // other tests' openings.
        NeoForge.EVENT_BUS.addListener(CrateEvents.PreRequest.class, event -> {
            if (event.player().getGameProfile().getName().equals("X4Denied")) event.deny("Closed for maintenance");
        });
        NeoForge.EVENT_BUS.addListener(CrateEvents.Rolled.class, event -> {
            if (event.player().getGameProfile().getName().equals("X4")) seen.add("rolled " + event.openingId());
        });
        NeoForge.EVENT_BUS.addListener(CrateEvents.Completed.class, event -> {
            if (event.player().getGameProfile().getName().equals("X4")) seen.add("completed " + event.openingId());
        });
        List<String> out = run("login X4Denied", "console /crates admin grant X4Denied t5_credit 1", "/crates open shard");
        saw(out, "Opening cancelled: Closed for maintenance");
        // The denied request is refused before payment, so the granted 1 is still there.
        assertEquals(1L, balance(host.player("X4Denied").getUUID(), CREDIT));
        run("login X4", "console /crates admin grant X4 t5_credit 1", "/crates open shard");
        UUID opening = lastOpening("X4");
        // Both events carry the same opening id, and Rolled must arrive before Completed.
        assertEquals(List.of("rolled " + opening, "completed " + opening), seen);
    }

    @Test
    void o3_everyRewardTypeIsDelivered() {
        List<String> handled = new CopyOnWriteArrayList<>();
        StellarCratesApi.registerRewardHandler("t5:o3", (player, reward) -> {
            handled.add(reward.rewardId());
            return DeliveryResult.delivered("t5-vault", "custom-1");
        });
        try {
            List<String> out = run("login O3", "console /crates admin grant O3 t5_credit 1", "/crates open o3");
            saw(out, "[O3] StellarCrates » Opening complete.");
            // Three emeralds from the item reward must appear first in the inventory line.
            saw(out, "[O3] inventory: [3 ");
            // The pikachu reward must add exactly one Pokémon to the party.
            assertEquals(1, StorageProxy.getPartyNow(host.player("O3")).countPokemon());
            UUID id = host.player("O3").getUUID();
            assertEquals(5L, balance(id, "stellar_crates:o3_coin"));
            assertEquals(2L, balance(id, "stellar_crates:stellar_credit"));
            // 1 granted, 1 paid, 7 from the permission command: 7.
            assertEquals(7L, balance(id, CREDIT));
            assertEquals(List.of("stellar_crates:o3_custom"), handled);
        } finally {
            StellarCratesApi.unregisterRewardHandler("t5:o3");
        }
    }

    @Test
    void o4_winIsAnnouncedToEveryoneOnce() {
        // The watcher logs in first, so it is online when O4's win is announced.
        List<String> out = run("login O4Watcher", "login O4", "console /crates admin grant O4 t5_credit 1", "/crates open o4");
        saw(out, "[O4Watcher] O4 found o4_star!");
        // A duplicate broadcast would show up here as a count of 2.
        assertEquals(1, out.stream().filter(line -> line.equals("[O4Watcher] O4 found o4_star!")).count());
    }

    @Test
    void o5_openingReceiptVerifies() {
        // P8 verifies a receipt of /crates open; a server-wide opening signs each player's opening too.
        run("login O5", "console /crates admin grant O5 o5_credit_server_all 1", "/crates preview o5", "slot 40");
        UUID opening = lastOpening("O5");
        // Only the VALID prefix with the opening id is fixed; the hash value itself is not
        // checked.
        saw(run("/crates receipt " + opening), "[O5] > VALID opening=" + opening + " hash=");
    }

    @Test
    void o6_creditReceivedNotifiesChatAndClient() {
        // A companion client that plays the credit animation registers its channel (the in-repo client has none).
        new RegisterPayloadHandlersEvent(Dist.CLIENT).registrar("19").optional()
                .playToClient(CreditReceivedPayload.TYPE, CreditReceivedPayload.STREAM_CODEC, (payload, context) -> { });
        // Logging in with "client" attaches a client whose received payloads appear in the output
        // as "<-" lines.
        List<String> out = run("login O6 client", "console /crates admin grant O6 t5_credit 5");
        saw(out, "[O6] +5 ");
        saw(out, "received! (Balance: 5)");
        String payload = saw(out, "[O6] <- CreditReceivedPayload[");
        // The payload must carry amount=5 and must not be reported as not delivered.
        assertTrue(payload.contains("amount=5") && !payload.contains("not delivered"), payload);
    }

    @Test
    void o7_webhookPostsCompletedOpening() throws InterruptedException {
        run("login O7", "console /crates admin grant O7 t5_credit 1", "/crates open shard");
        String opening = lastOpening("O7").toString();
        // Each poll waits up to 10 s; the loop drops bodies from other tests' shard openings until
        // one names this opening, or gives null on timeout.
        String body = HOOKS.poll(10, TimeUnit.SECONDS);
        while (body != null && !body.contains(opening)) body = HOOKS.poll(10, TimeUnit.SECONDS);
        assertTrue(body != null && body.contains("\"event\":\"opening.completed\"") && body.contains("\"crate\":\"stellar_crates:shard\""), body);
        // The posted body must not identify the player, either by a player field or by the UUID.
        assertTrue(!body.contains("\"player\"") && !body.contains(host.player("O7").getUUID().toString()), body);
    }

    @Test
    void o8_prometheusMetricsCountOpenings() {
        // The counter adds up all openings on the shared server, so the test compares against its
        // value taken before opening.
        long before = completed(StellarCratesApi.prometheusMetrics());
        run("login O8", "console /crates admin grant O8 t5_credit 1", "/crates open shard");
        String text = StellarCratesApi.prometheusMetrics();
        assertEquals(before + 1, completed(text));
        // Every exposition line must be exactly a lowercase stellarcrates_ name, one space and a
        // number, with no comment or label lines.
        assertTrue(text.lines().allMatch(line -> line.matches("stellarcrates_[a-z_]+ [0-9.]+")), text);
        // The admin metrics command must report the same count as the Prometheus text.
        saw(run("console /crates admin metrics"), "openingsCompleted=" + (before + 1));
    }

    @Test
    void o10_languageFallbacksReachTheClient() {
        String out = saw(run("login O10 client"), "[O10] <- UiCustomizationPayload[");
        assertTrue(out.contains("crate.t5.o10.title=Language Crate"), out);
        // Switching the locale to de_de makes the next /crates resend the UI payload with the
        // German title and the English fallback for the description.
        host.player("O10").updateOptions(new ClientInformation("de_de"));
        out = saw(run("/crates"), "[O10] <- UiCustomizationPayload[");
        assertTrue(out.contains("crate.t5.o10.title=Sprachkiste") && out.contains("crate.t5.o10.about=Only in English"), out);
    }

    private static long completed(String prometheus) {
        // Takes the first line that starts with the counter's name and a space and parses the
        // rest; orElseThrow fails if the counter is missing.
        return prometheus.lines().filter(line -> line.startsWith("stellarcrates_openings_completed "))
                .mapToLong(line -> Long.parseLong(line.substring(line.indexOf(' ') + 1))).findFirst().orElseThrow();
    }

    private static long balance(UUID player, String credit) {
        CrateModels.Balance balance = StellarCratesApi.view(player).join().balances().get(credit);
        // A credit the player never held is counted as 0.
        return balance == null ? 0L : balance.available();
    }

    private static UUID lastOpening(String name) {
        // Entry 0 of the history is taken as the newest opening, which the receipt, event and
        // webhook checks rely on.
        return StellarCratesApi.view(host.player(name).getUUID()).join().history().get(0).openingId();
    }

    static void config(String relative, String text) {
        write(file(relative), text);
    }

    static void reward(String id, String body) {
        // Every reward id gets the stellar_crates namespace, and its name equals the bare id.
        config("rewards/" + id + ".yml", "id: stellar_crates:" + id + "\nname: " + id + "\n" + body + "\n");
    }

    static void crate(String id, String reward, String extra) {
        // Each crate gets its own single-entry pool named <id>_pool and costs 1 CREDIT; extra YAML
        // is appended at the end.
        config("pools/" + id + "_pool.yml", "id: stellar_crates:" + id + "_pool\nentries: [stellar_crates:" + reward + "]\n");
        config("crates/" + id + ".yml", "id: stellar_crates:" + id + "\npools: [stellar_crates:" + id + "_pool]\n"
                + "cost: {credit: " + CREDIT + ", amount: 1}\n" + extra + "\n");
    }

    private static void write(Path path, String text) {
        try {
            // Parent directories are created first, so nested paths such as rewards/ or assets/...
            // can be written.
            Files.createDirectories(path.getParent());
            Files.writeString(path, text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
