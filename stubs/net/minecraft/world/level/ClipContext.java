// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** A ray for BlockGetter.clip: from, to, which block shapes stop it and whether fluids do. */
public class ClipContext {
    final Vec3 from;
    final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** Whether the ray stops at this block (every stand-in shape is the full cell or nothing). */
    boolean stopsAtBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case COLLIDER -> !state.getCollisionShape(level, pos).isEmpty();
            // Any non-air, non-liquid block fills its cell here; the game tests its outline shape.
            case OUTLINE -> !state.isAir() && !state.liquid();
        };
    }

    /** Whether the ray stops at this fluid. */
    boolean stopsAtFluid(FluidState state) {
        return switch (fluid) {
            case NONE -> false;
            case ANY -> !state.isEmpty();
        };
    }

    /** Which shape of a block stops the ray. */
    public enum Block {
        /** What entities collide with (plants, torches and open doors let it through). */
        COLLIDER,
        /** The outline of every block that is not air or liquid. */
        OUTLINE
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE,
        ANY
    }
}
