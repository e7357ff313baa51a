// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    /** A registered value: its key and the tags it belongs to. */
    record Reference<T>(ResourceKey<T> key, Set<TagKey<T>> tags) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }
    }
}
