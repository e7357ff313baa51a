/*
 * Checks how CratePermissions answers for a plain player, for command sources and for the server
 * itself. It covers built-in nodes, configured permission strings, the bit mask and nodes().
 * Raising the player to permission level 2 within a test turns the admin answers from false to
 * true. JUnit builds a new test instance for each method, so that raised level does not carry into
 * the next test.
 */
package dev.frogs.stellarcrates.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

class CratePermissionsTest {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Pat"));

    @Test
    void playerNodesAreOpenToAllAndAdminNodesNeedOperatorLevelTwo() {
        assertTrue(CratePermissions.has(player, CratePermissions.OPEN));
        assertTrue(CratePermissions.has(player, CratePermissions.TRANSFER));
        assertFalse(CratePermissions.has(player, CratePermissions.ADMIN));
        assertFalse(CratePermissions.has(player, CratePermissions.ADMIN_BLOCKS));
        // A command source wrapping the level-0 player is refused the admin node, just as the
        // player is.
        assertFalse(CratePermissions.has(new CommandSourceStack(server, player, text -> { }), CratePermissions.ADMIN_CONTENT));
        // The server's own command source passes the admin content check.
        assertTrue(CratePermissions.has(server.createCommandSourceStack(), CratePermissions.ADMIN_CONTENT));
        // Before promotion the mask is 127, the low seven bits; after level 2 it is 255, adding
        // the 128 bit.
        assertEquals(127, CratePermissions.mask(player));
        player.setPermissionLevel(2);
        assertTrue(CratePermissions.has(player, CratePermissions.ADMIN_BLOCKS));
        assertTrue(CratePermissions.has(new CommandSourceStack(server, player, text -> { }), CratePermissions.ADMIN_CONTENT));
        assertEquals(255, CratePermissions.mask(player));
    }

    @Test
    void configuredPermissionStringsNeedOperatorsUnlessBlank() {
        // A blank string or an empty set asks for nothing, so it passes for anyone.
        assertTrue(CratePermissions.has(player, "  "));
        assertTrue(CratePermissions.hasAll(player, Set.of()));
        assertFalse(CratePermissions.has(player, "Shop:VIP.Gold"));
        // One blank entry does not rescue the set: the non-blank "ranks.vip" still needs an
        // operator.
        assertFalse(CratePermissions.hasAll(player, Set.of("", "ranks.vip")));
        player.setPermissionLevel(2);
        assertTrue(CratePermissions.hasAll(player, Set.of("Shop:VIP.Gold", "ranks.vip")));
    }

    /** The host only answers nodes that were registered, so every node the mod checks must be in nodes(). */
    @Test
    void everyDeclaredNodeIsRegistered() throws IllegalAccessException {
        Set<Object> registered = new HashSet<>();
        CratePermissions.nodes().forEach(registered::add);
        int declared = 0;
        // Scans the public PermissionNode fields by reflection; field.get(null) works because they
        // are static.
        for (Field field : CratePermissions.class.getDeclaredFields()) {
            if (field.getType() != PermissionNode.class || !Modifier.isPublic(field.getModifiers())) continue;
            declared++;
            assertTrue(registered.contains(field.get(null)), field.getName() + " is not registered");
        }
        // Equal counts mean nodes() holds nothing beyond the declared public fields, on top of
        // each field being present.
        assertEquals(declared, registered.size());
    }
}
