// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.monster;

/** Marks an entity hostile to players. */
public interface Enemy {
}
