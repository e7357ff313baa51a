package dev.frogs.stellarcrates.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.integration.ItemStackSupport;
import dev.frogs.stellarcrates.integration.PixelmonBridge;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.probability.ProbabilityEngine;
import dev.frogs.stellarcrates.security.SecurityPolicy;
import dev.frogs.stellarcrates.service.CreditRouter;
import dev.frogs.stellarcrates.util.DefinitionIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Turns rolled rewards into self-contained components and delivers them. A component is delivered
 * from its key, type and payload alone (claims rebuild it without a reward id), and delivering the
 * same ITEM or POKEMON component again never gives it twice: item parts carry origin markers until
 * the delivery is committed, Pokémon carry their origin tag.
 */
public final class RewardEngine {
    /** The same settings as storage's serializer, so plans serialize to identical strings. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String ORIGIN = "StellarCratesOrigin";
    private static final String REWARD = "StellarCratesReward";
    private static final String PART = "StellarCratesPart";
    private static final Map<String, RewardHandler> HANDLERS = new ConcurrentHashMap<>();

    public enum Status {
        DELIVERED,
        CREDIT,
        FAILED
    }

    /** Delivery for CUSTOM rewards, registered per provider id; runs on the server thread. */
    @FunctionalInterface
    public interface RewardHandler {
        DeliveryResult deliver(ServerPlayer player, CrateModels.RolledReward reward);
    }

    /** Texts are cut to the storage column sizes: destination 160, reference 220, error 1000. */
    public record DeliveryResult(Status status, String destination, String reference, String creditId,
                                 long creditAmount, String error) {
        public DeliveryResult {
            status = status == null ? Status.FAILED : status;
            destination = cut(destination, 160);
            reference = cut(reference, 220);
            creditId = creditId == null ? "" : creditId;
            error = status == Status.FAILED && (error == null || error.isBlank()) ? "Delivery failed" : cut(error, 1000);
        }

        public static DeliveryResult delivered(String destination, String reference) {
            return new DeliveryResult(Status.DELIVERED, destination, reference, "", 0L, "");
        }

        /** CrateService books the credit in the ledger; the engine never touches balances. */
        public static DeliveryResult credit(String creditId, long amount) {
            return new DeliveryResult(Status.CREDIT, "", "", creditId, amount, "");
        }

        public static DeliveryResult failed(String error) {
            return new DeliveryResult(Status.FAILED, "", "", "", 0L, error);
        }
    }

    public static void registerHandler(String providerId, RewardHandler handler) {
        Objects.requireNonNull(handler, "reward handler");
        String id = provider(providerId);
        if (HANDLERS.putIfAbsent(id, handler) != null) {
            throw new IllegalStateException("Duplicate reward handler: " + id);
        }
    }

    public static void unregisterHandler(String providerId) {
        HANDLERS.remove(provider(providerId));
    }

    /**
     * One component per selected reward, keyed "<openingId>:<rollIndex>"; a composite expands into
     * its children, keyed "<parent key>:<child index>", all sharing the roll index. Runs on the
     * server thread. Any problem throws, so the opening fails before it is rolled.
     */
    public List<CrateModels.RolledReward> materialize(ServerPlayer player, CrateModels.CatalogSnapshot catalog,
                                                      UUID openingId, List<ProbabilityEngine.SelectedReward> selected) {
        List<CrateModels.RolledReward> result = new ArrayList<>();
        for (ProbabilityEngine.SelectedReward entry : selected) {
            materialize(player, catalog, entry.reward(), openingId + ":" + entry.rollIndex(), entry.rollIndex(), result);
        }
        return result;
    }

