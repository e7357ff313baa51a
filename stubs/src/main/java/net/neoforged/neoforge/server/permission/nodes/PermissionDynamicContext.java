// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {}
