// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The inputs a kind of loot roll needs. */
public class LootContextParamSet {
    /**
     * The host also keeps an allowed set; this stub keeps only the required one.
     */
    private final Set<LootContextParam<?>> required;

    LootContextParamSet(Set<LootContextParam<?>> required) {
        this.required = Set.copyOf(required);
    }

    /** Host plumbing: the inputs a roll of this kind must be given. */
    public Set<LootContextParam<?>> getRequired() {
        return required;
    }

    @Override
    public String toString() {
        return "LootContextParamSet" + required;
    }
}