    private static void materialize(ServerPlayer player, CrateModels.CatalogSnapshot catalog,
                                    CrateModels.RewardDefinition reward, String key, int rollIndex,
                                    List<CrateModels.RolledReward> result) {
        if (reward.type() == CrateModels.RewardType.COMPOSITE) {
            List<?> children = reward.data().get("children") instanceof List<?> list ? list : List.of();
            for (int index = 0; index < children.size(); index++) {
                CrateModels.RewardDefinition child = catalog.rewards().get(namespaced(String.valueOf(children.get(index))));
                if (child == null) {
                    throw new IllegalArgumentException("Composite reward " + reward.id() + " references missing child " + children.get(index));
                }
                materialize(player, catalog, child, key + ":" + index, rollIndex, result);
            }
            return;
        }
        // The payload keeps the reward data, so the announcement keys travel with the component.
        Map<String, Object> payload = new LinkedHashMap<>(reward.data());
        int dex = reward.previewDex();
        boolean shiny = reward.previewShiny();
        String form = reward.previewForm();
        String palette = reward.previewPalette();
        switch (reward.type()) {
            case ITEM -> {
                // The exact stack is baked in; components are already inside stack-json.
                ItemStack stack = ItemStackSupport.create(player.registryAccess(), payload);
                payload.remove("components");
                payload.put("stack-json", ItemStackSupport.encode(player.registryAccess(), stack.copyWithCount(1)));
                payload.put("_stellar_item_count", stack.getCount());
            }
            case POKEMON -> {
                // Template values first, reward data on top; an exact snapshot wins over a specification.
                payload.clear();
                String template = string(reward.data(), "template");
                if (!template.isBlank()) {
                    Map<String, Object> base = catalog.pokemonTemplates().get(namespaced(template));
                    if (base == null) {
                        throw new IllegalArgumentException("Pokémon reward " + reward.id() + " references missing template " + template);
                    }
                    payload.putAll(base);
                }
                payload.putAll(reward.data());
                String snapshot = string(payload, "snapshot-snbt");
                PixelmonBridge.MaterializedPokemon pokemon = snapshot.isBlank()
                        ? PixelmonBridge.materialize(string(payload, "specification"), payload.get("generation"), player, key, reward.id())
                        : PixelmonBridge.materializeSnapshot(snapshot, payload.get("generation"), player, key, reward.id());
                payload.putAll(PixelmonBridge.payload(pokemon));
                dex = pokemon.dex();
                shiny = pokemon.shiny();
                form = pokemon.form();
                palette = pokemon.palette();
            }
            case CURRENCY -> {
                String currency = string(payload, "currency");
                long amount = payload.get("amount") instanceof Number number ? number.longValue() : Long.parseLong(string(payload, "amount"));
                if (amount <= 0L) {
                    throw new IllegalArgumentException("Currency reward " + reward.id() + " needs a positive amount");
                }
                payload.put("currency", currency.isBlank() ? CreditRouter.UNIVERSAL_CREDIT_ID : DefinitionIds.normalize(currency));
                payload.put("amount", amount);
            }
            case COMMAND, PERMISSION -> {
                // A non-empty "commands" list wins over "command", then "permission-command".
                // Placeholders are filled now, so the stored payload shows exactly what runs.
                List<?> raw = payload.get("commands") instanceof List<?> list && !list.isEmpty()
                        ? list : List.of(string(payload, "command").isBlank() ? string(payload, "permission-command") : string(payload, "command"));
                List<String> commands = new ArrayList<>();
                for (Object command : raw) {
                    commands.add(String.valueOf(command)
                            .replace("%player%", player.getGameProfile().getName())
                            .replace("%permission%", string(payload, "permission"))
                            .replace("%duration%", string(payload, "duration-seconds")));
                }
                payload.put("commands", commands);
            }
            case CUSTOM -> {
                // A reward without a provider is handled by the provider registered under its own id.
                if (string(payload, "provider").isBlank()) {
                    payload.put("provider", reward.id());
                }
            }
            default -> {
            }
        }
        result.add(new CrateModels.RolledReward(key, reward.id(), reward.displayName(), reward.description(),
                reward.tier(), reward.type(), GSON.toJson(payload), dex, shiny, form, palette, rollIndex));
    }

    /** Never throws: every problem becomes FAILED, which CrateService turns into a claim. */
    public DeliveryResult deliverMainThread(ServerPlayer player, CrateModels.RolledReward reward) {
        try {
            if (reward.type() == CrateModels.RewardType.CURRENCY) {
                // Read as JSON so the amount stays an exact long.
                JsonObject json = JsonParser.parseString(reward.payloadJson()).getAsJsonObject();
                return DeliveryResult.credit(json.get("currency").getAsString(), json.get("amount").getAsLong());
            }
            // An offline player's inventory, party and commands are not safe targets.
            if (player.hasDisconnected()) {
                return DeliveryResult.failed("Player went offline before delivery");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = GSON.fromJson(reward.payloadJson(), Map.class);
            Map<String, Object> data = payload == null ? Map.of() : payload;
            return switch (reward.type()) {
                case ITEM -> deliverItem(player, reward, data);
                case POKEMON -> {
                    PixelmonBridge.Delivery delivery = PixelmonBridge.give(player, string(data, "snbt"), reward.componentKey());
                    yield delivery.delivered()
                            ? DeliveryResult.delivered(delivery.destination(), delivery.reference())
                            : DeliveryResult.failed(delivery.error());
                }
                case COMMAND, PERMISSION -> runCommands(player, data);
                case CUSTOM -> {
                    RewardHandler handler = HANDLERS.get(provider(string(data, "provider")));
                    if (handler == null) {
                        yield DeliveryResult.failed("No reward handler is registered for " + string(data, "provider"));
                    }
                    DeliveryResult result = handler.deliver(player, reward);
                    yield result == null ? DeliveryResult.failed("Reward handler returned no result") : result;
                }
                default -> DeliveryResult.failed("Composite rewards are delivered through their children");
            };
        } catch (Exception exception) {
            return DeliveryResult.failed("Delivery failed: " + exception.getMessage());
        }
    }

    /** Distinct origin markers in the player's inventory, at most 128 (all storage checks). */
    public List<String> transactionalItemOrigins(ServerPlayer player) {
        Set<String> origins = new LinkedHashSet<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && origins.size() < 128; slot++) {
            CustomData data = inventory.getItem(slot).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            if (data.contains(ORIGIN)) {
                origins.add(data.getUnsafe().getString(ORIGIN));
            }
        }
        return List.copyOf(origins);
    }

