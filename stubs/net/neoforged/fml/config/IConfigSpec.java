// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml.config;

/** A config specification a mod registers with its container. */
public interface IConfigSpec {
}
