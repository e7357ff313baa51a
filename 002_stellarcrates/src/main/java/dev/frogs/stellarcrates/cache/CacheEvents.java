/*
 * Event handlers that keep entities tagged "stellar_crates_cache" usable but indestructible.
 * Server-side right-clicks go to CacheManager.interact, and when it reports the click as handled,
 * the event is cancelled with SUCCESS. Attacks on cache entities are cancelled and treated as
 * interactions. Incoming damage is cancelled. A cache entity joining a level is removed unless its
 * stored event ID resolves through CacheManager.run.
 */
package dev.frogs.stellarcrates.cache;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class CacheEvents {
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof ServerPlayer player) {
            if (CacheManager.interact(player, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        }
    }

    @SubscribeEvent
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof ServerPlayer player) {
            if (CacheManager.interact(player, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // The attack is cancelled on either side. Only a server player is also forwarded as an
        // interaction, and the result is ignored.
        if (event.getTarget().getTags().contains("stellar_crates_cache")) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                CacheManager.interact(player, event.getTarget());
            }
        }
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().getTags().contains("stellar_crates_cache")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide
                && event.getEntity().getTags().contains("stellar_crates_cache")) {
            try {
                // A missing or malformed ID makes UUID.fromString throw. That exception is
                // swallowed, so the entity falls through to removal just like one whose run lookup
                // returns null.
                if (CacheManager.run(UUID.fromString(
                        event.getEntity().getPersistentData().getString("StellarCacheEvent"))) != null) return;
            } catch (RuntimeException ignored) {
            }
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }
}