    /** Strips the markers of a committed delivery, so those items stack with plain ones again. */
    public void finalizeCommittedItemDelivery(ServerPlayer player, String origin) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            if (!data.contains(ORIGIN) || !data.getUnsafe().getString(ORIGIN).equals(origin)) {
                continue;
            }
            CompoundTag custom = data.copyTag();
            custom.remove(ORIGIN);
            custom.remove(REWARD);
            custom.remove(PART);
            if (custom.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
            }
        }
        inventory.setChanged();
    }

    /**
     * The stack is split into max-size parts, each marked with the component key and its part
     * number. Parts already in the inventory are skipped, so a retry only adds what is missing;
     * marked parts never merge with other stacks, so each part lands whole or not at all.
     */
    private static DeliveryResult deliverItem(ServerPlayer player, CrateModels.RolledReward reward, Map<String, Object> payload) {
        ItemStack stack = ItemStackSupport.create(player.registryAccess(), payload);
        Inventory inventory = player.getInventory();
        Set<Integer> present = new HashSet<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            CustomData data = inventory.getItem(slot).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            if (data.contains(ORIGIN) && data.getUnsafe().getString(ORIGIN).equals(reward.componentKey())) {
                present.add(data.getUnsafe().getInt(PART));
            }
        }
        int total = stack.getCount();
        int max = Math.max(1, stack.getMaxStackSize());
        boolean complete = true;
        for (int part = 0; part * max < total; part++) {
            if (present.contains(part)) {
                continue;
            }
            ItemStack piece = stack.copyWithCount(Math.min(max, total - part * max));
            CompoundTag custom = piece.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            custom.putString(ORIGIN, reward.componentKey());
            custom.putString(REWARD, reward.rewardId());
            custom.putInt(PART, part);
            piece.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
            complete &= inventory.add(piece);
        }
        inventory.setChanged();
        return complete
                ? DeliveryResult.delivered("inventory", total + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()))
                : DeliveryResult.failed("Inventory is full");
    }

    /** Every command is checked before the first one runs; they run as the server console. */
    private static DeliveryResult runCommands(ServerPlayer player, Map<String, Object> payload) throws Exception {
        List<String> commands = new ArrayList<>();
        if (payload.get("commands") instanceof List<?> list) {
            for (Object command : list) {
                commands.add(SecurityPolicy.validateCommand(ConfigManager.snapshot().security(), String.valueOf(command)));
            }
        }
        if (commands.isEmpty()) {
            return DeliveryResult.failed("Action reward has no command");
        }
        MinecraftServer server = player.getServer();
        for (String command : commands) {
            server.getCommands().getDispatcher().execute(command, server.createCommandSourceStack());
        }
        return DeliveryResult.delivered("command", commands.size() + " command(s)");
    }

    /** Like IntegrationRegistry ids: lowercase, "stellar_crates:" when no namespace is given. */
    private static String provider(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) {
            throw new IllegalArgumentException("Reward provider ID is required");
        }
        return clean.contains(":") ? clean : "stellar_crates:" + clean;
    }

    /** The same form as ConfigManager's reward and template map keys. */
    private static String namespaced(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return clean.contains(":") ? clean : "stellar_crates:" + clean;
    }

    private static String string(Map<String, Object> data, String key) {
        return Objects.toString(data.get(key), "").trim();
    }

    private static String cut(String value, int max) {
        String clean = value == null ? "" : value;
        return clean.substring(0, Math.min(max, clean.length()));
    }
}
