/*
 * Defines the permission nodes that StellarCrates checks and wraps lookups through the NeoForge
 * PermissionAPI. Fixed nodes come from player(), which allows everyone by default, or admin(),
 * which allows operators at level 2 and above. Free-form permission strings from catalog content
 * become cached nodes through dynamic(), and nodes(catalog) lists them so they can be registered
 * next to the fixed ones. When a PermissionAPI lookup throws, the has overloads fall back to
 * PLAYER_DEFAULTS and vanilla operator levels.
 */
package dev.frogs.stellarcrates.permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import dev.frogs.stellarcrates.model.CrateModels;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class CratePermissions {
    /**
     * One bit per capability, combined by mask(); only these eight capabilities have a bit.
     */
    public static final int MASK_VIEW = 1, MASK_PREVIEW = 2, MASK_OPEN = 4, MASK_BULK = 8, MASK_CLAIMS = 16, MASK_HISTORY = 32, MASK_SKIP = 64, MASK_ADMIN = 128;
    public static final PermissionNode<Boolean> MENU = player("menu", "Open the crate catalog");
    public static final PermissionNode<Boolean> VIEW = player("view", "View crate details");
    public static final PermissionNode<Boolean> PREVIEW = player("preview", "Preview reward pools and odds");
    public static final PermissionNode<Boolean> OPEN = player("open", "Open virtual crates");
    public static final PermissionNode<Boolean> BULK = player("bulk", "Open multiple crates");
    public static final PermissionNode<Boolean> CLAIMS = player("claims", "Use the pending reward mailbox");
    public static final PermissionNode<Boolean> HISTORY = player("history", "View opening history");
    public static final PermissionNode<Boolean> SKIP = player("skip", "Skip optional reveal animations");
    public static final PermissionNode<Boolean> TRANSFER = player("transfer", "Transfer enabled virtual credits");
    public static final PermissionNode<Boolean> CHEST = player("chest", "Use vanilla fallback menus");
    public static final PermissionNode<Boolean> CLIENT = player("client", "Use the optional cinematic client");
    public static final PermissionNode<Boolean> CACHE_CLAIM = player("cache.claim", "Claim caches after their verified challenge");
    public static final PermissionNode<Boolean> ADMIN_CACHES = admin("admin.caches", "Create, configure and manage world caches");
    public static final PermissionNode<Boolean> ADMIN = admin("admin", "Use StellarCrates administration");
    public static final PermissionNode<Boolean> ADMIN_CONTENT = admin("admin.content", "Validate and reload crate content");
    public static final PermissionNode<Boolean> ADMIN_BALANCE = admin("admin.balance", "Mutate virtual credit balances");
    public static final PermissionNode<Boolean> ADMIN_PITY = admin("admin.pity", "Inspect or mutate pity state");
    public static final PermissionNode<Boolean> ADMIN_RECOVERY = admin("admin.recovery", "Retry and repair transactions");
    public static final PermissionNode<Boolean> ADMIN_AUDIT = admin("admin.audit", "Read sensitive audit records");
    public static final PermissionNode<Boolean> ADMIN_STORAGE = admin("admin.storage", "Operate storage and migrations");
    public static final PermissionNode<Boolean> ADMIN_SIMULATE = admin("admin.simulate", "Run probability simulations");
    public static final PermissionNode<Boolean> ADMIN_VOUCHER = admin("admin.voucher", "Issue and invalidate signed vouchers");
    public static final PermissionNode<Boolean> ADMIN_DEBUG = admin("admin.debug", "Read debug traces and health data");
    public static final PermissionNode<Boolean> ADMIN_BLOCKS = admin("admin.blocks", "Attach and manage protected crate blocks");
    public static final PermissionNode<Boolean> ADMIN_UI = admin("admin.ui", "Open and save server-authoritative live UI customizations");

    /**
     * Holds each of the 25 fixed nodes declared above, the list that nodes() hands out for
     * registration.
     */
    private static final List<PermissionNode<?>> ALL = List.of(MENU, VIEW, PREVIEW, OPEN, BULK, CLAIMS, HISTORY, SKIP,
            TRANSFER, CHEST, CLIENT, ADMIN, ADMIN_CONTENT, ADMIN_BALANCE, ADMIN_PITY, ADMIN_RECOVERY, ADMIN_AUDIT,
            ADMIN_STORAGE, ADMIN_SIMULATE, ADMIN_VOUCHER, ADMIN_DEBUG, ADMIN_BLOCKS, ADMIN_UI, CACHE_CLAIM, ADMIN_CACHES);
    /**
     * Used only when the permission lookup fails; TRANSFER is built by player() but left out here,
     * so a failed lookup requires operator level 2 for it.
     */
    private static final Set<PermissionNode<Boolean>> PLAYER_DEFAULTS = Set.of(MENU, VIEW, PREVIEW, OPEN, BULK,
            CLAIMS, HISTORY, SKIP, CHEST, CLIENT, CACHE_CLAIM);

    private CratePermissions() {}

    public static Iterable<PermissionNode<?>> nodes() {return ALL;}

    /**
     * The nodes of every free-form permission string that a catalog's crates and pool entries name,
     * so they are registered beside the fixed nodes. A null catalog names none.
     */
    public static List<PermissionNode<?>> nodes(CrateModels.CatalogSnapshot catalog) {
        if (catalog == null) {return List.of();}
        // Because dynamic() returns one cached instance per normalized key, "VIP" and " vip " map
        // to the same node, and distinct() keeps it once.
        return Stream.concat(catalog.crates().values().stream().flatMap(crate -> crate.permissions().stream()),
                        catalog.pools().values().stream().flatMap(pool -> pool.entries().stream())
                                .flatMap(entry -> Stream.concat(entry.requiredPermissions().stream(), entry.excludedPermissions().stream())))
                .filter(permission -> permission != null && !permission.isBlank())
                .<PermissionNode<?>>map(CratePermissions::dynamic).distinct().toList();
    }

    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException ignored) {
            // A failed lookup grants the player defaults to anyone and every other node only to
            // operators at level 2 or higher.
            return PLAYER_DEFAULTS.contains(node) || player.hasPermissions(2);
        }
    }

    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
        // Console and command-block sources use the vanilla level: 0 for player-default nodes, 2
        // for the rest.
        return source.getEntity() instanceof ServerPlayer player ? has(player, node) : source.hasPermission(PLAYER_DEFAULTS.contains(node) ? 0 : 2);
    }

    /** Checks a free-form permission string; a blank one means no requirement, and if the lookup fails only operators pass. */
    public static boolean has(ServerPlayer player, String permission) {
        if (permission == null || permission.isBlank()) {return true;}
        var node = dynamic(permission);
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException ignored) {return player.hasPermissions(2);}
    }

    public static boolean hasAll(ServerPlayer player, Set<String> permissions) {
        // A null set means no requirement; an empty set also passes, because allMatch is true on
        // an empty stream.
        return permissions == null || permissions.stream().allMatch(permission -> has(player, permission));
    }

    public static int mask(ServerPlayer player) {
        // Example: a player holding VIEW, OPEN and ADMIN but nothing else gets 1 | 4 | 128 = 133.
        return (has(player, VIEW) ? MASK_VIEW : 0) | (has(player, PREVIEW) ? MASK_PREVIEW : 0)
                | (has(player, OPEN) ? MASK_OPEN : 0) | (has(player, BULK) ? MASK_BULK : 0)
                | (has(player, CLAIMS) ? MASK_CLAIMS : 0) | (has(player, HISTORY) ? MASK_HISTORY : 0)
                | (has(player, SKIP) ? MASK_SKIP : 0) | (has(player, ADMIN) ? MASK_ADMIN : 0);
    }

    /**
     * Keyed by the trimmed, lower-cased string; LinkedHashMap is not thread-safe, so it is touched
     * only inside the synchronized dynamic().
     */
    private static final Map<String, PermissionNode<Boolean>> DYNAMIC = new LinkedHashMap<>();

    private static synchronized PermissionNode<Boolean> dynamic(String raw) {
        String key = raw.trim().toLowerCase(Locale.ROOT);
        return DYNAMIC.computeIfAbsent(key, value -> {
            int separator = value.indexOf(':');
            // A colon at index 0 does not count, so the first dot is tried instead; e.g.
            // "ranks.gold" splits into namespace "ranks" and path "gold".
            if (separator < 1) {separator = value.indexOf('.');}
            // With no separator past index 0 the whole key becomes the path under
            // "stellar_crates"; e.g. ":x" has no dot, so it ends up as stellar_crates with path
            // "_x".
            String namespace = separator > 0 ? value.substring(0, separator) : "stellar_crates";
            String path = separator > 0 ? value.substring(separator + 1) : value;
            namespace = namespace.replaceAll("[^a-z0-9_.-]", "_");
            // Each character outside a-z, 0-9, underscore, dot and hyphen becomes an underscore;
            // e.g. "Shop:VIP Access" gives namespace "shop" and path "vip_access".
            path = path.replaceAll("[^a-z0-9_.-]", "_");
            // Dynamic nodes get no information text and default to operators at level 2.
            return new PermissionNode<>(namespace, path, PermissionTypes.BOOLEAN,
                    (player, uuid, context) -> player != null && player.hasPermissions(2));
        });
    }

    private static PermissionNode<Boolean> player(String id, String description) {
        // Each fixed node's path carries the "stellarcrates." prefix, so MENU is
        // stellar_crates:stellarcrates.menu.
        var node = new PermissionNode<>("stellar_crates", "stellarcrates." + id, PermissionTypes.BOOLEAN, (player, uuid, context) -> true);
        node.setInformation(Component.literal("StellarCrates " + id), Component.literal(description));
        return node;
    }

    private static PermissionNode<Boolean> admin(String id, String description) {
        // The default denies when no player object is given.
        var node = new PermissionNode<>("stellar_crates", "stellarcrates." + id, PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && player.hasPermissions(2));
        node.setInformation(Component.literal("StellarCrates " + id), Component.literal(description));
        return node;
    }
}
