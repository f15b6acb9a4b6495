// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

/** Upgrades saved data between data versions. The stand-in knows no fixes, so data of every version passes through unchanged. */
public interface DataFixer {
    default <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
        return input;
    }
}
