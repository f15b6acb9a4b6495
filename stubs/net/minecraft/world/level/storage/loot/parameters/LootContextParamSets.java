// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The kinds of loot rolls the stand-in knows. */
public class LootContextParamSets {
    /** Fishing: where the bobber is and the rod used. */
    public static final LootContextParamSet FISHING =
            new LootContextParamSet(Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));

    private LootContextParamSets() {
    }
}
