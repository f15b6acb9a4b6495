// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: which fluid, and whether it is a source. */
public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + (source ? ", source" : "") + "}";
    }
}
