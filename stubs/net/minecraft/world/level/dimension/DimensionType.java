// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.dimension;

/** What a dimension is like; ultraWarm dimensions (the nether) boil water away. */
public record DimensionType(boolean ultraWarm) {
}
