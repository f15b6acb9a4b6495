// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.api.distmarker;

/** The two sides a mod can run on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
