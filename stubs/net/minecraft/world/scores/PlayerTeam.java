// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.scores;

/** A named team; two teams are the same when they are the same object. */
public class PlayerTeam extends Team {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
