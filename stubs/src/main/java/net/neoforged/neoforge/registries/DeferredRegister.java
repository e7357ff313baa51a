// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/** register(IEventBus) puts the entries into the matching built-in registry at once (sound events only). */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name), factory);
        entries.add(holder);
        return holder;
    }

    /**
     * The bus is unused; NeoForge registers the entries from a RegisterEvent listener on it, not
     * at once.
     */
    @SuppressWarnings("unchecked")
    public synchronized void register(IEventBus bus) {
        // A repeat call returns silently here; NeoForge throws IllegalStateException.
        if (registered) return;
        registered = true;
        Registry<T> registry = registryKey.equals(Registries.SOUND_EVENT) ? (Registry<T>) BuiltInRegistries.SOUND_EVENT : null;
        if (registry == null) return;
        for (DeferredHolder<T, ? extends T> holder : entries) {
            if (!registry.containsKey(holder.getId())) registry.register(holder.getId(), holder.get());
        }
    }
}
