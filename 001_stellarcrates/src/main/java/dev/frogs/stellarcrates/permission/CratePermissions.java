/*
 * Declares the crate permission nodes and answers permission checks for players and command
 * sources. Player-feature nodes default to granted and admin nodes default to op level 2. Checks
 * go through NeoForge's PermissionAPI; if that call throws, they fall back to PLAYER_DEFAULTS or
 * op level 2. Free-form permission strings are turned into nodes on demand and cached. mask()
 * packs eight of the checks into one int.
 */
package dev.frogs.stellarcrates.permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class CratePermissions {
    /**
     * Each flag is its own bit, so mask() can OR them together; a player with only VIEW and OPEN
     * yields 1 | 4 = 5. MENU, TRANSFER, CHEST, CLIENT and the admin subnodes have no bit.
     */
    public static final int MASK_VIEW = 1;
    public static final int MASK_PREVIEW = 1 << 1;
    public static final int MASK_OPEN = 1 << 2;
    public static final int MASK_BULK = 1 << 3;
    public static final int MASK_CLAIMS = 1 << 4;
    public static final int MASK_HISTORY = 1 << 5;
    public static final int MASK_SKIP = 1 << 6;
    public static final int MASK_ADMIN = 1 << 7;

    /**
     * Built by player(), whose default resolver grants these nodes to everyone.
     */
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

    /**
     * Built by admin(), whose default resolver grants these nodes only to a non-null player at op
     * level 2 or higher.
     */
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
     * Immutable list of every fixed node, handed out as-is by nodes().
     */
    private static final List<PermissionNode<?>> ALL = List.of(
            MENU, VIEW, PREVIEW, OPEN, BULK, CLAIMS, HISTORY, SKIP, TRANSFER, CHEST, CLIENT,
            ADMIN, ADMIN_CONTENT, ADMIN_BALANCE, ADMIN_PITY, ADMIN_RECOVERY, ADMIN_AUDIT,
            ADMIN_STORAGE, ADMIN_SIMULATE, ADMIN_VOUCHER, ADMIN_DEBUG, ADMIN_BLOCKS, ADMIN_UI);

    /**
     * Used only by the fallback paths when PermissionAPI throws. TRANSFER is not in this set, so
     * on that path it needs op level 2 even though its node default grants it.
     */
    private static final Set<PermissionNode<Boolean>> PLAYER_DEFAULTS = Set.of(
            MENU, VIEW, PREVIEW, OPEN, BULK, CLAIMS, HISTORY, SKIP, CHEST, CLIENT);
    /**
     * Keyed by the trimmed, lowercased string and guarded by the synchronized dynamic(). It gains
     * one entry per distinct string and has no removal.
     */
    private static final Map<String, PermissionNode<Boolean>> DYNAMIC = new LinkedHashMap<>();

    private CratePermissions() {
    }

    public static Iterable<PermissionNode<?>> nodes() {
        return ALL;
    }

    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        // Any RuntimeException from the API is swallowed and replaced by the local default rule.
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException ignored) {
            return PLAYER_DEFAULTS.contains(node) || player.hasPermissions(2);
        }
    }

    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
        // Only a ServerPlayer entity goes through the player path. Other sources, such as the
        // console, need level 0 for a default node and level 2 for the rest.
        return source.getEntity() instanceof ServerPlayer player
                ? has(player, node)
                : source.hasPermission(PLAYER_DEFAULTS.contains(node) ? 0 : 2);
    }

    public static boolean has(ServerPlayer player, String permission) {
        // No requirement, or a blank one, always passes.
        if (permission == null || permission.isBlank()) {
            return true;
        }
        PermissionNode<Boolean> node = dynamic(permission);
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException ignored) {
            // Unlike the node overload, the fallback here ignores PLAYER_DEFAULTS and always
            // requires op level 2.
            return player.hasPermissions(2);
        }
    }

    public static boolean hasAll(ServerPlayer player, Set<String> permissions) {
        // A null set passes, and so does an empty one, because allMatch is true on no elements.
        // Checking stops at the first string that is denied.
        return permissions == null || permissions.stream().allMatch(permission -> has(player, permission));
    }

    /**
     * Makes one permission lookup per flagged node, eight in all, on every call.
     */
    public static int mask(ServerPlayer player) {
        int value = 0;
        if (has(player, VIEW)) {
            value |= MASK_VIEW;
        }
        if (has(player, PREVIEW)) {
            value |= MASK_PREVIEW;
        }
        if (has(player, OPEN)) {
            value |= MASK_OPEN;
        }
        if (has(player, BULK)) {
            value |= MASK_BULK;
        }
        if (has(player, CLAIMS)) {
            value |= MASK_CLAIMS;
        }
        if (has(player, HISTORY)) {
            value |= MASK_HISTORY;
        }
        if (has(player, SKIP)) {
            value |= MASK_SKIP;
        }
        if (has(player, ADMIN)) {
            value |= MASK_ADMIN;
        }
        return value;
    }

    // Caches a node for a free-form permission string; the namespace is split off at ':' or, failing that, '.'.
    private static synchronized PermissionNode<Boolean> dynamic(String raw) {
        // Normalising first makes " VIP.Gold" and "vip.gold" share one cached node.
        String permission = raw.trim().toLowerCase(Locale.ROOT);
        return DYNAMIC.computeIfAbsent(permission, key -> {
            int separator = key.indexOf(':');
            // A colon at index 0, or no colon at all, falls back to the first dot. "lp:vip" gives
            // lp/vip, "rank.vip.gold" gives rank/vip.gold, and "vip" gives stellar_crates/vip.
            // ":vip" has no dot, so it keeps the whole key as the path, which sanitises to "_vip".
            if (separator < 1) {
                separator = key.indexOf('.');
            }
            String namespace = separator > 0 ? key.substring(0, separator) : "stellar_crates";
            String path = separator > 0 ? key.substring(separator + 1) : key;
            namespace = namespace.replaceAll("[^a-z0-9_.-]", "_");
            path = path.replaceAll("[^a-z0-9_.-]", "_");
            // Dynamic nodes are not given display information, and by default they require op
            // level 2.
            return new PermissionNode<>(namespace, path, PermissionTypes.BOOLEAN,
                    (player, uuid, context) -> player != null && player.hasPermissions(2));
        });
    }

    private static PermissionNode<Boolean> player(String id, String description) {
        // The id is prefixed, so "open" becomes path "stellarcrates.open" in namespace
        // stellar_crates. The resolver returns true even for a null player.
        PermissionNode<Boolean> node = new PermissionNode<>("stellar_crates", "stellarcrates." + id,
                PermissionTypes.BOOLEAN, (player, uuid, context) -> true);
        node.setInformation(Component.literal("StellarCrates " + id), Component.literal(description));
        return node;
    }

    private static PermissionNode<Boolean> admin(String id, String description) {
        // Same naming as player(), but the default resolver needs a non-null player with op level
        // 2.
        PermissionNode<Boolean> node = new PermissionNode<>("stellar_crates", "stellarcrates." + id,
                PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && player.hasPermissions(2));
        node.setInformation(Component.literal("StellarCrates " + id), Component.literal(description));
        return node;
    }
}
