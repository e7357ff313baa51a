/*
 * Writes a crate configuration into a temporary StellarCrates config folder and reloads
 * ConfigManager once. Each test then runs CrateService.validatePlayerState with hand-built
 * PlayerView values. Balances, pending claims and opening history go straight into the view, so
 * each gate can be checked on its own: pending claim cap, daily limit, cooldown and available
 * funds. Refusals are IllegalStateException, and the tests assert their exact messages.
 */
package dev.frogs.stellarcrates.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.model.CrateModels.Balance;
import dev.frogs.stellarcrates.model.CrateModels.ClaimRecord;
import dev.frogs.stellarcrates.model.CrateModels.ClaimState;
import dev.frogs.stellarcrates.model.CrateModels.CrateDefinition;
import dev.frogs.stellarcrates.model.CrateModels.HistoryRecord;
import dev.frogs.stellarcrates.model.CrateModels.OpeningState;
import dev.frogs.stellarcrates.model.CrateModels.PlayerView;
import dev.frogs.stellarcrates.model.CrateModels.RewardType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-player gates an opening passes before credits are reserved: claims, daily limit, cooldown, funds. */
class OpeningLimitsTest {
    /**
     * Captured once at class load; the service reads the clock itself, so cooldown times here are
     * only close to exact.
     */
    private static final long NOW = System.currentTimeMillis();
    @TempDir
    static Path config;

    @BeforeAll
    static void loadConfig() throws IOException {
        FMLPaths.CONFIGDIR.set(config);
        // Ten pending claims is the cap used by pendingClaimCapStopsNewOpenings.
        write("config.yml", "limits: {max-pending-claims: 10}");
        write("rewards/gem.yml", "tier: common\ntype: currency\ndata: {amount: 1}");
        write("pools/gems.yml", "entries: [gem]");
        // Each daily opening costs 2 gem credits, at most three per day.
        write("crates/daily.yml", "pools: [gems]\ncost: {credit: stellar_crates:gem_credit, amount: 2}\nlimits: {daily: 3}");
        // A free crate with a 30-second cooldown, used where funds must not matter.
        write("crates/cool.yml", "pools: [gems]\ncost: {amount: 0}\nlimits: {cooldown-seconds: 30}");
        assertTrue(ConfigManager.reload(new MinecraftServer()).valid());
    }

