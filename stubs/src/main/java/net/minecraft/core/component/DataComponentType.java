// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core.component;

import java.util.function.Function;

import com.google.gson.JsonElement;

import net.minecraft.core.registries.BuiltInRegistries;

/** A typed key for item stack data, with its JSON form for ItemStack.CODEC. */
public final class DataComponentType<T> {
    private final Function<T, JsonElement> encoder;
    private final Function<JsonElement, T> decoder;

    public DataComponentType(Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public JsonElement encode(T value) {
        return encoder.apply(value);
    }

    /** Throws a RuntimeException on a value of the wrong shape. */
    public T decode(JsonElement json) {
        return decoder.apply(json);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
