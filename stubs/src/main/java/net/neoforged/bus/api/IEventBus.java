// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);
}
