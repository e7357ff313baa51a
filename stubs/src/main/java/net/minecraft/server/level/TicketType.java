// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal");
    private final String name;

    public TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
