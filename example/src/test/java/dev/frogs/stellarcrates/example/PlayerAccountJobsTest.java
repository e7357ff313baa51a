/*
 * Covers player jobs other than opening crates: signed receipts, balances, one-use vouchers,
 * transfers, fusion, crate battles, and the client handshake with live menu refresh. The
 * class-wide start installs the defaults and sets a voucher secret. It also adds two single-reward
 * crates and a fusion recipe before the host starts. Every test shares that setup and the accounts
 * held in this JVM, and each test logs in players of its own.
 */
package dev.frogs.stellarcrates.example;

import dev.frogs.stellarcrates.api.StellarCratesApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P8-P14: what players do with their credits and openings besides opening crates, and the client handshake. */
class PlayerAccountJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        start(folder -> {
            try {
                // The packaged defaults plus a voucher secret, a signing crate that always gives a diamond,
                // a crate that always gives iron, and a fusion of two starter and one dust credit into one nova.
                installDefaults(folder);
                // Replaces the environment placeholder with a literal secret, so vouchers are
                // signed with a fixed key.
                Files.writeString(file("security.yml"), Files.readString(file("security.yml")).replace(
                        "\"${ENV:STELLARCRATES_VOUCHER_SECRET}\"", "\"t2-job-secret-0123456789-abcdefghijklmn\""));
                // Receipts are turned on only for nova, which p8 opens.
                crate("nova", "stellar_crates:starter_reward", "features: {verifiable-receipts: true}");
                crate("dust", "stellar_crates:starter_iron", "");
                // The fusion takes 2 starter and 1 dust crate credits and gives 1 nova.
                write("fusions/nova_fusion.yml", "fusion:\n  inputs: {stellar_crates:starter: 2, stellar_crates:dust: 1}\n  result: stellar_crates:nova\n");
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
    }

    /**
     * Builds a crate costing 1 starter_credit with one pool of a single entry, so opening it
     * always gives that reward. For example, crate("dust", ...) writes crates/dust.yml with id
     * stellar_crates:dust and pool stellar_crates:dust_pool. An empty extra leaves a blank
     * indented line.
     */
    private static void crate(String name, String reward, String extra) throws IOException {
        write("crates/" + name + ".yml", "crate:\n  id: stellar_crates:" + name + "\n  title: " + name
                + "\n  cost: {credit: stellar_crates:starter_credit, amount: 1}\n  pools: [stellar_crates:" + name
                + "_pool]\n  " + extra + "\n");
        write("pools/" + name + "_pool.yml", "pool:\n  id: stellar_crates:" + name + "_pool\n  entries:\n    - {reward: "
                + reward + ", weight: 1}\n");
    }

    private static void write(String relative, String text) throws IOException {
        // The path is resolved under the StellarCrates folder, and parent folders are created as
        // needed.
        Path path = file(relative);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void p8_receiptVerifiesForItsOwnerAndAdmins() {
        saw(run("login Rex", "console /crates admin grant Rex starter_credit 1", "/crates open nova"), "[Rex] inventory: [1 Starter Diamond]");
        // Rex has opened one crate, so the first history entry is that opening.
        String opening = StellarCratesApi.view(host.player("Rex").getUUID()).join().history().getFirst().openingId().toString();
        saw(run("/crates receipt " + opening), "[Rex] > VALID opening=" + opening);
        saw(run("/crates receipt not-a-uuid"), "Invalid opening UUID.");
        // Sly does not own the opening, so the lookup fails; the console check below still
        // verifies it.
        saw(run("login Sly", "/crates receipt " + opening), "[Sly] > Receipt lookup failed: That opening does not belong to you");
        List<String> out = run("console /crates admin receipt verify " + opening);
        saw(out, "[console] > VALID opening=" + opening);
        saw(out, "algorithm=HMAC-SHA256");
    }

    @Test
    void p9_balanceListsOwnAccounts() {
        saw(run("login Pia", "/crates balance"), "[Pia] You own no virtual crate credits yet.");
        // Granting crate_only/starter creates a starter account beside starter_credit. The later
        // as Pia makes the following lines act for her.
        List<String> out = run("console /crates admin grant Pia starter_credit 3",
                "console /crates admin grant Pia stellar_crates:crate_only/starter 2", "as Pia", "/crates balance");
        saw(out, "[Pia] stellar_crates:starter_credit: 3 (0 reserved)");
        saw(out, "[Pia] stellar_crates:starter: 2 (0 reserved)");
        // Asking about nova lists the starter_credit account, which is what nova costs.
        saw(run("/crates balance stellar_crates:nova"), "[Pia] stellar_crates:starter_credit: 3 (0 reserved)");
        saw(run("/crates balance nothing_here"), "[Pia] > Unknown crate credit 'stellar_crates:nothing_here'");
    }

    @Test
    void p10_voucherRedeemsOnceForItsPlayer() {
        String issued = saw(run("login Val", "login Wes", "console /crates admin voucher issue starter_credit 4 600 Val"),
                "shown once): ");
        // 13 is the length of "shown once): ", so the token is the rest of the line.
        String token = issued.substring(issued.indexOf("shown once): ") + 13);
        // The voucher was issued to Val, so Wes is refused; Val's first redeem succeeds and the
        // second is refused.
        saw(run("as Wes", "/crates redeem " + token), "[Wes] StellarCrates » That voucher was issued to another player.");
        saw(run("as Val", "/crates redeem " + token), "[Val] StellarCrates » Voucher redeemed: 4 stellar_crates:starter_credit");
        saw(run("/crates redeem " + token), "[Val] StellarCrates » That voucher was already redeemed.");
        saw(run("/crates balance"), "[Val] stellar_crates:starter_credit: 4 (0 reserved)");
    }

    @Test
    void p11_transferMovesCreditsToAnotherPlayer() {
        List<String> out = run("login Tom", "login Uma", "console /crates admin grant Tom starter_credit 5",
                "as Tom", "/crates transfer Uma starter_credit 2");
        saw(out, "[Tom] Transferred 2 stellar_crates:starter_credit to Uma.");
        saw(out, "[Uma] Received 2 stellar_crates:starter_credit from Tom.");
        // Tom holds 3 after sending 2 of 5, so 9 fails. Sending to himself is refused, and the
        // balances stay 3 and 2.
        saw(run("/crates transfer Uma starter_credit 9"), "Insufficient virtual credits: stellar_crates:starter_credit requires 9");
        saw(run("/crates transfer Tom starter_credit 1"), "Transfer recipient must be different");
        saw(run("/crates balance"), "[Tom] stellar_crates:starter_credit: 3 (0 reserved)");
        saw(run("as Uma", "/crates balance"), "[Uma] stellar_crates:starter_credit: 2 (0 reserved)");
    }

    @Test
    void p12_fusionTradesAllInputsOrNothingForTheResultCrate() {
        List<String> out = run("login Fay", "console /crates admin grant Fay stellar_crates:crate_only/starter 3",
                "as Fay", "/crates fusion nova_fusion", "/crates balance");
        // With 3 starter and no dust, the fusion fails and takes nothing, so starter is still 3.
        saw(out, "[Fay] > Missing inputs. You need 1x stellar_crates:dust for this fusion.");
        saw(out, "[Fay] stellar_crates:starter: 3 (0 reserved)");
        out = run("console /crates admin grant Fay stellar_crates:crate_only/dust 1", "as Fay", "/crates fusion nova_fusion",
                "/crates balance");
        // After 1 dust is granted it succeeds: starter 3 - 2 = 1, dust 1 - 1 = 0, and nova 1.
        saw(out, "[Fay] > Fusion successful! Granted 1 stellar_crates:nova");
        saw(out, "[Fay] stellar_crates:starter: 1 (0 reserved)");
        saw(out, "[Fay] stellar_crates:dust: 0 (0 reserved)");
        saw(out, "[Fay] stellar_crates:nova: 1 (0 reserved)");
        saw(run("/crates fusion nothing_here"), "[Fay] > Unknown fusion recipe: stellar_crates:nothing_here");
    }

    @Test
    void p13_battleDeniedThenWonTakesBothRewardSets() {
        List<String> out = run("login Ann", "login Ben", "console /crates admin grant Ann starter_credit 2",
                "console /crates admin grant Ben starter_credit 2", "as Ann", "/crates battle challenge Ben nova", "as Ben",
                "/crates battle deny");
        saw(out, "[Ben] StellarCrates » Ann challenged you!");
        saw(out, "[Ann] StellarCrates » Ben declined your battle.");
        // The denied challenge is gone, so a later accept finds none.
        saw(run("/crates battle accept"), "[Ben] StellarCrates » No unexpired battle challenge.");
        // A diamond (rare) always beats an iron (common): the winner takes both sets.
        out = run("as Ann", "/crates battle challenge Ben nova 1 1 dust", "as Ben", "/crates battle accept", "tick 100");
        saw(out, "[Ann] StellarCrates » Ann wins both reward sets!");
        saw(out, "[Ann] inventory: [1 Starter Diamond, 8 Starter Iron]");
        never(out, "[Ben] inventory");
        // Ben had 2 credits; the denied battle took none and the accepted one took 1.
        saw(run("/crates balance"), "[Ben] stellar_crates:starter_credit: 1 (0 reserved)");
    }

    @Test
    void p14_clientHandshakeAndLiveMenuRefresh() {
        List<String> out = run("login Kim client", "/crates");
        saw(out, "[Kim] -> ClientHelloPayload[protocol=19");
        saw(out, "[Kim] <- UiCustomizationPayload");
        saw(out, "[screen] StellarCratesScreen");
        // With the screen open, the grant reaches the client as a balance sync.
        saw(run("console /crates admin grant Kim starter_credit 2"), "message=Balance synchronized: 2 stellar_crates:starter_credit");
        // This click must send the close action, so the screen is shut before the next grant.
        saw(run("as Kim", "click 875 518"), "[Kim] -> CrateActionPayload[action=close");
        // With the screen closed, the grant only reports the total of 2 + 1 = 3 and sends no crate
        // state.
        out = run("console /crates admin grant Kim starter_credit 1");
        saw(out, "Balance stellar_crates:starter_credit for Kim is now 3.");
        never(out, "CrateStatePayload");
        // A client on another protocol gets the chest menu instead.
        out = run("as Kim", "send ClientHelloPayload {\"protocol\":18}", "/crates");
        saw(out, "[Kim] menu: StellarCrates");
        never(out, "CrateStatePayload");
    }
}
