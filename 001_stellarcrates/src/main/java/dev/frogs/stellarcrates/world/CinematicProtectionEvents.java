/*
 * Blocks world interactions for a player while CinematicProtectionService.active reports true for
 * them: block breaking, block and item clicks, attacks, tossing, pickup, incoming damage and
 * mounting. Each handler is a static subscriber that first narrows the event's entity to a
 * ServerPlayer, so non-player entities and client-side players pass through untouched. Only then
 * does it ask the service. The class keeps no state of its own, and protection is looked up fresh
 * on every event.
 */
package dev.frogs.stellarcrates.world;

import dev.frogs.stellarcrates.service.CinematicProtectionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CinematicProtectionEvents {
    private CinematicProtectionEvents() {}

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void toss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && CinematicProtectionService.active(player)) {
            // The stack has already left the inventory; put it back and only cancel once it all fits.
            ItemStack stack = event.getEntity().getItem();
            player.getInventory().add(stack);
            // Inventory.add shrinks the passed stack by the amount it stored, so an empty stack
            // means the whole toss was undone. If only part fit, the event goes ahead and the
            // shrunk remainder still drops as an item entity.
            if (stack.isEmpty()) event.setCanceled(true);
        }
    }
    @SubscribeEvent
    public static void pickup(ItemEntityPickupEvent.Pre event) {
        // Pickup is refused through the TriState flag rather than by cancelling; FALSE leaves the
        // item entity on the ground.
        if (event.getPlayer() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanPickup(TriState.FALSE);
    }
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void mount(EntityMountEvent event) {
        // Only the mounting direction is checked, so a protected player can still dismount.
        if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player
                && CinematicProtectionService.active(player)) event.setCanceled(true);
    }
}
