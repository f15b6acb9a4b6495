// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state.properties;

/** A chest alone or one half of a double chest. Named in block-state NBT by the lower-case constant name. */
public enum ChestType {
    SINGLE, LEFT, RIGHT
}
