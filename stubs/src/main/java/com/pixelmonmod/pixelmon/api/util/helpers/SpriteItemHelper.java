// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.util.helpers;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.init.PixelmonItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class SpriteItemHelper {
    private SpriteItemHelper() {
    }

    /** A pixelmon:pixelmon_sprite item named after the Pokémon, custom data {ndex, form, palette}. */
    public static ItemStack getPhoto(Pokemon pokemon) {
        ItemStack stack = new ItemStack(PixelmonItems.PIXELMON_SPRITE);
        stack.set(DataComponents.ITEM_NAME, Component.literal(pokemon.getDisplayName()));
        CompoundTag data = new CompoundTag();
        data.putInt("ndex", pokemon.getSpecies().getDex());
        data.putString("form", pokemon.getForm().getName());
        data.putString("palette", pokemon.getPalette().getName());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }
}
