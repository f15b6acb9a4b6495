// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;

/** A saved structure; the stand-in only needs its position transform. */
public class StructureTemplate {
    /**
     * The position relative to the template's origin, turned about the origin by the settings'
     * rotation (clockwise seen from above: x, z becomes -z, x); y is kept.
     */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // Ignores Minecraft's mirror and rotation pivot; rotates about the origin only.
        return switch (settings.getRotation()) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
        };
    }
}
