// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An item, a count and data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * JSON form: {"id": "ns:path", "count": n, "components": {"ns:component": value, "!ns:component": {}}}.
     * A "!" key removes that component. Only JsonOps is supported.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (!(ops instanceof JsonOps)) {
                return DataResult.error("Only JSON is supported");
            }
            if (stack == null || stack.isEmpty()) {
                return DataResult.error("An empty item stack cannot be encoded");
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            json.addProperty("count", stack.count);
            if (!stack.components.isEmpty()) {
                JsonObject components = new JsonObject();
                stack.components.forEach((type, value) -> components.add(type.toString(), ((DataComponentType<Object>) type).encode(value)));
                json.add("components", components);
            }
            return DataResult.success((T) json);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof JsonOps) || !(input instanceof JsonElement element)) {
                return DataResult.error("Only JSON is supported");
            }
            try {
                JsonObject json = element.getAsJsonObject();
                if (!json.has("id")) {
                    throw new IllegalArgumentException("Missing item id");
                }
                ResourceLocation id = ResourceLocation.parse(json.get("id").getAsString());
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
                if (item == Items.AIR) {
                    throw new IllegalArgumentException("Item must not be minecraft:air");
                }
                int count = json.has("count") ? json.get("count").getAsInt() : 1;
                if (count < 1 || count > 99) {
                    throw new IllegalArgumentException("Count out of range 1..99: " + count);
                }
                ItemStack stack = new ItemStack(item, count);
                if (json.has("components")) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("components").entrySet()) {
                        boolean removed = entry.getKey().startsWith("!");
                        ResourceLocation key = ResourceLocation.parse(removed ? entry.getKey().substring(1) : entry.getKey());
                        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(key)
                                .orElseThrow(() -> new IllegalArgumentException("Unknown data component " + key));
                        if (removed) {
                            // In this stub a stack starts with no components, so a "!" entry only
                            // undoes an earlier entry in the same object. In Minecraft it can also
                            // remove one of the item's default components.
                            stack.components.remove(type);
                        } else {
                            stack.components.put(type, type.decode(entry.getValue()));
                        }
                    }
                }
                return DataResult.success(stack);
            } catch (RuntimeException e) {
                return DataResult.error("Invalid item stack " + element + ": " + e.getMessage());
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /**
     * This is fixed at 64 here. Minecraft reads the max stack size component, so, for example,
     * tools give 1.
     */
    public int getMaxStackSize() {
        return 64;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack are seen here. Minecraft falls back to the item's
        // default components, so, for example, its max stack size is found without ever being set
        // on the stack.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (or, for null, removes) a component and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    /** The custom name, else the item name component, else the item's translatable name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            name = get(DataComponents.ITEM_NAME);
        }
        return name != null ? name : Component.translatable(getItem().getDescriptionId());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
