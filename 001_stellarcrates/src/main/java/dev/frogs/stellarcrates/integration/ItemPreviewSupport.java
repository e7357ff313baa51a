/*
 * Builds a one-item display stack for a reward and turns it into a preview token. stack picks a
 * single source by priority: an exact stack JSON, a Pixelmon ball, an icon item, the rolled stack
 * JSON, and finally the reward's own data for ITEM rewards. It builds that source through
 * ItemStackSupport.create, then strips internal custom-data tags. token wraps stack and falls back
 * to a caller-supplied string whenever no stack can be produced.
 */
package dev.frogs.stellarcrates.integration;

import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.util.ItemPreviewToken;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ItemPreviewSupport {
    private ItemPreviewSupport() {
    }

    public static ItemStack stack(HolderLookup.Provider registries, CrateModels.RewardDefinition reward, Map<String, Object> rolled) {
        Map<String, Object> data = reward == null ? Map.of() : reward.data();
        Map<String, Object> source = null;
        // An explicit preview snapshot outranks every other source, including the rolled result.
        String exact = String.valueOf(data.getOrDefault("preview-stack-json", "")).trim();
        if (!exact.isBlank()) {
            source = Map.of("stack-json", exact);
        } else {
            String ball = String.valueOf(data.getOrDefault("preview-ball", "")).trim();
            String icon = String.valueOf(data.getOrDefault("preview-icon", "")).trim();
            // A ball name outranks an icon id when both are set.
            if (!ball.isBlank()) {
                source = Map.of("pixelmon-ball", ball);
            } else if (!icon.isBlank()) {
                source = Map.of("item", icon);
            } else if (rolled != null && rolled.containsKey("stack-json")) {
                source = rolled;
            } else if (reward != null && reward.type() == CrateModels.RewardType.ITEM) {
                source = data;
            }
        }
        if (source == null) {
            return ItemStack.EMPTY;
        }
        // Copying lets "components" be added without changing the immutable Map.of sources or the
        // reward's own data map.
        Map<String, Object> preview = new LinkedHashMap<>(source);
        // preview-components replaces any "components" entry the chosen source already had.
        if (data.get("preview-components") instanceof Map<?, ?> components) {
            preview.put("components", components);
        }
        // The count is forced to 1 whatever count or "_stellar_item_count" the source requested.
        ItemStack stack = ItemStackSupport.create(registries, preview).copyWithCount(1);
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // These three internal tags are removed so the preview carries no reward bookkeeping; if
        // nothing else remains, the custom data component is dropped entirely instead of being
        // left empty.
        custom.remove("StellarCratesOrigin");
        custom.remove("StellarCratesReward");
        custom.remove("StellarCratesPart");
        if (custom.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        }
        return stack;
    }

    public static String token(HolderLookup.Provider registries, CrateModels.RewardDefinition reward, Map<String, Object> rolled, String fallback) {
        // Without registries the stack cannot be encoded, so the fallback is returned at once;
        // unknown items, bad snapshots and empty results also end in the fallback.
        if (registries == null) {
            return fallback;
        }
        try {
            ItemStack stack = stack(registries, reward, rolled);
            // The token pairs the item's registry ID with the stack's full codec JSON.
            return stack.isEmpty() ? fallback : ItemPreviewToken.encode(
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                    ItemStackSupport.encode(registries, stack));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