    @Test
    void pendingClaimCapStopsNewOpenings() {
        List<ClaimRecord> claims = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            claims.add(new ClaimRecord(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "k" + index, "Gem",
                    RewardType.ITEM, "{}", ClaimState.PENDING, 1, NOW, 0L, "S" + index, "Inventory is full"));
        }
        // Nine pending claims pass.
        assertDoesNotThrow(() -> check("cool", 1, view(Map.of(), claims, List.of())));
        // A tenth entry reaches the cap of 10 even though it repeats the first claim.
        claims.add(claims.getFirst());
        assertEquals("Pending claim limit reached; resolve claims before opening more crates",
                assertThrows(IllegalStateException.class, () -> check("cool", 1, view(Map.of(), claims, List.of()))).getMessage());
    }

    @Test
    void dailyLimitCountsTodaysOpeningsOfThisCrateOnly() {
        // The day starts at midnight UTC.
        long today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
        List<HistoryRecord> history = List.of(opened("daily", 1, today, OpeningState.COMPLETED),
                opened("daily", 1, today, OpeningState.ROLLED), opened("daily", 5, today, OpeningState.CANCELLED),
                opened("daily", 5, today - 1, OpeningState.COMPLETED), opened("cool", 9, today, OpeningState.COMPLETED));
        PlayerView view = view(Map.of("stellar_crates:gem_credit", 10L), List.of(), history);
        // Counted today: the completed and rolled openings, 2 in total; the cancelled 5,
        // yesterday's 5 and the other crate's 9 do not count. Quantity 1 makes 3 of 3 and passes,
        // while 2 would make 4.
        assertDoesNotThrow(() -> check("daily", 1, view));
        assertEquals("Daily opening limit reached",
                assertThrows(IllegalStateException.class, () -> check("daily", 2, view)).getMessage());
    }

    @Test
    void cooldownRunsFromTheLastOpeningOfThisCrate() {
        PlayerView recent = view(Map.of(), List.of(), List.of(opened("cool", 1, NOW - 12_300, OpeningState.CANCELLED),
                opened("cool", 1, NOW - 40_000, OpeningState.COMPLETED)));
        // The cancelled opening 12.3 s ago still starts the cooldown, while the older one is
        // ignored.
        String message = assertThrows(IllegalStateException.class, () -> check("cool", 1, recent)).getMessage();
        // 30 − 12.3 leaves about 17.7 s; the message may show 17 or 18 depending on rounding and
        // the time that passes.
        assertTrue(message.matches("Opening cooldown: 1[78] seconds"), message);
        // 31 s since this crate's last opening clears the 30 s cooldown, and the other crate's
        // opening 1 s ago is ignored.
        assertDoesNotThrow(() -> check("cool", 1, view(Map.of(), List.of(), List.of(opened("cool", 1, NOW - 31_000, OpeningState.COMPLETED),
                opened("daily", 1, NOW - 1000, OpeningState.COMPLETED)))));
    }

    @Test
    void fundsAddUpOverTheCrateAccountItsCreditAndUniversalCredits() {
        PlayerView view = view(Map.of("stellar_crates:daily", 1L, "stellar_crates:gem_credit", 2L,
                CreditRouter.UNIVERSAL_CREDIT_ID, 3L, "stellar_crates:other_credit", 50L), List.of(), List.of());
        // Crate account 1 + gem credit 2 + universal 3 = 6; other_credit counts for nothing.
        assertEquals(6L, CreditRouter.available(view, crate("daily")));
        // Quantity 3 at cost 2 needs exactly the 6 available.
        assertDoesNotThrow(() -> check("daily", 3, view));
        // A negative account neither adds nor takes away.
        PlayerView overdrawn = view(Map.of("stellar_crates:daily", -4L, "stellar_crates:gem_credit", 5L), List.of(), List.of());
        // The −4 crate account counts as 0, leaving 5: quantity 2 needs 4 and passes, quantity 3
        // needs 6 and is refused.
        assertDoesNotThrow(() -> check("daily", 2, overdrawn));
        assertEquals("Insufficient virtual credits",
                assertThrows(IllegalStateException.class, () -> check("daily", 3, overdrawn)).getMessage());
    }

    private static void check(String crate, int quantity, PlayerView view) {
        CrateService.validatePlayerState(null, crate(crate), quantity, view);
    }

    private static CrateDefinition crate(String name) {
        return ConfigManager.snapshot().crates().get("stellar_crates:" + name);
    }

    private static PlayerView view(Map<String, Long> balances, List<ClaimRecord> claims, List<HistoryRecord> history) {
        Map<String, Balance> accounts = new java.util.HashMap<>();
        // Each balance is built from one amount, placed in the second and fourth positions with
        // zeros elsewhere.
        balances.forEach((credit, amount) -> accounts.put(credit, new Balance(credit, amount, 0L, amount, 0L)));
        return new PlayerView(accounts, Map.of(), claims, history);
    }

    private static HistoryRecord opened(String crate, int quantity, long at, OpeningState state) {
        return new HistoryRecord(UUID.randomUUID(), "stellar_crates:" + crate, crate, "Gem", "common", state, quantity, at, "REF");
    }

    private static void write(String relative, String yaml) throws IOException {
        // Crate config files live under the StellarCrates folder inside the config directory.
        Files.createDirectories(config.resolve("StellarCrates").resolve(relative).getParent());
        Files.writeString(config.resolve("StellarCrates").resolve(relative), yaml);
    }
}
