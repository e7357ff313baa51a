/*
 * Drives seven player jobs against one program started once for the class, and plays each job
 * twice. A chest-menu player is checked through menu lines and slot lore. A player logged in with
 * the client is checked through sent and received payload lines and through the text the screen
 * draws. The start hook writes extra crate, pool and reward files next to the packaged defaults,
 * so the draft, risk and hoard crates exist for every test. All tests share one running server, so
 * each test logs its players out at the end and uses player names no other test here uses.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.api.StellarCratesApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P1-P7: what players do with crates, with the companion client (screen, payloads) and without it (chest menu). */
class PlayerCrateJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        // The hook is given the program folder, and the files written here are the crates that
        // later tests open by id.
        start(folder -> {
            try {
                // The packaged defaults, as a first start writes them, plus a draft crate, a crate with
                // risk lanes and a crate whose one reward (36 full stacks of stone) fills a whole inventory.
                installDefaults(folder);
                // One draft credit opens the crate, which offers 3 choices and 1 reroll paid from
                // the same credit. P4 traces that balance through opening, reroll and pick.
                write("crates/draft.yml", """
                        crate:
                          id: stellar_crates:draft
                          title: "Draft"
                          sort-priority: -1
                          cost:
                            credit: stellar_crates:draft_credit
                            amount: 1
                          pools: [stellar_crates:starter_pool]
                          features:
                            reward-draft:
                              enabled: true
                              choices: 3
                              rerolls: 1
                              reroll-credit: stellar_crates:draft_credit
                              reroll-cost: 1
                        """);
                // Steady keeps the base cost of 2 and the starter pool. Bold charges 2 × 2.0 = 4
                // credits and draws from bold_pool, and P3 grants exactly 4 for one bold opening.
                write("crates/risk.yml", """
                        crate:
                          id: stellar_crates:risk
                          title: "Risk"
                          sort-priority: -1
                          cost:
                            credit: stellar_crates:risk_credit
                            amount: 2
                          pools: [stellar_crates:starter_pool]
                          features:
                            risk-reveal:
                              enabled: true
                              default-option: steady
                              options:
                                - {id: steady, label: "Steady", cost-multiplier: 1.0, pools: [stellar_crates:starter_pool]}
                                - {id: bold, label: "Bold", cost-multiplier: 2.0, pools: [stellar_crates:bold_pool]}
                        """);
                // Entries are given as a plain id list here, with no weights, unlike hoard_pool
                // below.
                write("pools/bold_pool.yml", """
                        pool:
                          id: stellar_crates:bold_pool
                          entries: [stellar_crates:starter_reward]
                        """);
                write("crates/hoard.yml", """
                        crate:
                          id: stellar_crates:hoard
                          title: "Hoard"
                          sort-priority: -1
                          cost:
                            credit: stellar_crates:hoard_credit
                            amount: 1
                          pools: [stellar_crates:hoard_pool]
                        """);
                write("pools/hoard_pool.yml", """
                        pool:
                          id: stellar_crates:hoard_pool
                          entries:
                            - reward: stellar_crates:hoard_stone
                              weight: 1.0
                        """);
                // The count 2304 is 36 × 64, one full stack in each of the 36 main inventory
                // slots. Any reward opened afterwards finds no free slot, which P6 relies on to
                // force a claim.
                write("rewards/hoard_stone.yml", """
                        reward:
                          id: stellar_crates:hoard_stone
                          name: "Hoard Stone"
                          type: item
                          tier: common
                          data:
                            item: minecraft:stone
                            count: 2304
                        """);
            } catch (IOException failure) {
                // The start hook cannot throw checked exceptions, so write's IOException is
                // rethrown unchecked and the start fails.
                throw new UncheckedIOException(failure);
            }
        });
    }

    @Test
    void p1_browseCatalogWithAndWithoutClient() {
        // Slot 10 on the catalog holds Starter. Clicking it opens the crate page, and slot 0 there
        // leads back to the catalog.
        List<String> out = run("login Ann", "/crates");
        saw(out, "[Ann] menu: StellarCrates • Virtual Crate Catalog [0=Catalog");
        saw(out, "10=Starter");
        out = run("slot 10");
        saw(out, "[Ann] menu: StellarCrates • Crate Observatory");
        out = run("slot 0");
        saw(out, "[Ann] menu: StellarCrates • Virtual Crate Catalog");
        // The credits are granted from the console, and slot 49 is clicked before slot 10's lore
        // is read; that lore must show all 4 credits.
        run("console /crates admin grant Ann starter_credit 4", "slot 49");
        assertTrue(lore("Ann", 10).contains("Owned credits: 4"), lore("Ann", 10));
        // Slot 53 closes the chest menu instead of opening another page.
        out = run("slot 53");
        saw(out, "[Ann] menu: closed");

        // The same catalog, reached with the client, arrives as a state payload and is drawn by
        // the screen.
        out = run("login Ben client", "/crates");
        saw(out, "[Ben] <- CrateStatePayload[protocol=19, theme=event_horizon, mainMenuTheme=grand_hotel, view=catalog");
        saw(out, "[screen] StellarCratesScreen \"StellarCrates\" [CATALOG");
        assertTrue(screenText().contains("Starter"), screenText());
        out = run(click("CATALOG"), "send CrateActionPayload {\"action\":\"refresh\",\"target\":\"\"}");
        saw(out, "[Ben] -> CrateActionPayload[action=catalog");
        saw(out, "[Ben] -> CrateActionPayload[action=refresh");
        // One CATALOG click and one raw refresh payload must each be answered with exactly one
        // catalog state, so the count is 2. A missing reply or a doubled one changes it.
        assertEquals(2, out.stream().filter(line -> line.contains("<- CrateStatePayload[") && line.contains("view=catalog")).count(), String.join("\n", out));
        run("logout Ann", "logout Ben");
    }

    @Test
    void p2_inspectCrateShowsRewardsAndOdds() {
        // Slot 2 on the catalog is the selected-crate page, and Starter is shown in slot 4 of its
        // navigation row. The odds lines come from the starter pool: 10% for the diamond and 60%
        // for iron.
        List<String> out = run("login Cal", "/crates", "slot 2");
        saw(out, "[Cal] menu: StellarCrates • Crate Observatory [0=Catalog, 2=Selected Crate, 4=Starter");
        saw(out, "10=Starter Diamond, 11=Starter Gold, 12=Starter Iron");
        assertTrue(lore("Cal", 10).contains("Effective odds: 10%"), lore("Cal", 10));
        assertTrue(lore("Cal", 12).contains("Effective odds: 60%"), lore("Cal", 12));
        // /crates preview reaches the same page by command, after slot 53 has closed the menu.
        out = run("slot 53", "/crates preview starter");
        saw(out, "[Cal] menu: StellarCrates • Crate Observatory");

        // The client asks for the crate page with a crate action carrying the full namespaced id,
        // and the screen must draw the same rewards and odds.
        out = run("login Dee client", "send CrateActionPayload {\"action\":\"crate\",\"target\":\"stellar_crates:starter\"}");
        saw(out, "view=crate, selectedCrate=stellar_crates:starter");
        String shown = screenText();
        assertTrue(shown.contains("Starter Diamond") && shown.contains("10%") && shown.contains("60%"), shown);
        run("logout Cal", "logout Dee");
    }

    @Test
    void p3_openCratePaysRollsAndDeliversOnce() {
        // Opening with no credits fails before anything is paid.
        List<String> out = run("login Eli", "/crates open starter");
        saw(out, "[Eli] StellarCrates » Opening failed safely: Insufficient virtual credits");
        // Credit trace: 3 granted, then 1 paid by the slot 37 open on the preview page, then 1 by
        // the first API request. The repeat of key order-1 pays nothing, which leaves the 1
        // checked below.
        out = run("console /crates admin grant Eli starter_credit 3", "/crates preview starter", "slot 37");
        saw(out, "[Eli] StellarCrates » Opening complete.");
        saw(out, "[Eli] inventory: [");
        // Another mod asks for an opening; the same idempotency key again does not open a second one.
        StellarCratesApi.requestOpening(host.player("Eli"), "starter", 1, "order-1");
        // A tick is run after each API request, and the outcome is read from that tick's output.
        saw(run("tick 1"), "[Eli] StellarCrates » Opening complete.");
        StellarCratesApi.requestOpening(host.player("Eli"), "starter", 1, "order-1");
        out = run("tick 1", "/crates balance starter_credit");
        saw(out, "already completed");
        saw(out, "[Eli] stellar_crates:starter_credit: 1 (0 reserved)");
        assertEquals(2, host.player("Eli").getInventory().items.stream().filter(stack -> !stack.isEmpty()).count());

        // Both payloads carry nonce 42, so the second counts as the same request: 2 granted − 1
        // paid = 1 left.
        out = run("login Fin client", "console /crates admin grant Fin starter_credit 2",
                "send CrateActionPayload {\"action\":\"open\",\"target\":\"stellar_crates:starter\",\"amount\":1,\"nonce\":42}",
                "send CrateActionPayload {\"action\":\"open\",\"target\":\"stellar_crates:starter\",\"amount\":1,\"nonce\":42}",
                "/crates balance starter_credit");
        saw(out, "[Fin] <- CrateStatePayload[protocol=19, theme=event_horizon, mainMenuTheme=grand_hotel, view=opening");
        saw(out, "[Fin] stellar_crates:starter_credit: 1 (0 reserved)");
        // Five openings need 5 credits, but only 1 remains, so the whole request is refused.
        out = run("/crates open starter 5");
        saw(out, "Insufficient virtual credits");
        // A risk lane sets the price and the pool: Bold costs twice as much and holds only the diamond.
        out = run("login Fay client", "console /crates admin grant Fay risk_credit 4",
                "send CrateActionPayload {\"action\":\"open_risk\",\"target\":\"stellar_crates:risk|bold\",\"amount\":1,\"nonce\":7}",
                "send CrateActionPayload {\"action\":\"open_risk\",\"target\":\"stellar_crates:risk|bold\",\"amount\":1,\"nonce\":8}",
                "/crates balance risk_credit");
        // The 4 granted credits pay exactly one bold opening. Nonce 8 differs from 7, so the
        // second open is stopped by the click wait rather than by the nonce, and the balance ends
        // at 0.
        saw(out, "[Fay] StellarCrates » Opening complete. Starter Diamond");
        // The second quick click on the lane is answered with the wait notice for its crate.
        assertTrue(saw(out, "message=Please wait a moment").contains("selectedCrate=stellar_crates:risk,"), String.join("\n", out));
        saw(out, "[Fay] stellar_crates:risk_credit: 0 (0 reserved)");
        run("logout Eli", "logout Fin", "logout Fay");
    }

    @Test
    void p4_rewardDraftPickAndReroll() {
        List<String> out = run("login Gia", "console /crates admin grant Gia draft_credit 1", "/crates open draft");
        saw(out, "[Gia] StellarCrates » Choose one of the server-generated rewards.");
        // The menu line names the offered choices, which sit in slots 19 and 21 under the page
        // title in slot 4.
        String page = saw(out, "[Gia] menu:");
        assertTrue(page.contains("4=Choose Your Reward") && page.contains("19=Starter") && page.contains("21=Starter"), page);
        // The regex keeps the reward name in slot 19; for example "…19=Starter Gold, …" gives
        // "Starter Gold". That name must then appear in the pick message and in the inventory.
        String picked = page.replaceAll(".*19=(Starter \\w+).*", "$1");
        out = run("slot 19");
        saw(out, "[Gia] StellarCrates » Reward selected: " + picked);
        assertTrue(saw(out, "[Gia] inventory: [").contains(picked));

        // Credit trace: 2 granted, 1 paid to open, 1 taken by the reroll. The balance reads 0 free
        // and 1 reserved until the pick, and 0 and 0 after it.
        out = run("login Hal client", "console /crates admin grant Hal draft_credit 2", "/crates open draft");
        saw(out, "[PICK @");
        saw(out, "[REROLL  1 draft_credit  (1 left) @");
        out = run(click("REROLL  1 draft_credit  (1 left)"), "/crates balance draft_credit");
        saw(out, "[Hal] -> CrateActionPayload[action=draft_reroll");
        saw(out, "[Hal] StellarCrates » The constellation shifted.");
        saw(out, "[Hal] stellar_crates:draft_credit: 0 (1 reserved)");
        // With the single reroll used, the button label must be gone from the redrawn screen.
        never(out, "REROLL  1");
        // The click debounce is per session: a new login resumes the pending draft at once.
        out = run("logout Hal", "login Hal client");
        saw(out, "message=Resume your pending reward draft.");
        // The pick goes through the resumed screen from the new session, with no wait in between.
        out = run(click("PICK"));
        saw(out, "[Hal] -> CrateActionPayload[action=draft_pick");
        saw(out, "[Hal] StellarCrates » Reward selected: Starter");
        saw(out, "[Hal] inventory: [");
        saw(run("/crates balance draft_credit"), "[Hal] stellar_crates:draft_credit: 0 (0 reserved)");
        run("logout Gia", "logout Hal");
    }

    @Test
    void p5_serverWideOpeningRollsForEveryoneOnline() {
        // Each player holds one server-all credit. The chest-menu player spends it from slot 40 on
        // the preview page, and the client player spends it from the screen button.
        List<String> out = run("login Ivo", "login Jo client",
                "console /crates admin grant Ivo stellar_crates:starter_credit_server_all 1",
                "console /crates admin grant Jo stellar_crates:starter_credit_server_all 1",
                "as Ivo", "/crates preview starter");
        saw(out, "40=Open For Everyone");
        out = run("slot 40");
        // An opening for everyone must reach both online players: one broadcast line and one
        // reward each.
        saw(out, "[Ivo] Ivo opened Starter for all ");
        saw(out, "[Jo] Ivo opened Starter for all ");
        saw(out, "[Ivo] StellarCrates » Server-wide reward received: Starter");
        saw(out, "[Jo] StellarCrates » Server-wide reward received: Starter");
        // With the one credit spent, the Open For Everyone slot is gone.
        out = run("/crates preview starter");
        never(out, "Open For Everyone");

        // Lines after "as" act as that player. The client player first opens the crate page so
        // that the SERVER-WIDE button is on screen.
        run("as Jo", "send CrateActionPayload {\"action\":\"crate\",\"target\":\"stellar_crates:starter\"}");
        out = run(click("SERVER-WIDE (1)"));
        saw(out, "[Jo] -> CrateActionPayload[action=server_all, target=stellar_crates:starter");
        saw(out, "[Ivo] Jo opened Starter for all ");
        saw(out, "[Ivo] StellarCrates » Server-wide reward received: Starter");
        saw(out, "[Jo] StellarCrates » Server-wide reward received: Starter");
        never(out, "SERVER-WIDE (1)");
        run("logout Ivo", "logout Jo");
    }

    @Test
    void p6_failedDeliveryWaitsInClaimsAndRetries() {
        // The hoard opening fills all 36 main slots first, so the starter reward opened next
        // cannot be placed and is held as a claim.
        List<String> out = run("login Kai", "console /crates admin grant Kai hoard_credit 1",
                "console /crates admin grant Kai starter_credit 1", "/crates open hoard", "/crates open starter");
        saw(out, "[Kai] StellarCrates » Opening committed. One or more rewards are waiting in /crates claims.");
        out = run("/crates claims");
        saw(out, "[Kai] menu: StellarCrates • Secure Claims");
        // The claim's lore in slot 10 gives the reason it is still waiting.
        assertTrue(lore("Kai", 10).contains("Inventory is full"), lore("Kai", 10));
        out = run("slot 10");
        saw(out, "[Kai] StellarCrates » Claim could not be delivered: Inventory is full");
        // Emptying inventory slot 0 frees one slot, which is enough for the retry from claim slot
        // 10 to succeed.
        host.player("Kai").getInventory().items.set(0, ItemStack.EMPTY);
        out = run("/crates claims", "slot 10");
        saw(out, "[Kai] StellarCrates » Claim delivered.");
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Kai] inventory: [") && line.contains("Starter")), String.join("\n", out));
        // With the only claim delivered, slot 22 shows the empty mailbox.
        out = run("/crates claims");
        saw(out, "22=Claims Mailbox Clear");

        out = run("login Lu client", "console /crates admin grant Lu hoard_credit 1",
                "console /crates admin grant Lu starter_credit 1", "/crates open hoard", "/crates open starter",
                "/crates claims");
        saw(out, "view=claims");
        // The client player is freed the same way before pressing RETRY, and the button must
        // vanish once the claim is gone.
        host.player("Lu").getInventory().items.set(0, ItemStack.EMPTY);
        out = run(click("RETRY"));
        saw(out, "[Lu] -> CrateActionPayload[action=claim");
        saw(out, "[Lu] StellarCrates » Claim delivered.");
        never(out, "[RETRY @");
        run("logout Kai", "logout Lu");
    }

    @Test
    void p7_historyListsCommittedOpenings() {
        // Slot 8 on the catalog opens the history page, where the committed opening is listed in
        // slot 10 as completed.
        List<String> out = run("login Mia", "console /crates admin grant Mia starter_credit 1", "/crates open starter",
                "/crates", "slot 8");
        saw(out, "[Mia] menu: StellarCrates • Opening Archive");
        assertTrue(lore("Mia", 10).contains("Status: completed"), lore("Mia", 10));
        // /crates history opens the same page, and the expected prefix also fixes the navigation
        // slots 0, 2, 6 and 8.
        out = run("slot 53", "/crates history");
        saw(out, "[Mia] menu: StellarCrates • Opening Archive [0=Catalog, 2=Selected Crate, 6=Claims, 8=History, 10=Starter");

        out = run("login Ned client", "console /crates admin grant Ned starter_credit 1", "/crates open starter",
                "send CrateActionPayload {\"action\":\"history\",\"target\":\"\"}");
        saw(out, "view=history");
        assertTrue(screenText().contains("Starter"), screenText());
        run("logout Mia", "logout Ned");
    }

    /**
     * Resolves the path inside the program folder through file and creates missing parent folders,
     * such as pools/, before writing.
     */
    private static void write(String relative, String yaml) throws IOException {
        Path path = file(relative);
        Files.createDirectories(path.getParent());
        Files.writeString(path, yaml);
    }

    /** The line that clicks the button with this label on the client screen. */
    private static String click(String label) {
        // Takes the first visible widget whose label matches exactly, double spaces included. When
        // none matches, orElseThrow fails the test.
        var button = Minecraft.getInstance().screen.children().stream()
                .filter(widget -> widget.visible && widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
        // Adding 2 to the button's top-left corner lands the click inside the button rather than
        // on its edge.
        return "click " + (button.getX() + 2) + " " + (button.getY() + 2);
    }

    /** The text the client screen draws, as the player reads it. */
    private static String screenText() {
        // Joins the keys of drawn() one per line, so a contains check can match any drawn string.
        return String.join("\n", drawn().keySet());
    }

    /** The lore a player reads on a chest-menu slot. */
    private static String lore(String player, int slot) {
        // Reads the LORE component of the item in the given slot of the player's open menu. An
        // item without lore gives an empty string, and every lore line is preceded by a newline.
        var lore = host.player(player).containerMenu.getSlot(slot).getItem().get(DataComponents.LORE);
        return lore == null ? "" : lore.lines().stream().map(line -> line.getString()).reduce("", (a, b) -> a + "\n" + b);
    }
}
