/*
 * Each test writes a small crate, pool and reward set into a fresh temporary directory, lays its
 * own files over it and runs ConfigManager.validate. It then matches the reported errors and
 * warnings by prefix. A report with any error carries no candidate. A report with only warnings
 * carries the normalized catalog, which the runtime test passes to RuntimeDefinitionValidator. The
 * ids in the messages show how names are normalized: "Odd One" and "ODD ONE" both become
 * stellar_crates:odd_one.
 */
package dev.frogs.stellarcrates.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.model.CrateModels.ValidationReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;

/** The errors and warnings ConfigManager (file checks) and RuntimeDefinitionValidator (live checks) give for bad content. */
class ConfigValidationTest {
    /** A crate, its pool and one item reward; the files given to check() replace or add to these. */
    private static final Map<String, String> BASE = Map.of(
            "crates/box.yml", "crate:\n  id: box\n  pools: [box_pool]\n",
            "pools/box_pool.yml", "id: box_pool\nentries: [Gem]\n",
            "rewards/gem.yml", "id: gem\ntype: item\nitem: minecraft:diamond\n");

    @Test
    void referencesResolveAfterNormalizingAndOnlyWarningsKeepTheCandidate() throws IOException {
        // The pool names the reward "ODD ONE" while the reward declares "Odd One". Both normalize
        // to the same id, so the reference resolves.
        ValidationReport report = check("rewards/odd.yml", "id: Odd One\ntype: custom\n",
                "pools/box_pool.yml", "entries:\n  - reward: gem\n  - reward: ODD ONE\n    weight: 0\n");
        assertEquals(List.of(), report.errors());
        assertEquals(List.of("Pool stellar_crates:box_pool contains zero-weight reward stellar_crates:odd_one",
                "Custom reward stellar_crates:odd_one has no explicit provider"), report.warnings());
        // A zero weight and a custom reward without a provider only warn, so the candidate is
        // still built.
        assertNotNull(report.candidate());
        // BASE nests the crate under a crate: key and it still loads; its pool comes back
        // namespaced. With no credit id configured, the crate's credit id is its own id.
        assertEquals(List.of("stellar_crates:box_pool"), report.candidate().crates().get("stellar_crates:box").pools());
        assertEquals("stellar_crates:box", report.candidate().crates().get("stellar_crates:box").creditId());
    }

    @Test
    void everyBrokenReferenceIsReportedAndNothingIsPublished() throws IOException {
        // Every broken reference is listed in one report rather than stopping at the first. This
        // covers crates, pools, composite children, Pokémon templates, catalysts and fusion
        // recipes.
        ValidationReport report = check(
                "crates/box.yml", "id: box\npools: [box_pool, lost_pool]\n",
                "pools/empty_pool.yml", "id: empty_pool\n",
                "pools/box_pool.yml", "entries: [gem, lost_reward]\n",
                "rewards/pair.yml", "id: pair\ntype: composite\nchildren: [gem, ring, ghost]\n",
                "rewards/ring.yml", "id: ring\ntype: composite\nchildren: [pair]\n",
                "rewards/mon.yml", "id: mon\ntype: pokemon\ntemplate: nobody\n",
                "catalysts/spark.yml", "id: spark\nitem: minecraft:blaze_powder\ntarget-crates: ['*', nowhere]\nreplaced-pools: [lost_pool]\n",
                "fusions/merge.yml", "id: merge\ninputs: {box: 2, ghost_crate: 1}\nresult: gone\n");
        // Any one error is enough for no candidate to be published.
        assertNull(report.candidate());
        // pair and ring name each other as children, which gives the cycle error alongside pair's
        // missing ghost child.
        assertErrors(report,
                "Crate stellar_crates:box references missing pool stellar_crates:lost_pool",
                "Pool stellar_crates:empty_pool has no entries",
                "Pool stellar_crates:box_pool references missing reward stellar_crates:lost_reward",
                "Composite reward stellar_crates:pair references missing child stellar_crates:ghost",
                "Composite reward cycle detected at stellar_crates:pair",
                "Pokémon reward stellar_crates:mon references missing template stellar_crates:nobody",
                "Catalyst stellar_crates:spark targets missing crate stellar_crates:nowhere",
                "Catalyst stellar_crates:spark uses missing pool stellar_crates:lost_pool",
                "Fusion recipe stellar_crates:merge uses missing crate stellar_crates:ghost_crate",
                "Fusion recipe stellar_crates:merge outputs missing crate stellar_crates:gone");
        // "*" aims a catalyst at any crate; only the named crate is missing.
        assertTrue(report.errors().stream().noneMatch(line -> line.contains("*")), String.join("\n", report.errors()));
    }

