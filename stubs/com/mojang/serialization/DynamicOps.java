// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.serialization;

/** A serialized format (NBT, ...) whose values have type T. */
public interface DynamicOps<T> {
}
