// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Display entities: what is loaded into them stays in loadedData(); the item display also holds its item. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public SlotAccess getSlot(int slot) {
            return slot != 0 ? SlotAccess.NULL : new SlotAccess() {
                @Override
                public boolean set(ItemStack stack) {
                    item = stack;
                    return true;
                }
            };
        }

        public ItemStack getItemStack() {
            return item;
        }
    }
}
