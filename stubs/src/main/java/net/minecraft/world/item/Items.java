// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item BARRIER = register("barrier");
    public static final Item BEACON = register("beacon");
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane");
    public static final Item CHEST = register("chest");
    public static final Item CLOCK = register("clock");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item DIAMOND = register("diamond");
    public static final Item DRAGON_EGG = register("dragon_egg");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_CHEST = register("ender_chest");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GRAY_DYE = register("gray_dye");
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item PAPER = register("paper");
    public static final Item REDSTONE = register("redstone");
    public static final Item SPYGLASS = register("spyglass");
    public static final Item WRITABLE_BOOK = register("writable_book");

    static {
        // Items named only as ids in the code and default files, plus the items of the registered blocks.
        for (String path : new String[] {"bundle", "iron_ingot", "tripwire_hook", "amethyst_block",
                "crying_obsidian", "cyan_stained_glass", "deepslate", "gold_block",
                "redstone_block", "stone"}) {
            register(path);
        }
    }

    private Items() {
    }

    /**
     * Each id gets a bare Item with no block and no properties. Minecraft registers ids such as
     * chest, beacon and stone as block items.
     */
    private static Item register(String path) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), new Item());
    }
}
