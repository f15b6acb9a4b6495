// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.scores;

/** A group of players and entities on the same side. */
public abstract class Team {
    protected Team() {
    }

    public abstract String getName();
}
