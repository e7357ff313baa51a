// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    private final String name;

    public PermissionType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
