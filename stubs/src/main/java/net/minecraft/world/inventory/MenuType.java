// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
    private final String id;

    public MenuType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
