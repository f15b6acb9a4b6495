// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** The particle types the mod sends. */
public class ParticleTypes {
    public static final SimpleParticleType BUBBLE = simple("bubble");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FISHING = simple("fishing");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType SPLASH = simple("splash");

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String path) {
        return new SimpleParticleType(ResourceLocation.withDefaultNamespace(path));
    }
}
