// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    /**
     * Minecraft also has INVISIBLE.
     */
    MODEL
}
