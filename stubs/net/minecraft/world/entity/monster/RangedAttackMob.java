// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.monster;

/** Marks a mob that attacks from a distance. */
public interface RangedAttackMob {
}
