/*
 * Turns clicks on configured crate blocks into crate openings and cancels the world changes these
 * handlers can see on those blocks: breaking, placing, fluids, tool use, trampling, mob
 * destruction, explosions and pistons. Block lookups and protection checks go to
 * CrateBlockManager. Openings pass a per-player debounce in LAST_OPEN before reaching
 * CrateService.opener(). The Rolled handler reports each roll's last reward back to
 * CrateBlockManager by crate id. LAST_OPEN is guarded by the class lock that open and reset share.
 */
package dev.frogs.stellarcrates.world;

import dev.frogs.stellarcrates.api.event.CrateEvents;
import dev.frogs.stellarcrates.service.CrateService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/** Event firewall / interaction bridge for configured crate blocks. */
public final class CrateBlockEvents {
    /**
     * This is the minimum gap between two openings by the same player. Clicks inside it are
     * dropped without refreshing the stored time.
     */
    private static final long OPEN_DEBOUNCE_MILLIS = 350L;
    private static final Map<UUID, Long> LAST_OPEN = new HashMap<>();
    private CrateBlockEvents() {}
    public static synchronized void reset() { LAST_OPEN.clear(); }

    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        Optional<CrateBlockManager.Attachment> attachment = CrateBlockManager.attachment(event.getLevel(), event.getPos());
        if (attachment.isEmpty()) return;
        // Cancelling on both sides and for both hands stops the block's own use behaviour from
        // running. The event fires once per hand, and acting only on the main-hand server event
        // opens the crate once per click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().isClientSide || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getEntity() instanceof ServerPlayer player) open(player, attachment.get().crateId());
    }

    @SubscribeEvent
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        Optional<CrateBlockManager.Attachment> attachment = CrateBlockManager.attachment(event.getLevel(), event.getPos());
        if (attachment.isEmpty()) return;
        // Left-clicking a crate block opens it instead of mining it.
        event.setCanceled(true);
        // Only the START action opens the crate, so the later actions sent while holding or
        // releasing the button do not reopen it.
        if (event.getLevel().isClientSide || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (event.getEntity() instanceof ServerPlayer player) open(player, attachment.get().crateId());
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (CrateBlockManager.isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (CrateBlockManager.isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void fluidBlock(BlockEvent.FluidPlaceBlockEvent event) {
        if (CrateBlockManager.isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void toolModification(BlockEvent.BlockToolModificationEvent event) {
        if (CrateBlockManager.isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (CrateBlockManager.isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void livingDestroy(LivingDestroyBlockEvent event) {
        if (CrateBlockManager.isProtected(event.getEntity().level(), event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // The explosion itself still happens. Protected positions are only removed from its block
        // list, so the surrounding blocks break while crate blocks stay.
        event.getAffectedBlocks().removeIf(position -> CrateBlockManager.isProtected(event.getLevel(), position));
    }
    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        PistonStructureResolver resolver = event.getStructureHelper();
        // resolve() fills the push and destroy lists. If it fails, the piston will not move
        // anyway, so there is nothing to check.
        if (resolver == null || !resolver.resolve()) return;
        boolean protectedBlock = resolver.getToPush().stream().anyMatch(position -> CrateBlockManager.isProtected(event.getLevel(), position))
                || resolver.getToDestroy().stream().anyMatch(position -> CrateBlockManager.isProtected(event.getLevel(), position));
        // One protected block anywhere in the pushed or destroyed set cancels the whole piston
        // move.
        if (protectedBlock) event.setCanceled(true);
    }

    private static synchronized void open(ServerPlayer player, String crateId) {
        long now = System.currentTimeMillis();
        // A player with no entry is compared against 0 and passes. For example, after an open at
        // 1000 ms, a click at 1200 ms gives 200, which is below 350 and ignored; a click at 1400
        // ms gives 400 and opens.
        if (now - LAST_OPEN.getOrDefault(player.getUUID(), 0L) < OPEN_DEBOUNCE_MILLIS) return;
        LAST_OPEN.put(player.getUUID(), now);
        CrateService.opener().openCrate(player, crateId);
    }

    @SubscribeEvent
    public static void onRolled(CrateEvents.Rolled event) {
        // getLast would throw on an empty list, so an empty roll leaves the stored last reward
        // unchanged.
        if (!event.rewards().isEmpty()) CrateBlockManager.setLastReward(event.crate().id(), event.rewards().getLast().rewardId());
    }
}
