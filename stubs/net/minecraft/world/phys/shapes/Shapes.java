// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** The shapes the stand-in's blocks use. */
public final class Shapes {
    private static final VoxelShape BLOCK = new Boxes(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));
    private static final VoxelShape EMPTY = new Boxes(List.of());

    private Shapes() {
    }

    /** The full unit cube. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** No shape at all. */
    public static VoxelShape empty() {
        return EMPTY;
    }

    private static final class Boxes extends VoxelShape {
        Boxes(List<AABB> boxes) {
            super(boxes);
        }
    }
}
