// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle type with no options beyond its id. */
public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
