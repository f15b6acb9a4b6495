// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.levelgen;

/** Column heights; Level.getHeight answers them. */
public class Heightmap {
    private Heightmap() {
    }

    /** Which blocks make a column's surface. */
    public enum Types {
        /** The highest block that stops movement or holds fluid, leaves not counted. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
