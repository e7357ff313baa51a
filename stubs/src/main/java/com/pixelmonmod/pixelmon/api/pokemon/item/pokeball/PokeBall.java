// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

import com.pixelmonmod.pixelmon.init.PixelmonItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** A ball type. Every type is the shared pixelmon:poke_ball item, told apart by its name and custom data. */
public final class PokeBall {
    public static final String BALL_KEY = "PokeBallID";

    private final String name;

    PokeBall(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The item, named item.pixelmon.<name>, custom data {PokeBallID:"<name>"}. */
    public ItemStack getBallItem(int amount) {
        ItemStack stack = new ItemStack(PixelmonItems.POKE_BALL, amount);
        stack.set(DataComponents.ITEM_NAME, Component.translatable("item.pixelmon." + name));
        CompoundTag data = new CompoundTag();
        data.putString(BALL_KEY, name);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    @Override
    public String toString() {
        return name;
    }
}
