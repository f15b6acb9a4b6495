// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.pathfinder;

/** What a cell is to a walking mob. */
public enum PathType {
    /**
     * These are only some of the host's types, and none carries the path cost the host gives each
     * type.
     */
    BLOCKED,
    OPEN,
    WALKABLE,
    TRAPDOOR,
    FENCE,
    LAVA,
    WATER,
    DOOR_WOOD_CLOSED,
    DOOR_OPEN,
    LEAVES,
    DANGER_OTHER
}
