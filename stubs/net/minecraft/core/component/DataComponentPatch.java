// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core.component;

import java.util.Map;

/** The changes an item stack makes to its item's default components; the stand-in knows only EMPTY. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<Object, Object> changes;

    private DataComponentPatch(Map<Object, Object> changes) {
        this.changes = changes;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + changes;
    }
}
