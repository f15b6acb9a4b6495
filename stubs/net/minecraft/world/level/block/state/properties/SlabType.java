// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state.properties;

/** Where a slab sits in its cell. Named in block-state NBT by the lower-case constant name. */
public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
