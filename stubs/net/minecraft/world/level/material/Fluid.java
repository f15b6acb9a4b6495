// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A fluid (water, lava, or the empty fluid). The stand-in models only still source blocks. */
public abstract class Fluid {
    private final FluidState defaultState;

    protected Fluid(boolean empty) {
        this.defaultState = new FluidState(this, !empty);
    }

    /** Host plumbing: the fluid's state in a block: its source, or the empty state for no fluid. */
    public final FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + id + "}";
    }
}