    @Test
    void rewardsWithoutWhatTheirTypeNeedsAreRejected() throws IOException {
        // Each reward breaks one rule of its type: an item id without a namespace, a zero or
        // fractional currency amount, an empty command list, a Pokémon reward with no source, and
        // an unknown announcement mode. The last message is matched only up to its colon.
        assertErrors(check(
                        "rewards/plain.yml", "id: plain\ntype: item\nitem: diamond\n",
                        "rewards/coins.yml", "id: coins\ntype: currency\namount: 0\n",
                        "rewards/cash.yml", "id: cash\ntype: currency\namount: 1.5\n",
                        "rewards/act.yml", "id: act\ntype: command\ncommands: []\n",
                        "rewards/mon.yml", "id: mon\ntype: pokemon\n",
                        "rewards/loud.yml", "id: loud\ntype: item\nitem: minecraft:stone\nannouncement: sometimes\n"),
                "Item reward stellar_crates:plain needs a namespaced item or exact stack snapshot",
                "Currency reward stellar_crates:coins needs a positive amount",
                "Currency reward stellar_crates:cash has a non-numeric amount",
                "Action reward stellar_crates:act needs a command",
                "Pokémon reward stellar_crates:mon needs a specification, exact snapshot, or template",
                "Reward stellar_crates:loud has an invalid announcement: ");
    }

    @Test
    void crateFeatureRulesAreEnforced() throws IOException {
        // One crate breaks many feature rules and all are reported together. box_pool has only the
        // gem, so two non-replacement rolls exceed its unique rewards. No security.yml is written,
        // so verifiable receipts lack a secret. The levels start at xp 5 and then drop to 1. A
        // timestamp without an offset is rejected.
        assertErrors(check(
                        "crates/box.yml", """
                                id: box
                                theme: Galaxy
                                pools: [box_pool]
                                opening: {rolls: 2, replacement: false}
                                pity: {hard-pity: 10}
                                availability: {from: "2025-01-01T00:00:00"}
                                features:
                                  reward-draft: {enabled: true, timeout-selection: never}
                                  risk-reveal: {enabled: true, default-option: safe, options: [{id: Bad Id, pools: []}]}
                                  fortune: {enabled: true, amount-per-miss: 0}
                                  verifiable-receipts: true
                                upgrades:
                                  enabled: true
                                  xp-per-opening: 0
                                  levels: [{xp: 5}, {xp: 1, pools: [lost_pool]}]
                                """),
                "Crate stellar_crates:box uses unknown client theme Galaxy",
                "Crate stellar_crates:box enables hard pity without qualifying tiers",
                "Crate stellar_crates:box requests more non-replacement rolls than unique pool rewards",
                "Crate stellar_crates:box reward-draft currently requires opening.rolls: 1",
                "Crate stellar_crates:box reward-draft.timeout-selection must be first, last, random, or best",
                "Crate stellar_crates:box has invalid risk option ID bad id",
                "Risk option stellar_crates:box/bad id has no pools",
                "Crate stellar_crates:box risk-reveal.default-option does not exist",
                "Crate stellar_crates:box fortune.amount-per-miss must be positive",
                "Crate stellar_crates:box enables verifiable receipts but security.yml has no 32+ character voucher-secret",
                "Crate stellar_crates:box upgrade level 2 references missing pool stellar_crates:lost_pool",
                "Crate stellar_crates:box upgrade levels must have nondecreasing xp thresholds",
                "Crate stellar_crates:box enables upgrades but xp-per-opening is not positive",
                "Crate stellar_crates:box upgrade level 1 must start at xp 0",
                "Invalid ISO-8601 timestamp '2025-01-01T00:00:00' in box.yml");
    }

    @Test
    void serverFilesIdsAndYamlAreChecked() throws IOException {
        // Covers config.yml themes and placeholders, sounds.yml ids, a second file declaring the
        // existing id gem, and an id with two colons.
        assertErrors(check(
                        "config.yml", "ui: {default-theme: Nowhere, main-menu-theme: attic}\n"
                                + "server-wide-opening: {announcement-message: \"%player% won %prize% at 50% off\"}\n",
                        "sounds.yml", "client: {rarities: {rare: Loud Bang}}\n",
                        "rewards/gem_copy.yml", "id: gem\ntype: item\nitem: minecraft:emerald\n",
                        "rewards/weird.yml", "id: \"bad:id:here\"\ntype: item\nitem: minecraft:stone\n"),
                "config.yml ui.default-theme is not one of the 35 supported themes: nowhere",
                "config.yml ui.main-menu-theme is not one of the 10 supported main-menu themes: attic",
                "config.yml server-wide-opening.announcement-message has unsupported placeholder %prize%",
                "sounds.yml client.rarities.rare is not a valid namespaced sound ID: Loud Bang",
                "Duplicate or invalid reward ID stellar_crates:gem",
                "Invalid namespaced ID 'bad:id:here' in weird.yml");
        // The flow list is never closed. The syntax error is the only error reported, and no
        // candidate is built.
        ValidationReport unreadable = check("pools/box_pool.yml", "entries: [gem\n");
        assertNull(unreadable.candidate());
        assertEquals(1, unreadable.errors().size());
        assertTrue(unreadable.errors().getFirst().startsWith("Invalid YAML in box_pool.yml"), unreadable.errors()::toString);
        // Empty content removes BASE's crate file, so no crate loads at all.
        assertErrors(check("crates/box.yml", ""), "No crates were loaded");
    }

