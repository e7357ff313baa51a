// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core.component;

import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** The item data components StellarCrates uses. Text is stored as component JSON, custom data as SNBT text. */
public final class DataComponents {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    /**
     * Only five component types are registered here, while Minecraft registers many more, such as
     * damage and enchantments.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponents::textToJson, DataComponents::textFromJson);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", DataComponents::textToJson, DataComponents::textFromJson);
    public static final DataComponentType<ItemLore> LORE = register("lore", lore -> {
        JsonArray lines = new JsonArray();
        lore.lines().forEach(line -> lines.add(textToJson(line)));
        return lines;
    }, json -> new ItemLore(json.getAsJsonArray().asList().stream().map(DataComponents::textFromJson).toList()));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", JsonPrimitive::new, json -> {
        if (!(json instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            throw new IllegalArgumentException("Not a boolean: " + json);
        }
        return primitive.getAsBoolean();
    });
    /**
     * This stub writes custom data as one SNBT string, while Minecraft's codec writes the compound
     * itself and accepts an SNBT string only when reading.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", data -> new JsonPrimitive(data.getUnsafe().toString()), json -> {
        try {
            return CustomData.of(TagParser.parseTag(json.isJsonObject() ? json.toString() : json.getAsString()));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid custom data: " + e.getMessage(), e);
        }
    });

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String path, Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), new DataComponentType<>(encoder, decoder));
    }

    private static JsonElement textToJson(Component text) {
        return JsonParser.parseString(Component.Serializer.toJson(text, REGISTRIES));
    }

    private static Component textFromJson(JsonElement json) {
        Component text = Component.Serializer.fromJson(json.toString(), REGISTRIES);
        if (text == null) {
            throw new IllegalArgumentException("Invalid text component: " + json);
        }
        return text;
    }
}
