// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.server.permission;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Answers every node through its default resolver (no permission plugin is installed). */
public final class PermissionAPI {
    private PermissionAPI() {}

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player == null ? null : player.getUUID(), context);
    }
}
