// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

/** Host plumbing (real name): what asked an entity to move (see Entity.move). */
public enum MoverType {
    SELF,
    PLAYER
}
