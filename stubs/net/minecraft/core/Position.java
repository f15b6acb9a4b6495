// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

/** A point in the world with double coordinates. */
public interface Position {
    double x();

    double y();

    double z();
}
