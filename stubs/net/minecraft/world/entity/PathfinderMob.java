// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that walks by paths. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
