// Stand-in for the host (DataFixerUpper): written from StellarCrates' call sites, not the real library.
package com.mojang.serialization;

/** A data format (here only JSON). */
public interface DynamicOps<T> {
}
