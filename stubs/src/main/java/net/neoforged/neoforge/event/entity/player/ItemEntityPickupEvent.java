// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public static class Pre extends ItemEntityPickupEvent {
        public Pre(Player player) { super(player); }

        public void setCanPickup(TriState canPickup) {}
    }
}
