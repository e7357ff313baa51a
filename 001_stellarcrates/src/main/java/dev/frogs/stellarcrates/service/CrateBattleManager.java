/*
 * Runs two-player crate battles from invitation to delivery. challenge stores an invitation in
 * PENDING keyed by the target, and accept turns it into a Session. The Session loads both players'
 * state and the shared stock asynchronously, reserves both openings in storage, rolls one unit per
 * step, then materializes, commits and delivers the rewards. Every asynchronous completion is
 * handed back to the server thread through Session.main. Later steps go through the WORK queue and
 * ceremony payloads through OUTBOX, so tick must be called regularly for a battle to progress.
 * BUSY and PREPARING hold both players and both opening ids from acceptance until Session.finish
 * runs.
 */
package dev.frogs.stellarcrates.service;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.config.CrateCinematicSettings;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CeremonyCrate;
import dev.frogs.stellarcrates.network.CrateCeremonyPayload;
import dev.frogs.stellarcrates.network.OpeningRewardSummary;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.probability.ProbabilityEngine;
import dev.frogs.stellarcrates.reward.RewardEngine;
import dev.frogs.stellarcrates.util.ColorTranslator;
import dev.frogs.stellarcrates.util.DefinitionIds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class CrateBattleManager {
    /**
     * Shared by every session; roll uses it for rolling and commit uses it for the batch seed.
     */
    private static final ProbabilityEngine PROBABILITY = new ProbabilityEngine();
    private static final RewardEngine REWARDS = new RewardEngine();
    /**
     * Invitations are keyed by the target's UUID, so a target holds at most one invitation while a
     * sender may have several outstanding.
     */
    private static final Map<UUID, Challenge> PENDING = new HashMap<>();
    /**
     * Player UUIDs taking part in an accepted battle; they are added in accept and removed only in
     * Session.finish.
     */
    private static final Set<UUID> BUSY = new HashSet<>();
    /**
     * Opening ids of running sessions, read through preparing; it is a concurrent set, so it can
     * be read from other threads while the server thread changes it.
     */
    private static final Set<UUID> PREPARING = ConcurrentHashMap.newKeySet();
    /**
     * Ceremony payloads waiting to be sent to both players. They are drained in FIFO order, which
     * keeps a session's frames ahead of its finish event.
     */
    private static final Deque<Dispatch> OUTBOX = new ArrayDeque<>();
    /**
     * Pending session steps; each entry rolls or seals one unit, and tick runs at most two per
     * call across all sessions.
     */
    private static final Deque<Runnable> WORK = new ArrayDeque<>();
    /**
     * Invitation lifetime in milliseconds, 120 seconds, matching the "(120s)" shown to the target.
     */
    private static final long EXPIRY = 120_000L;

    private CrateBattleManager() {
    }

    /**
     * Empties every shared collection; storage is not touched, and sessions already running keep
     * their own references.
     */
    public static void clear() {
        PENDING.clear();
        BUSY.clear();
        PREPARING.clear();
        OUTBOX.clear();
        WORK.clear();
    }

    /**
     * True for either opening id of a session from accept until Session.finish, including the time
     * before its storage reservation exists.
     */
    public static boolean preparing(UUID opening) {
        return PREPARING.contains(opening);
    }

    /**
     * The count is fixed before running, so a step that queues its successor does not get it run
     * in the same call; with five queued, two run and three remain.
     */
    public static void tick() {
        for (int index = Math.min(2, WORK.size()); index > 0; index--)
            WORK.removeFirst().run();
        // Expired invitations are dropped here; accept checks expiry itself because an entry can
        // outlive its deadline until the next tick.
        PENDING.values().removeIf(challenge -> challenge.expires() < System.currentTimeMillis());
        // At most eight dispatches per call, each sent to both players, so up to sixteen sends per
        // tick.
        for (int index = 0; index < 8 && !OUTBOX.isEmpty(); index++) {
            Dispatch dispatch = OUTBOX.removeFirst();
            CrateCeremonies.send(dispatch.left(), dispatch.payload());
            CrateCeremonies.send(dispatch.right(), dispatch.payload());
        }
    }

    /**
     * Single-round battle where both players open the same crate.
     */
    public static void challenge(ServerPlayer sender, ServerPlayer target, String crateId, int quantity) {
        challenge(sender, target, crateId, quantity, 1, crateId);
    }

    /**
     * Validates, stores and announces an invitation. Every failure, including an
     * ArithmeticException from a cost overflow, is caught and reported to the sender only.
     */
    public static void challenge(
            ServerPlayer sender,
            ServerPlayer target,
            String crateId,
            int quantity,
            int rounds,
            String opponentCrate
    ) {
        try {
            CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
            BattleSchedule schedule = new BattleSchedule(quantity, rounds);
            if (sender.getUUID().equals(target.getUUID()))
                throw new IllegalArgumentException("You cannot challenge yourself.");
            if (BUSY.contains(sender.getUUID()) || BUSY.contains(target.getUUID()))
                throw new IllegalArgumentException("One of you already has a battle processing.");

            // The sender is checked against their own crate and the target against the opponent
            // crate, both with the same schedule.
            eligible(sender, catalog.crates().get(DefinitionIds.normalize(crateId)), schedule);
            eligible(target, catalog.crates().get(DefinitionIds.normalize(opponentCrate)), schedule);
            Challenge challenge = new Challenge(sender, target, DefinitionIds.normalize(crateId),
                    DefinitionIds.normalize(opponentCrate), schedule, System.currentTimeMillis() + EXPIRY);
            // This comes after the eligibility checks, so the sender sees those errors first; an
            // existing invitation is never overwritten.
            if (PENDING.containsKey(target.getUUID()))
                throw new IllegalArgumentException("That player already has a pending invitation; wait for it to expire.");
            PENDING.put(target.getUUID(), challenge);

            CrateModels.CrateDefinition leftDef = catalog.crates().get(challenge.leftCrate());
            CrateModels.CrateDefinition rightDef = catalog.crates().get(challenge.rightCrate());
            // Costs are per-player totals; for example, a crate costing 50 with a schedule total
            // of 6 reads "You pay 300". These multiplications repeat the overflow check eligible
            // already made for the same values.
            String terms = quantity + " crates x " + rounds + " rounds (" + schedule.total()
                    + " per player). You pay " + Math.multiplyExact(leftDef.cost(), schedule.total())
                    + " for " + leftDef.title() + "; opponent pays "
                    + Math.multiplyExact(rightDef.cost(), schedule.total())
                    + " for " + rightDef.title()
                    + ". Winner takes both sets; draws keep each player's own rewards.";
            tell(sender, "&aBattle invitation sent. &f" + terms);
            tell(target, "&e" + sender.getGameProfile().getName()
                    + " challenged you! &f" + terms
                    + " &e/crates battle accept &7or &e/crates battle deny &7(120s).");
        } catch (Exception failure) {
            tell(sender, "&c" + message(failure));
        }
    }

    /**
     * Withdraws the invitation addressed to this player. There is no expiry check, so one past its
     * deadline but not yet purged by tick can still be declined.
     */
    public static void deny(ServerPlayer player) {
        Challenge challenge = PENDING.remove(player.getUUID());
        if (challenge == null) {
            tell(player, "&cNo pending challenge.");
            return;
        }
        tell(player, "&7Battle declined.");
        tell(challenge.left(), "&7" + player.getGameProfile().getName() + " declined your battle.");
    }

    /**
     * The invitation is removed before validation, so any failure below consumes it and the sender
     * must challenge again.
     */
    public static void accept(ServerPlayer player) {
        Challenge invitation = PENDING.remove(player.getUUID());
        if (invitation == null || invitation.expires() < System.currentTimeMillis()) {
            tell(player, "&cNo unexpired battle challenge.");
            return;
        }
        ServerPlayer first = invitation.left();
        ServerPlayer second = invitation.right();
        // This one snapshot is passed into the Session, so the whole battle uses the same crate
        // and reward definitions even if the config reloads mid-battle.
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        try {
            // Rechecked because permissions, online state or config may have changed since the
            // invitation was sent.
            eligible(first, catalog.crates().get(invitation.leftCrate()), invitation.schedule());
            eligible(second, catalog.crates().get(invitation.rightCrate()), invitation.schedule());
            // The BUSY test short-circuits, so CrateService.beginBattle is called only when
            // neither player is already battling here; a false result from it becomes the same
            // error.
            if (BUSY.contains(first.getUUID()) || BUSY.contains(second.getUUID())
                    || !CrateService.beginBattle(first, second))
                throw new IllegalStateException("An opening/battle is already processing. Try again when it finishes.");
        } catch (Exception failure) {
            tell(first, "&c" + message(failure));
            tell(second, "&c" + message(failure));
            return;
        }
        // From here on every path must end in Session.finish, which clears these entries and calls
        // CrateService.endBattle.
        BUSY.add(first.getUUID());
        BUSY.add(second.getUUID());
        Session session = new Session(invitation, catalog);
        // Registered before begin so that preparing reports these ids before any storage work
        // starts.
        PREPARING.add(session.firstOpening);
        PREPARING.add(session.secondOpening);
        session.begin();
    }

    /**
     * Throws on the first failed rule, and callers show the message to players. Settings and
     * engine limits come from the current snapshot, while the crate comes from the caller.
     * Example: with max-bulk 10, a quantity of 12 is rejected.
     */
    private static void eligible(ServerPlayer player, CrateModels.CrateDefinition crate, BattleSchedule schedule) {
        CrateModels.CatalogSnapshot catalog = ConfigManager.snapshot();
        CrateCinematicSettings settings = CrateCinematicSettings.current();
        if (!settings.battlesEnabled())
            throw new IllegalStateException("Crate battles are disabled by the server.");
        if (schedule.rounds() > settings.maxRounds()
                || schedule.total() > settings.maxOpenings())
            throw new IllegalArgumentException("Battle exceeds configured round/opening limits.");
        if (player == null || player.hasDisconnected())
            throw new IllegalStateException("Both players must be online.");
        if (!catalog.engine().enabled() || crate == null
                || !crate.availableAt(System.currentTimeMillis()))
            throw new IllegalStateException("Crate is unavailable.");
        if (!CratePermissions.has(player, CratePermissions.OPEN)
                || !CratePermissions.hasAll(player, crate.permissions()))
            throw new IllegalStateException("Both players need permission for their chosen crate.");
        if (schedule.quantity() > catalog.engine().maxBulk())
            throw new IllegalArgumentException("Quantity exceeds configured max-bulk ("
                    + catalog.engine().maxBulk() + ").");
        // Bulk permission depends on the total number of openings, so two rounds of a single crate
        // also need it.
        if (schedule.total() > 1 && !CratePermissions.has(player, CratePermissions.BULK))
            throw new IllegalStateException("Bulk opening permission is required.");
        if (crate.features().draft().enabled())
            throw new IllegalArgumentException("Choice/draft crates cannot wager preselected rewards. Use a non-draft battle crate.");
        // Throws ArithmeticException when the total cost overflows.
        Math.multiplyExact(crate.cost(), schedule.total());
    }

    /**
     * State of one accepted battle. Its fields are changed only inside callbacks passed to main or
     * steps queued on WORK.
     */
    private static final class Session {
        final Challenge invitation;
        final CrateModels.CatalogSnapshot catalog;
        final ServerPlayer firstPlayer;
        final ServerPlayer secondPlayer;
        final CrateModels.CrateDefinition firstCrate;
        final CrateModels.CrateDefinition secondCrate;
        /**
         * Tags the storage references, the plans' batch id and every ceremony payload.
         */
        final UUID id = UUID.randomUUID();
        final UUID firstOpening = UUID.randomUUID();
        final UUID secondOpening = UUID.randomUUID();
        final String scope;
        /**
         * One Unit per step, holding both players' selections and the cumulative scores after that
         * step.
         */
        final List<Unit> units = new ArrayList<>();
        /**
         * Stock shared by both players' rolls, so one player's draw lowers what the other can
         * draw; negative values mean unlimited.
         */
        final Map<String, Long> stock = new LinkedHashMap<>();
        /**
         * Per-reward win counts, loaded from storage and increased by every selection; they feed
         * the engine and the "_win_limit:" updates.
         */
        final Map<String, Integer> firstWins = new LinkedHashMap<>();
        final Map<String, Integer> secondWins = new LinkedHashMap<>();
        /**
         * Every selection of each player in roll order; its size gives the roll-index offset.
         */
        final List<ProbabilityEngine.SelectedReward> firstRewards = new ArrayList<>();
        final List<ProbabilityEngine.SelectedReward> secondRewards = new ArrayList<>();
        Prepared prepared;
        PairOpening openings;
        /**
         * Pity carried from step to step, starting at the stored value for the crate's pity group.
         */
        int firstPity;
        int secondPity;
        /**
         * Running totals of battleValue that decide the winner.
         */
        double firstScore;
        double secondScore;
        /**
         * Set once battleRolled succeeds; after that, fail no longer cancels the reservations.
         */
        boolean committed;

        Session(Challenge invitation, CrateModels.CatalogSnapshot catalog) {
            this.invitation = invitation;
            this.catalog = catalog;
            firstPlayer = invitation.left();
            secondPlayer = invitation.right();
            firstCrate = catalog.crates().get(invitation.leftCrate());
            secondCrate = catalog.crates().get(invitation.rightCrate());
            scope = catalog.engine().networkScope();
        }

        /**
         * Queues work on the first player's server executor; every asynchronous completion goes
         * through here before touching session state.
         */
        void main(Runnable work) {
            firstPlayer.getServer().execute(work);
        }

        /**
         * Loads both player views, the current stock for every catalog reward and both upgrade
         * progress records in parallel, then continues on the server thread.
         */
        void begin() {
            // Configured stock for each reward, passed to storage as starting values; the stock
            // map storage returns is what the rolls use.
            Map<String, Long> initial = new LinkedHashMap<>();
            catalog.rewards().values()
                    .forEach(reward -> initial.put(reward.id(), reward.stock()));
            CompletableFuture<CrateModels.PlayerView> firstView = CrateService.storage().view(
                    scope,
                    firstPlayer.getUUID(),
                    catalog.engine().historyLimit(),
                    catalog.engine().claimLimit()
            );
            CompletableFuture<CrateModels.PlayerView> secondView = CrateService.storage().view(
                    scope,
                    secondPlayer.getUUID(),
                    catalog.engine().historyLimit(),
                    catalog.engine().claimLimit()
            );
            CompletableFuture<CrateModels.UpgradeProgress> firstUpgrade = CrateService.storage()
                    .upgradeProgress(scope, firstCrate.id(), firstPlayer.getUUID(),
                            firstCrate.upgrades().mode());
            CompletableFuture<CrateModels.UpgradeProgress> secondUpgrade = CrateService.storage()
                    .upgradeProgress(scope, secondCrate.id(), secondPlayer.getUUID(),
                            secondCrate.upgrades().mode());
            // Each thenCombine rebuilds Prepared with one more field filled. If any future fails,
            // the chain fails and fail runs instead.
            firstView.thenCombine(secondView, (leftView, rightView) -> new Prepared(
                            leftView, rightView, Map.of(), null, null))
                    .thenCombine(CrateService.storage().stock(scope, initial), (partial, stockResult) ->
                            new Prepared(
                            partial.left(), partial.right(), stockResult, null, null))
                    .thenCombine(firstUpgrade, (partial, upgrade) -> new Prepared(
                            partial.left(), partial.right(), partial.stock(), upgrade, null))
                    .thenCombine(secondUpgrade, (partial, upgrade) -> new Prepared(
                            partial.left(), partial.right(), partial.stock(),
                            partial.leftUpgrade(), upgrade))
                    .whenComplete((result, failure) -> main(() -> {
                        if (failure != null) {
                            fail(failure);
                            return;
                        }
                        try {
                            // Rechecked after the loads because a player may have disconnected or
                            // the config may have changed meanwhile. validatePlayerState also
                            // checks the loaded view against the full total.
                            eligible(firstPlayer, firstCrate, invitation.schedule());
                            eligible(secondPlayer, secondCrate, invitation.schedule());
                            CrateService.validatePlayerState(firstPlayer, firstCrate,
                                    invitation.schedule().total(), result.left());
                            CrateService.validatePlayerState(secondPlayer, secondCrate,
                                    invitation.schedule().total(), result.right());
                            prepared = result;
                            stock.putAll(result.stock());
                            // A missing pity group entry counts as 0.
                            firstPity = result.left().pity()
                                    .getOrDefault(firstCrate.pity().group(), 0);
                            secondPity = result.right().pity()
                                    .getOrDefault(secondCrate.pity().group(), 0);
                            // Win-limit counters are stored alongside pity under a "_win_limit:" prefix.
                            result.left().pity().forEach((key, value) -> {
                                // "_win_limit:" is 11 characters long, so the key "_win_limit:gem"
                                // is stored as "gem".
                                if (key.startsWith("_win_limit:"))
                                    firstWins.put(key.substring(11), value);
                            });
                            result.right().pity().forEach((key, value) -> {
                                if (key.startsWith("_win_limit:"))
                                    secondWins.put(key.substring(11), value);
                            });
                            // The reservation starts only after every check above has passed.
                            reserve();
                        } catch (Exception ex) {
                            fail(ex);
                        }
                    }));
        }

        /**
         * Reserves both openings in storage, each charged the crate cost times the schedule total
         * from the crate's spend accounts; for example, cost 50 with total 6 reserves 300.
         */
        void reserve() {
            CompletableFuture<CrateModels.OpeningRecord> firstRecord = CrateService.storage().reserve(
                    scope,
                    firstOpening,
                    firstPlayer.getUUID(),
                    firstCrate.id(),
                    catalog.revision(),
                    CreditRouter.spendAccounts(firstCrate),
                    invitation.schedule().total(),
                    Math.multiplyExact(firstCrate.cost(), invitation.schedule().total()),
                    "battle:" + id + ":a",
                    firstPlayer.getGameProfile().getName(),
                    "Consented crate battle");
            CompletableFuture<CrateModels.OpeningRecord> secondRecord = CrateService.storage().reserve(
                    scope,
                    secondOpening,
                    secondPlayer.getUUID(),
                    secondCrate.id(),
                    catalog.revision(),
                    CreditRouter.spendAccounts(secondCrate),
                    invitation.schedule().total(),
                    Math.multiplyExact(secondCrate.cost(), invitation.schedule().total()),
                    "battle:" + id + ":b",
                    secondPlayer.getGameProfile().getName(),
                    "Consented crate battle");
            // allOf fails if either reservation fails; fail then cancels both openings, including
            // one that did succeed.
            CompletableFuture.allOf(firstRecord, secondRecord).whenComplete((unused, failure) -> main(() -> {
                if (failure != null) {
                    fail(failure);
                    return;
                }
                // join does not block here because allOf has already completed without failure.
                openings = new PairOpening(firstRecord.join(), secondRecord.join());
                // The start event is sent at once rather than through OUTBOX. It shows both
                // upgraded crates to both players, with no rewards yet.
                CrateCeremonies.send(firstPlayer, event("battle_start", 0,
                        CrateCeremonies.crate(CrateService.upgradedCrate(
                                firstCrate,
                                prepared.leftUpgrade()
                        )),
                        CrateCeremonies.crate(CrateService.upgradedCrate(
                                secondCrate,
                                prepared.rightUpgrade()
                        )), List.of(), List.of(),
                        "Preparing server-sealed results", false, ""));
                CrateCeremonies.send(secondPlayer, event(
                        "battle_start", 0,
                        CrateCeremonies.crate(CrateService.upgradedCrate(
                                firstCrate,
                                prepared.leftUpgrade()
                        )),
                        CrateCeremonies.crate(CrateService.upgradedCrate(
                                secondCrate,
                                prepared.rightUpgrade()
                        )), List.of(), List.of(),
                        "Preparing server-sealed results", false, ""));
                // The first step runs right away; later steps are queued on WORK.
                next();
            }));
        }

        /**
         * Performs one step: it checks both players again, rolls one opening for each, and records
         * both selections and scores. It then queues itself on WORK until the unit count reaches
         * the schedule total, at which point it seals instead. Any exception cancels the battle
         * through fail.
         */
        void next() {
            try {
                if (units.size() == invitation.schedule().total()) {
                    seal();
                    return;
                }
                eligible(firstPlayer, firstCrate, invitation.schedule());
                eligible(secondPlayer, secondCrate, invitation.schedule());
                // Each player's pity is updated straight after their roll, so the next step
                // continues from it.
                ProbabilityEngine.RollResult firstRoll = roll(
                        firstPlayer,
                        CrateService.upgradedCrate(firstCrate, prepared.leftUpgrade()),
                        firstPity,
                        firstWins,
                        firstRewards.size()
                );
                firstPity = firstRoll.pityAfter();
                ProbabilityEngine.RollResult secondRoll = roll(
                        secondPlayer,
                        CrateService.upgradedCrate(secondCrate, prepared.rightUpgrade()),
                        secondPity,
                        secondWins,
                        secondRewards.size()
                );
                secondPity = secondRoll.pityAfter();
                firstRewards.addAll(firstRoll.rewards());
                secondRewards.addAll(secondRoll.rewards());
                // Scores are cumulative; the Unit stores the totals after this step, and the later
                // frames display them.
                firstScore += value(firstRoll.rewards());
                secondScore += value(secondRoll.rewards());
                if (!Double.isFinite(firstScore) || !Double.isFinite(secondScore))
                    throw new IllegalStateException("Battle value overflow");
                units.add(new Unit(firstRoll.rewards(), secondRoll.rewards(), firstScore, secondScore));
                // The limit counts both players' selections together. The unit is already added,
                // but the exception cancels the whole battle.
                if (firstRewards.size() + secondRewards.size() > 4096)
                    throw new IllegalArgumentException("Battle expands beyond 4096 selected rewards.");
                // Queued rather than called, so steps spread over ticks at two per tick across all
                // sessions.
                WORK.addLast(this::next);
            } catch (Exception failure) {
                fail(failure);
            }
        }

        /**
         * Rolls one opening against live session state. The engine sees the shared stock and this
         * player's win counts, and the result's rows are re-indexed and counted back into them.
         */
        ProbabilityEngine.RollResult roll(
                ServerPlayer player,
                CrateModels.CrateDefinition crate,
                int pity,
                Map<String, Integer> wins,
                int offset
        ) {
            // Only the pool permissions the player actually holds are passed to the engine.
            HashSet<String> permissions = new HashSet<>();
            CrateService.poolPermissions(catalog, crate).stream()
                    .filter(permission -> CratePermissions.has(player, permission))
                    .forEach(permissions::add);
            ProbabilityEngine.RollResult result = PROBABILITY.roll(
                    catalog,
                    crate,
                    1,
                    pity,
                    new ProbabilityEngine.ProbabilityContext(
                            permissions,
                            Set.of(),
                            stock,
                            wins,
                            CrateService.getPokedexMultiplier(player, crate),
                            null
                    ),
                    PROBABILITY.productionSeed()
            );
            ArrayList<ProbabilityEngine.SelectedReward> rows = new ArrayList<>();
            // Roll indices are offset by the player's earlier selections so they stay unique
            // across the battle; after three earlier rewards, index 0 becomes 3.
            for (ProbabilityEngine.SelectedReward selected : result.rewards()) {
                rows.add(new ProbabilityEngine.SelectedReward(
                        selected.reward(),
                        offset + selected.rollIndex(),
                        selected.effectiveWeight(),
                        selected.poolId()
                ));
                // Counted for every reward, limited or not; pityUpdates later keeps only those
                // with a unique limit.
                wins.merge(selected.reward().id(), 1, Integer::sum);
                // Negative stock means unlimited.
                if (stock.getOrDefault(selected.reward().id(), -1L) >= 0L)
                    stock.computeIfPresent(selected.reward().id(), (key, value) -> value - 1);
            }
            // The seed and pity fields are kept from the engine's result; only the rows are
            // replaced.
            return new ProbabilityEngine.RollResult(
                    result.seed(),
                    result.seedFingerprint(),
                    result.pityBefore(),
                    result.pityAfter(),
                    result.qualifyingHit(),
                    rows
            );
        }

        /**
         * Seals in steps, one unit per WORK entry, once all units are rolled.
         */
        void seal() {
            new SealBatch().next();
        }

        /**
         * Materializes the rolled units into concrete rewards, splits them by outcome, then
         * commits both plans in one storage call and delivers them.
         */
        final class SealBatch {
            // 0 = draw, 1 = first player wins, 2 = second player wins.
            final int outcome = BattleSchedule.winner(firstScore, secondScore);
            /**
             * On a draw, owner is the first player, but the draw path materializes each side for
             * its own player and ignores owner.
             */
            final ServerPlayer owner =
                    outcome == 2 ? secondPlayer : firstPlayer;
            final UUID ownerOpening = outcome == 2 ? secondOpening : firstOpening;
            final List<CrateModels.RolledReward> firstPayout = new ArrayList<>();
            final List<CrateModels.RolledReward> secondPayout = new ArrayList<>();
            final List<List<CrateModels.RolledReward>> firstVisual = new ArrayList<>();
            final List<List<CrateModels.RolledReward>> secondVisual = new ArrayList<>();
            /**
             * Index of the next unit to seal.
             */
            int index;
            /**
             * Total payload JSON characters over all units so far, capped at 16 MiB.
             */
            long snapshotChars;

            void next() {
                try {
                    // Checked on every step because sealing may span several ticks.
                    if (firstPlayer.hasDisconnected() || secondPlayer.hasDisconnected())
                        throw new IllegalStateException("A participant disconnected before the battle was sealed.");
                    Unit unit = units.get(index);
                    // On a win, both sides are materialized for the winner under the winner's
                    // opening; on a draw, each side stays with its own player and opening.
                    List<CrateModels.RolledReward> firstMaterialized = REWARDS.materialize(outcome == 0
                            ? firstPlayer : owner, catalog,
                            outcome == 0 ? firstOpening : ownerOpening,
                            unit.left());
                    // The second player's indices are shifted past all of the first player's
                    // selections so they do not collide when both go to one opening; with four
                    // first-player selections, index 0 becomes 4.
                    List<ProbabilityEngine.SelectedReward> shifted = unit.right().stream()
                            .map(selected -> new ProbabilityEngine.SelectedReward(
                                    selected.reward(), firstRewards.size() + selected.rollIndex(),
                                    selected.effectiveWeight(), selected.poolId()))
                            .toList();
                    List<CrateModels.RolledReward> secondMaterialized = REWARDS.materialize(outcome == 0
                            ? secondPlayer : owner, catalog,
                            outcome == 0 ? secondOpening : ownerOpening, shifted);
                    // Visuals keep each unit's rewards per side for the frame events, whoever ends
                    // up receiving them.
                    firstVisual.add(firstMaterialized);
                    secondVisual.add(secondMaterialized);
                    for (CrateModels.RolledReward reward : firstMaterialized)
                        snapshotChars += reward.payloadJson().length();
                    for (CrateModels.RolledReward reward : secondMaterialized)
                        snapshotChars += reward.payloadJson().length();
                    if (snapshotChars > 16777216L)
                        throw new IllegalArgumentException("Battle exact reward snapshots exceed 16 MiB. Reduce quantity/rounds.");
                    // A draw keeps each side with its own player; outcome 1 gives both sides to
                    // the first player, and outcome 2 gives both to the second.
                    if (outcome == 0) {
                        firstPayout.addAll(firstMaterialized);
                        secondPayout.addAll(secondMaterialized);
                    } else if (outcome == 1) {
                        firstPayout.addAll(firstMaterialized);
                        firstPayout.addAll(secondMaterialized);
                    } else {
                        secondPayout.addAll(firstMaterialized);
                        secondPayout.addAll(secondMaterialized);
                    }
                    // Counts materialized components, which can exceed the selection count capped
                    // during rolling.
                    if (firstPayout.size() + secondPayout.size() > 4096)
                        throw new IllegalArgumentException("Battle expands beyond 4096 reward components.");
                    // The next unit is queued on WORK; after the last one, commit runs directly.
                    if (++index < units.size()) WORK.addLast(this::next);
                    else commit();
                } catch (Exception failure) {
                    fail(failure);
                }
            }

            /**
             * Builds both roll plans, the stock usage and the pity updates, and stores them in a
             * single battleRolled call. Frames are queued and deliveries started only after that
             * call succeeds.
             */
            void commit() {
                // One seed serves the batch; the second plan's seed is this value XORed with a
                // fixed nonzero constant, so the two plans always carry different seeds.
                long seed = PROBABILITY.productionSeed();
                // The batch id is the first 16 characters of the session id. Pity before comes
                // from the loaded view, and pity after comes from the session.
                CrateModels.RollPlan firstPlan = new CrateModels.RollPlan(firstOpening, firstPlayer.getUUID(),
                        firstCrate.id(), catalog.revision(), seed, id.toString().substring(0, 16),
                        firstPayout, firstCrate.pity().group(), prepared.left().pity()
                        .getOrDefault(firstCrate.pity().group(), 0), firstPity);
                CrateModels.RollPlan secondPlan = new CrateModels.RollPlan(secondOpening,
                        secondPlayer.getUUID(), secondCrate.id(), catalog.revision(), seed ^ 0x5eedL,
                        id.toString().substring(0, 16), secondPayout, secondCrate.pity().group(),
                        prepared.right().pity().getOrDefault(secondCrate.pity().group(), 0),
                        secondPity);
                // Usage counts every selection of both players per reward id, whatever the
                // outcome. For example, gem drawn twice by the first player and once by the second
                // gives gem=3.
                Map<String, Long> initial = new LinkedHashMap<>();
                Map<String, Long> usage = new LinkedHashMap<>();
                catalog.rewards().values().forEach(reward -> initial.put(reward.id(), reward.stock()));
                firstRewards.forEach(selected -> usage.merge(selected.reward().id(), 1L, Long::sum));
                secondRewards.forEach(selected -> usage.merge(selected.reward().id(), 1L, Long::sum));
                Map<String, Integer> firstUpdates = pityUpdates(firstCrate, firstPity, firstWins);
                Map<String, Integer> secondUpdates = pityUpdates(secondCrate, secondPity, secondWins);
                CrateService.storage().battleRolled(scope, firstPlan, secondPlan,
                                firstUpdates, secondUpdates, initial, usage)
                        .whenComplete((unused, failure) -> main(() -> {
                            if (failure != null) {
                                fail(failure);
                                return;
                            }
                            // Set first, so that any later failure only logs and releases instead
                            // of cancelling committed openings.
                            committed = true;
                            // One frame is queued per unit, in order, carrying that unit's
                            // cumulative scores rather than the final totals.
                            for (int index = 0; index < units.size(); index++) {
                                Unit unit = units.get(index);
                                OUTBOX.addLast(new Dispatch(firstPlayer, secondPlayer,
                                        event("battle_frame", index, CeremonyCrate.EMPTY, CeremonyCrate.EMPTY,
                                                CrateService.openingRewards(firstVisual.get(index)),
                                                CrateService.openingRewards(secondVisual.get(index)),
                                                "Results sealed", false, "",
                                                unit.leftScore(), unit.rightScore())));
                            }
                            // Each player's plan is delivered against their own reservation
                            // record; after a win, the loser's plan carries an empty payout.
                            CompletableFuture.allOf(
                                            CrateService.deliverBattle(firstPlayer, openings.left(), firstPlan, firstCrate),
                                            CrateService.deliverBattle(secondPlayer, openings.right(), secondPlan, secondCrate))
                                    .whenComplete((done, error) -> main(() -> {
                                        // The winner string is empty on a draw and the owner's
                                        // UUID otherwise.
                                        String winner = outcome == 0
                                                ? "" : owner.getUUID().toString();
                                        // A delivery error still leaves the battle decided, so the
                                        // message points players to their claims; settled is true
                                        // only when there was no error.
                                        String text = error == null
                                                ? outcome == 0
                                                ? "Draw! Each player keeps their own rewards."
                                                : owner.getGameProfile().getName()
                                                + " wins both reward sets!"
                                                : "Results are committed; unfinished delivery will "
                                                + "recover safely. Check /crates claims.";
                                        // Queued after the frames, so the FIFO OUTBOX sends it
                                        // last; its sequence is the last unit index.
                                        OUTBOX.addLast(new Dispatch(firstPlayer, secondPlayer,
                                                event("battle_finish", units.size() - 1,
                                                        CeremonyCrate.EMPTY, CeremonyCrate.EMPTY,
                                                        List.of(), List.of(), text,
                                                        error == null, winner)));
                                        tell(firstPlayer, "&e" + text);
                                        tell(secondPlayer, "&e" + text);
                                        CrateService.refreshOpenMenu(firstPlayer, text);
                                        CrateService.refreshOpenMenu(secondPlayer, text);
                                        if (error != null)
                                            StellarCrates.LOGGER.warn(
                                                    "Battle {} delivery pending recovery", id, error);
                                        // Releases both players whether or not delivery failed.
                                        finish();
                                    }));
                        }));
            }
        }

        /**
         * Builds one player's stored pity map: the pity group key with the final pity, plus
         * "_win_limit:" keys for rewards that have a unique limit. The counts are totals that
         * include the values loaded in begin, and rewards no longer in the catalog are skipped.
         * Example: wins gem=2, with gem's unique limit at 3, adds "_win_limit:gem"=2.
         */
        Map<String, Integer> pityUpdates(
                CrateModels.CrateDefinition crate,
                int pity,
                Map<String, Integer> wins
        ) {
            LinkedHashMap<String, Integer> updates = new LinkedHashMap<>();
            // A blank group stores no pity value.
            if (!crate.pity().group().isBlank()) updates.put(crate.pity().group(), pity);
            wins.forEach((reward, count) -> {
                CrateModels.RewardDefinition def = catalog.rewards().get(reward);
                if (def != null && def.uniqueLimit() > 0)
                    updates.put("_win_limit:" + reward, count);
            });
            return updates;
        }

        /**
         * Shorthand that fills the scores with the session's current running totals.
         */
        CrateCeremonyPayload event(
                String kind,
                int sequence,
                CeremonyCrate left,
                CeremonyCrate right,
                List<OpeningRewardSummary> leftRewards,
                List<OpeningRewardSummary> rightRewards,
                String message,
                boolean settled,
                String winner
        ) {
            return event(kind, sequence, left, right, leftRewards, rightRewards,
                    message, settled, winner, firstScore, secondScore);
        }

        /**
         * Every payload repeats the session id, both players' ids and names, and the schedule
         * alongside the event-specific fields.
         */
        CrateCeremonyPayload event(
                String kind,
                int sequence,
                CeremonyCrate left,
                CeremonyCrate right,
                List<OpeningRewardSummary> leftRewards,
                List<OpeningRewardSummary> rightRewards,
                String message,
                boolean settled,
                String winner,
                double scoreA,
                double scoreB
        ) {
            return new CrateCeremonyPayload(id.toString(), kind,
                    firstPlayer.getUUID().toString(), firstPlayer.getGameProfile().getName(),
                    secondPlayer.getUUID().toString(), secondPlayer.getGameProfile().getName(),
                    invitation.schedule().quantity(), invitation.schedule().rounds(), 2,
                    System.currentTimeMillis(), left, right, sequence,
                    invitation.schedule().total(), leftRewards, rightRewards,
                    scoreA, scoreB, winner, message, settled);
        }

        /**
         * Ends the session on any error. Once committed, the results are kept for storage recovery
         * and only the locks are released. Before commit, both players are told, a cancel event is
         * queued and both openings are cancelled. This path is also reached from begin, before any
         * reservation, and still requests both cancels.
         */
        void fail(Throwable failure) {
            if (committed) {
                StellarCrates.LOGGER.error("Committed battle {} awaits recovery", id, failure);
                finish();
                return;
            }
            String text = "Battle cancelled safely: " + message(failure);
            OUTBOX.addLast(new Dispatch(firstPlayer, secondPlayer, event(
                    "battle_cancel", 0, CeremonyCrate.EMPTY, CeremonyCrate.EMPTY,
                    List.of(), List.of(), text, false, "")));
            tell(firstPlayer, "&c" + text);
            tell(secondPlayer, "&c" + text);
            // Cancel errors are turned into null, so allOf always completes normally and finish
            // still runs on the server thread.
            CompletableFuture.allOf(
                    CrateService.storage()
                            .cancel(scope, firstOpening, CreditRouter.crateCreditId(firstCrate),
                                    "battle", text).exceptionally(ex -> null),
                    CrateService.storage()
                            .cancel(scope, secondOpening, CreditRouter.crateCreditId(secondCrate),
                                    "battle", text).exceptionally(ex -> null))
                    .whenComplete((unused, error) -> main(this::finish));
        }

        /**
         * Undoes what accept registered and pairs with the earlier CrateService.beginBattle call.
         */
        void finish() {
            PREPARING.remove(firstOpening);
            PREPARING.remove(secondOpening);
            BUSY.remove(firstPlayer.getUUID());
            BUSY.remove(secondPlayer.getUUID());
            CrateService.endBattle(firstPlayer, secondPlayer);
        }
    }

    /**
     * Sums battleValue over the selected rewards; an empty list scores 0.
     */
    private static double value(List<ProbabilityEngine.SelectedReward> rewards) {
        return rewards.stream().mapToDouble(reward -> reward.reward().battleValue()).sum();
    }

    /**
     * Messages to null or offline players are dropped, so callers need not check a participant's
     * state first.
     */
    private static void tell(ServerPlayer player, String text) {
        if (player != null && !player.hasDisconnected())
            player.sendSystemMessage(ColorTranslator.translate("&bStellarCrates &8» &r" + text));
    }

    /**
     * Walks to the root cause so that a CompletionException wrapper shows the underlying message.
     * A null message becomes "Unknown error", and long ones are cut to 280 characters.
     */
    private static String message(Throwable throwable) {
        while (throwable.getCause() != null) throwable = throwable.getCause();
        String text = throwable.getMessage();
        return text == null ? "Unknown error" : text.substring(0, Math.min(text.length(), 280));
    }

    /**
     * left is the sender and right the target; expires is an absolute epoch time in milliseconds.
     */
    private record Challenge(
            ServerPlayer left,
            ServerPlayer right,
            String leftCrate,
            String rightCrate,
            BattleSchedule schedule,
            long expires
    ) {
    }

    /**
     * One payload sent to both players.
     */
    private record Dispatch(
            ServerPlayer left,
            ServerPlayer right,
            CrateCeremonyPayload payload
    ) {
    }

    /**
     * Filled in stages by begin; the upgrade fields stay null until their futures are combined.
     */
    private record Prepared(
            CrateModels.PlayerView left,
            CrateModels.PlayerView right,
            Map<String, Long> stock,
            CrateModels.UpgradeProgress leftUpgrade,
            CrateModels.UpgradeProgress rightUpgrade
    ) {
    }

    /**
     * Reservation records returned by storage, later passed to deliverBattle.
     */
    private record PairOpening(
            CrateModels.OpeningRecord left,
            CrateModels.OpeningRecord right
    ) {
    }

    /**
     * Selections of one step for each side, plus the cumulative scores after that step.
     */
    private record Unit(
            List<ProbabilityEngine.SelectedReward> left,
            List<ProbabilityEngine.SelectedReward> right,
            double leftScore,
            double rightScore
    ) {
    }
}
