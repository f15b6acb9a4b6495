// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Something that holds blocks by position. */
public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Casts the ray through the block grid cell by cell (in the order it enters them) and stops at
     * the first cell whose block or fluid stops it: a BLOCK result on the face it entered through, or
     * (when it starts inside one) at its start, "inside". Otherwise a MISS at the ray's end.
     */
    default BlockHitResult clip(ClipContext context) {
        // A ray whose from equals to still tests its start cell here; the game gives a miss at
        // once.
        Vec3 from = context.from;
        Vec3 to = context.to;
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        int endX = Mth.floor(to.x);
        int endY = Mth.floor(to.y);
        int endZ = Mth.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // t runs from 0 (from) to 1 (to); tMax is the t at which the ray leaves the cell on that axis.
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tMaxX = stepX > 0 ? (x + 1 - from.x) / dx : stepX < 0 ? (from.x - x) / -dx : Double.POSITIVE_INFINITY;
        double tMaxY = stepY > 0 ? (y + 1 - from.y) / dy : stepY < 0 ? (from.y - y) / -dy : Double.POSITIVE_INFINITY;
        double tMaxZ = stepZ > 0 ? (z + 1 - from.z) / dz : stepZ < 0 ? (from.z - z) / -dz : Double.POSITIVE_INFINITY;
        Direction entered = null;
        double tEntered = 0.0;
        int maxSteps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int step = 0; step <= maxSteps; step++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            // A stopping block fills its whole cell here; the game clips against its shape.
            if (context.stopsAtBlock(state, this, pos) || context.stopsAtFluid(state.getFluidState())) {
                if (entered == null) {
                    Direction back = Direction.getNearest(-dx, -dy, -dz);
                    return new BlockHitResult(from, back, pos, true);
                }
                Vec3 hit = new Vec3(from.x + dx * tEntered, from.y + dy * tEntered, from.z + dz * tEntered);
                return new BlockHitResult(hit, entered, pos, false);
            }
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1.0) break;
                tEntered = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                entered = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1.0) break;
                tEntered = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                entered = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                if (tMaxZ > 1.0) break;
                tEntered = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                entered = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(dx, dy, dz), BlockPos.containing(to.x, to.y, to.z));
    }
}
