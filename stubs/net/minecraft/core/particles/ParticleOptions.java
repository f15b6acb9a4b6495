// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core.particles;

/** What a particle effect sends to the client. */
public interface ParticleOptions {
}
