package com.prisato.task;

import com.prisato.Config;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/** Where a worker may stand to work on a block. */
public final class Standing {

    /** the worker reach from the config, squared. */
    public static double reachSq() { double r = Config.WORKER_REACH.get(); return r * r; }

    /** the largest search radius: the reach rounded up, at least 2. */
    private static int maxRadius() { return Math.max(2, (int) Math.ceil(Config.WORKER_REACH.get())); }

    /** The world queries the search needs. */
    public interface World {
        boolean passable(BlockPos p);
        boolean floor(BlockPos p);
    }

    private Standing() {}

    /**
     * @param target     the block to work on
     * @param from       the origin nearer spots are preferred to (usually the worker)
     * @param allowAbove allow standing directly above the target
     */
    public static BlockPos find(World world, AreaTask task, BlockPos target,
            BlockPos from, boolean allowAbove) {
        return find(world, task, target, from, allowAbove, null);
    }

    /** @param taken spots already claimed by others; if none is left
     *  without them, the search is repeated ignoring them. */
    public static BlockPos find(World world, AreaTask task, BlockPos target,
            BlockPos from, boolean allowAbove, Predicate<BlockPos> taken) {
        // The first pass honors spots taken by others; if that finds nothing, a second pass
        // ignores them so the worker can still share a spot.
        BlockPos found = widen(world, task, target, from, allowAbove, taken);
        if (found == null && taken != null) found = widen(world, task, target, from, allowAbove, null);
        return found;
    }

    private static BlockPos widen(World world, AreaTask task, BlockPos target,
            BlockPos from, boolean allowAbove, Predicate<BlockPos> taken) {
        int max = maxRadius();
        // Radii grow from 2 to the reach, and the first radius that yields any spot wins, so
        // nearby spots always beat farther ones.
        for (int radius = 2; radius <= max; radius++) {
            BlockPos found = search(world, task, target, from, allowAbove, radius, taken);
            if (found != null) return found;
        }
        return null;
    }

    private static BlockPos search(World world, AreaTask task, BlockPos target,
            BlockPos from, boolean allowAbove, int radius, Predicate<BlockPos> taken) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        double tx = target.getX() + 0.5, ty = target.getY() + 0.5, tz = target.getZ() + 0.5;
        Set<BlockPos> only = task.corridor();
        double reachSq = Standing.reachSq();

        for (int dx = -radius; dx <= radius; dx++)
        for (int dz = -radius; dz <= radius; dz++)
        for (int dy = -radius; dy <= radius + 1; dy++) {
            // past radius 2 only the outer shell is new
            if (radius > 2 && Math.max(Math.max(Math.abs(dx), Math.abs(dz)), Math.abs(dy)) < radius) continue;
            // A spot directly above the target only counts when allowAbove is set; directly below
            // or level with it is never used.
            if (dx == 0 && dz == 0 && (!allowAbove || dy < 1)) continue; // in line with the target only above it
            BlockPos c = target.offset(dx, dy, dz);
            if (only != null && !only.contains(c)) continue;
            if (!world.passable(c) || !world.passable(c.above())) continue;
            if (taken != null && taken.test(c)) continue;
            if (task.isPendingFill(c) || task.isPendingFill(c.above())) continue;
            // eye height above the spot vs target center
            double ex = c.getX() + 0.5 - tx, ey = c.getY() + 1.62 - ty, ez = c.getZ() + 0.5 - tz;
            if (ex * ex + ey * ey + ez * ez > reachSq) continue;
            // nearer is better; a spot without a floor is penalized, not excluded
            double s = c.distToCenterSqr(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5)
                    + (world.floor(c.below()) ? 0 : 40);
            if (s < bestScore) { bestScore = s; best = c; }
        }
        return best;
    }
}
