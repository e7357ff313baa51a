// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The global registries, seeded with the vanilla entries that StellarCrates' code and default files name. */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
    public static final Registry<Block> BLOCK = new Registry<>(ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(null);

    static {
        // Reading one constant of each holder class runs its registrations.
        Object[] seeded = {Items.AIR, Blocks.AIR, ParticleTypes.END_ROD, DataComponents.CUSTOM_DATA};
        for (String path : new String[] {"block.note_block.chime"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
            SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
        }
    }

    private BuiltInRegistries() {
    }
}
