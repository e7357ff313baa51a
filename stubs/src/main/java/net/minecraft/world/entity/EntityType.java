// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("block_display", Display.BlockDisplay::new);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display", Display.ItemDisplay::new);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>("text_display", Display.TextDisplay::new);
    public static final EntityType<Interaction> INTERACTION = new EntityType<>("interaction", Interaction::new);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", null);

    private final String id;
    private final Factory<T> factory;

    public EntityType(String id, Factory<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /**
     * This stub makes no feature-flag check. Minecraft's create returns null for a type that is
     * not enabled in the level.
     */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
