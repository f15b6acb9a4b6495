// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml.config;

/** A mod's config file; only its kinds are used here. */
public final class ModConfig {
    private ModConfig() {
    }

    /** Which side and scope a config file belongs to. */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
