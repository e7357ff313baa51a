/*
 * Creates item stacks from configuration maps and converts stacks to and from JSON with the
 * registry-aware item codec. create takes its base stack from an exact snapshot, a Pixelmon ball,
 * or a registry item id, in that order. It then merges any component patch by encoding the stack,
 * editing the JSON and decoding it again, and applies the final count. Name, lore and glint are
 * set only for plain registry items. fallbackName finally adds readable text to translatable names
 * the current language cannot resolve.
 */
package dev.frogs.stellarcrates.integration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.frogs.stellarcrates.util.ColorTranslator;
import dev.frogs.stellarcrates.util.ItemNameFallbackText;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** Strict item creation and item stack codecs. */
public final class ItemStackSupport {
    /**
     * Used only to turn the configured component map into a JSON tree.
     */
    private static final Gson JSON = new Gson();
    /**
     * 524,288 characters is 512 × 1024; both decode and the component merge in create are bound by
     * it.
     */
    public static final int MAX_SNAPSHOT_CHARS = 524_288;

    private ItemStackSupport() {
    }

    /**
     * Decodes an item stack snapshot from JSON with the registry-aware item codec. Blank or
     * oversized snapshots are rejected before parsing.
     */
    public static ItemStack decode(HolderLookup.Provider registries, String json) {
        if (json == null || json.isBlank() || json.length() > MAX_SNAPSHOT_CHARS) {
            throw new IllegalArgumentException("Item snapshot is empty or exceeds the safe size");
        }
        // Malformed JSON throws from the parser, and codec errors throw from getOrThrow.
        return ItemStack.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(json)).getOrThrow();
    }

    public static String encode(HolderLookup.Provider registries, ItemStack stack) {
        // The JSON text it returns is the form decode reads back.
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), stack).getOrThrow().toString();
    }

    public static ItemStack create(HolderLookup.Provider registries, Map<String, Object> data) {
        String exact = string(data, "stack-json");
        String ball = string(data, "pixelmon-ball");
        ItemStack stack;
        if (!exact.isBlank()) {
            stack = decode(registries, exact);
        } else if (!ball.isBlank()) {
            // A missing, non-numeric or non-positive count becomes 1.
            stack = PixelmonBallSupport.stack(ball, Math.max(1, number(data.get("count"), 1)));
        } else {
            ResourceLocation id = ResourceLocation.tryParse(string(data, "item"));
            // An unparsable or unregistered item id throws instead of producing air.
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                throw new IllegalArgumentException("Unknown item " + string(data, "item"));
            }
            stack = BuiltInRegistries.ITEM.get(id).getDefaultInstance();
            stack.setCount(Math.max(1, number(data.get("count"), 1)));
        }
        // Any base stack that comes out empty is rejected before components or counts are applied.
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Exact item snapshot did not decode");
        }
        // "_stellar_item_count" overrides the final count and defaults to the base stack's count;
        // with count 3 and no override the total is 3, and an override of 0 becomes 1.
        int total = Math.max(1, number(data.get("_stellar_item_count"), stack.getCount()));
        if (data.get("components") instanceof Map<?, ?> components && !components.isEmpty()) {
            // Merge the configured component patch into the encoded stack, dropping the opposite removal/addition key.
            JsonObject encoded = ItemStack.CODEC.encodeStart(
                    registries.createSerializationContext(JsonOps.INSTANCE), stack.copyWithCount(1)).getOrThrow().getAsJsonObject();
            JsonObject patch = encoded.has("components") ? encoded.getAsJsonObject("components") : new JsonObject();
            JSON.toJsonTree(components).getAsJsonObject().entrySet().forEach(entry -> {
                String key = entry.getKey();
                // A patch key "!minecraft:lore" removes a "minecraft:lore" entry and the reverse,
                // so an addition and a removal of one component never sit together; a key already
                // present is replaced by add.
                patch.remove(key.startsWith("!") ? key.substring(1) : "!" + key);
                patch.add(key, entry.getValue());
            });
            encoded.add("components", patch);
            // Decoding the merged JSON makes the codec check the patched components, and the same
            // size limit applies.
            stack = decode(registries, encoded.toString());
        }
        stack.setCount(total);
        // Snapshot and ball stacks keep their own data; name, lore and glow apply only to items
        // built from an id.
        if (exact.isBlank() && ball.isBlank()) {
            String name = string(data, "name");
            if (!name.isBlank()) {
                stack.set(DataComponents.CUSTOM_NAME, ColorTranslator.translate(name));
            }
            if (data.get("lore") instanceof List<?> lore && !lore.isEmpty()) {
                stack.set(DataComponents.LORE, new ItemLore(lore.stream().map(String::valueOf).map(ColorTranslator::translate).map(value -> (net.minecraft.network.chat.Component) value).toList()));
            }
            // Only a "glow" value of "true", in any letter case, turns the glint on.
            if (Boolean.parseBoolean(string(data, "glow"))) {
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
        }
        // An empty hint makes fallbackName derive the text from the translation key and the item's
        // registry path.
        fallbackName(stack, "");
        return stack;
    }

    /** Adds fallback text to a translatable item name when the active locale has no language entry. */
    public static void fallbackName(ItemStack stack, String hint) {
        if (stack.isEmpty()) {
            return;
        }
        Component name = stack.getHoverName();
        // The name is left as it is unless it is translatable, has no fallback yet, and the active
        // Language has no entry for its key.
        if (!(name.getContents() instanceof TranslatableContents translated)
                || translated.getFallback() != null
                || Language.getInstance().has(translated.getKey())) {
            return;
        }
        String fallback = hint == null || hint.isBlank()
                ? ItemNameFallbackText.fromTranslation(translated.getKey(), BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())
                : ItemNameFallbackText.readable(hint);
        // The rebuilt name keeps the original key, arguments and style, and copies of the old
        // siblings are appended.
        MutableComponent replacement = Component.translatableWithFallback(translated.getKey(), fallback, translated.getArgs())
                .withStyle(name.getStyle());
        name.getSiblings().forEach(sibling -> replacement.append(sibling.copy()));
        // The hover name reads the custom name first when one exists, so the replacement is
        // written to whichever component supplied it.
        stack.set(stack.has(DataComponents.CUSTOM_NAME) ? DataComponents.CUSTOM_NAME : DataComponents.ITEM_NAME, replacement);
    }

    private static String string(Map<String, Object> data, String key) {
        // A missing key yields ""; every value is stringified and trimmed.
        return String.valueOf(data.getOrDefault(key, "")).trim();
    }

    private static int number(Object value, int fallback) {
        try {
            // Numbers are truncated by intValue (2.9 gives 2); anything that fails to parse,
            // including null, gives the fallback.
            return value instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(value));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
