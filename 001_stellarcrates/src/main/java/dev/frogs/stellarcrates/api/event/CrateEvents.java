/*
 * Immutable payloads for the NeoForge event bus. Each opening-related event extends OpeningEvent
 * and carries the same opening ID, player, crate and quantity, so a listener can match several
 * events from one opening by openingId(). PreRequest is the only cancellable type: listeners veto
 * an opening through deny(). PityChanged, StockChanged and VoucherRedeemed extend Event directly
 * but take their own required fields, and ConfigReloaded carries only two revision strings.
 */
package dev.frogs.stellarcrates.api.event;

import dev.frogs.stellarcrates.model.CrateModels.CrateDefinition;
import dev.frogs.stellarcrates.model.CrateModels.RolledReward;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events posted around crate openings and related state changes. */
public final class CrateEvents {
    private CrateEvents() {}

    /**
     * Shared base for opening events; the constructor rejects a null opening ID, player or crate
     * with NullPointerException.
     */
    public abstract static class OpeningEvent extends Event {
        private final UUID openingId;
        private final ServerPlayer player;
        private final CrateDefinition crate;
        private final int quantity;

        protected OpeningEvent(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity) {
            this.openingId = Objects.requireNonNull(openingId); this.player = Objects.requireNonNull(player);
            // Quantity is clamped to at least 1, so a quantity of 0 or -3 is stored as 1.
            this.crate = Objects.requireNonNull(crate); this.quantity = Math.max(1, quantity);
        }

        public UUID openingId() { return openingId; }
        public ServerPlayer player() { return player; }
        public CrateDefinition crate() { return crate; }
        public int quantity() { return quantity; }
    }

    /**
     * Cancellable veto point; listeners should call deny() so that a reason is stored along with
     * the cancel flag.
     */
    public static final class PreRequest extends OpeningEvent implements ICancellableEvent {
        /**
         * Default reason, kept when the event is cancelled through setCanceled(true) directly
         * instead of deny().
         */
        private String denialReason = "Cancelled by an integration";
        public PreRequest(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity) {
            super(openingId, player, crate, quantity);
        }
        /**
         * A null or blank reason falls back to the default text, so denialReason() never returns
         * null or blank.
         */
        public void deny(String reason) { denialReason = reason != null && !reason.isBlank() ? reason : "Cancelled by an integration"; setCanceled(true); }
        public String denialReason() { return denialReason; }
    }

    /** Rewards are held as an immutable copy. */
    public static final class Rolled extends OpeningEvent {
        private final List<RolledReward> rewards;
        private final String seedFingerprint;
        public Rolled(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity,
                List<RolledReward> rewards, String seedFingerprint) {
            // List.copyOf throws NullPointerException on a null list or null element, and
            // listeners receive a list they cannot modify.
            super(openingId, player, crate, quantity); this.rewards = List.copyOf(rewards);
            // The fingerprint is stored unchecked and may be null.
            this.seedFingerprint = seedFingerprint;
        }
        public List<RolledReward> rewards() { return rewards; }
        public String seedFingerprint() { return seedFingerprint; }
    }

    /**
     * Reward, destination and provider reference are stored as given, with no null checks.
     */
    public static final class ComponentDelivered extends OpeningEvent {
        private final RolledReward reward;
        private final String destination;
        private final String providerReference;
        public ComponentDelivered(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity,
                RolledReward reward, String destination, String providerReference) {
            super(openingId, player, crate, quantity); this.reward = reward;
            this.destination = destination; this.providerReference = providerReference;
        }
        public RolledReward reward() { return reward; }
        public String destination() { return destination; }
        public String providerReference() { return providerReference; }
    }

    /**
     * Carries the ID of the created claim and its reward; neither is null-checked.
     */
    public static final class ClaimCreated extends OpeningEvent {
        private final UUID claimId;
        private final RolledReward reward;
        public ClaimCreated(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity,
                UUID claimId, RolledReward reward) {
            super(openingId, player, crate, quantity); this.claimId = claimId; this.reward = reward;
        }
        public UUID claimId() { return claimId; }
        public RolledReward reward() { return reward; }
    }

    /**
     * claimsPending tells listeners whether claims were still outstanding when the opening
     * completed.
     */
    public static final class Completed extends OpeningEvent {
        private final boolean claimsPending;
        public Completed(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity, boolean claimsPending) {
            super(openingId, player, crate, quantity); this.claimsPending = claimsPending;
        }
        public boolean claimsPending() { return claimsPending; }
    }

    /**
     * The failure reason is stored as given and may be null.
     */
    public static final class Failed extends OpeningEvent {
        private final String reason;
        public Failed(UUID openingId, ServerPlayer player, CrateDefinition crate, int quantity, String reason) {
            super(openingId, player, crate, quantity); this.reason = reason;
        }
        public String reason() { return reason; }
    }

    /**
     * Not tied to any opening; both revision strings are stored unchecked.
     */
    public static final class ConfigReloaded extends Event {
        private final String oldRevision;
        private final String newRevision;
        public ConfigReloaded(String oldRevision, String newRevision) {
            this.oldRevision = oldRevision; this.newRevision = newRevision;
        }
        public String oldRevision() { return oldRevision; }
        public String newRevision() { return newRevision; }
    }

    /**
     * Requires player, group and opening ID; both counters are clamped to zero or more, so a
     * before value of -2 is reported as 0.
     */
    public static final class PityChanged extends Event {
        private final ServerPlayer player; private final String group; private final int before; private final int after;
        private final UUID openingId;
        public PityChanged(ServerPlayer player, String group, int before, int after, UUID openingId) {
            this.player = Objects.requireNonNull(player); this.group = Objects.requireNonNull(group);
            this.before = Math.max(0, before); this.after = Math.max(0, after); this.openingId = Objects.requireNonNull(openingId);
        }
        public ServerPlayer player() { return player; } public String group() { return group; }
        public int before() { return before; } public int after() { return after; } public UUID openingId() { return openingId; }
    }

    /**
     * The delta keeps whatever sign and size it was given; only the reward ID and opening ID are
     * required.
     */
    public static final class StockChanged extends Event {
        private final String rewardId; private final long delta; private final UUID openingId;
        public StockChanged(String rewardId, long delta, UUID openingId) {
            this.rewardId = Objects.requireNonNull(rewardId); this.delta = delta; this.openingId = Objects.requireNonNull(openingId);
        }
        public String rewardId() { return rewardId; } public long delta() { return delta; } public UUID openingId() { return openingId; }
    }

    /**
     * The amount is stored unchecked, while player, voucher ID and credit ID must be non-null.
     */
    public static final class VoucherRedeemed extends Event {
        private final ServerPlayer player; private final String voucherId; private final String creditId; private final long amount;
        public VoucherRedeemed(ServerPlayer player, String voucherId, String creditId, long amount) {
            this.player = Objects.requireNonNull(player); this.voucherId = Objects.requireNonNull(voucherId);
            this.creditId = Objects.requireNonNull(creditId); this.amount = amount;
        }
        public ServerPlayer player() { return player; } public String voucherId() { return voucherId; }
        public String creditId() { return creditId; } public long amount() { return amount; }
    }
}
