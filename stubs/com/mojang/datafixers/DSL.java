// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.datafixers;

/** Names the kinds of data a fixer can upgrade. */
public interface DSL {
    /** One kind of data (block state, entity, ...), known by name. */
    interface TypeReference {
        String typeName();
    }
}
