// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.phys;

/** What a player looks at; the host sets it (see ServerPlayer.setPick). */
public class HitResult {
    private final Type type;

    public HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type { MISS, BLOCK }
}