    @Test
    void runtimeChecksRejectWhatTheLiveServerCannotBuild() throws IOException {
        // These files pass the static checks. They are rejected only by the live checks: the item
        // registry, the command prefix allow-list and the Pokémon specifications.
        ValidationReport report = check(
                "security.yml", "allowed-command-prefixes: [give]\n",
                "rewards/fake.yml", "id: fake\ntype: item\nitem: minecraft:unobtainium\n",
                "rewards/icon.yml", "id: icon\ntype: currency\namount: 1\npreview-icon: minecraft:moon_rock\n",
                "rewards/shape.yml", "id: shape\ntype: currency\namount: 1\npreview-icon: \"Not An Id\"\n",
                "rewards/op.yml", "id: op\ntype: command\ncommand: op %player%\n",
                "rewards/gift.yml", "id: gift\ntype: command\ncommands: [\"/give %player% diamond\"]\n",
                "rewards/mon.yml", "id: mon\ntype: pokemon\nspecification: missingno lvl:5\n",
                "rewards/snap.yml", "id: snap\ntype: pokemon\nsnapshot-snbt: \"{Species:\\\"Nobody\\\"}\"\n",
                "pokemon/starter.yml", "id: Starter Mon\nspecification: pikachu lvl:5\n",
                "rewards/pika.yml", "id: pika\ntype: pokemon\ntemplate: Starter Mon\n");
        assertEquals(List.of(), report.errors());
        // The live checks run over the candidate the static pass produced.
        List<String> errors = RuntimeDefinitionValidator.validate(new MinecraftServer(), report.candidate());
        // gift (an allowed prefix) and pika (its template named as the file names it) pass.
        assertEquals(6, errors.size(), errors::toString);
        // Wrapped in a report with a null candidate because assertErrors also requires one. mon
        // and snap are matched only by their reward id.
        assertErrors(new ValidationReport(errors, List.of(), null),
                "stellar_crates:fake: Unknown item minecraft:unobtainium",
                "stellar_crates:icon: unknown preview-icon item minecraft:moon_rock",
                "stellar_crates:shape: preview-icon must be an item id such as minecraft:diamond",
                "stellar_crates:op: Command 'op' is not allowed by security.yml allowed-command-prefixes",
                "stellar_crates:mon: ",
                "stellar_crates:snap: ");
    }

    private static void assertErrors(ValidationReport report, String... expected) {
        // Each expected message only has to prefix some error, in any order, and extra errors are
        // not checked.
        for (String error : expected) {
            assertTrue(report.errors().stream().anyMatch(line -> line.startsWith(error)),
                    () -> "Missing \"" + error + "\" in:\n" + String.join("\n", report.errors()));
        }
        // Every caller of assertErrors therefore expects validation to have failed.
        assertNull(report.candidate());
    }

    /** Writes BASE with the given path/content pairs laid over it (an empty content removes the file) and validates. */
    private static ValidationReport check(String... files) throws IOException {
        // A fresh directory per call, so tests share no files.
        Path root = Files.createTempDirectory("stellar-validate");
        Map<String, String> all = new LinkedHashMap<>(BASE);
        // Arguments are read as path/content pairs. A later pair for the same path replaces BASE
        // or an earlier pair.
        for (int index = 0; index < files.length; index += 2) all.put(files[index], files[index + 1]);
        for (Map.Entry<String, String> file : all.entrySet()) {
            // Skipping the write is what removes a BASE file from the tree.
            if (file.getValue().isEmpty()) continue;
            // Parent folders such as crates/ are created per file.
            Files.createDirectories(root.resolve(file.getKey()).getParent());
            Files.writeString(root.resolve(file.getKey()), file.getValue());
        }
        // Validates the directory as a whole and returns the report without publishing anything.
        return ConfigManager.validate(root);
    }
}
