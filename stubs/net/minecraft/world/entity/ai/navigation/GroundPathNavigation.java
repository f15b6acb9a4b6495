// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Navigation on foot. Its default path finder walks with a WalkNodeEvaluator that may pass
 * doors. A target in the air is moved down to the ground below it, one inside solid blocks up
 * to the first free cell.
 */
public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
        applyEvaluatorFlags();
    }

    @Override
    public Path createPath(BlockPos target, int accuracy) {
        if (target == null || level == null) return null;
        BlockPos pos = target;
        int min = level.getMinBuildHeight();
        int max = level.getMaxBuildHeight();
        if (level.getBlockState(pos).isAir()) {
            BlockPos below = pos.below();
            while (below.getY() > min && level.getBlockState(below).isAir()) below = below.below();
            if (below.getY() > min) return super.createPath(below.above(), accuracy);
            return super.createPath(pos, accuracy);
        }
        if (!level.getBlockState(pos).isSolid()) return super.createPath(pos, accuracy);
        BlockPos above = pos.above();
        while (above.getY() < max && level.getBlockState(above).isSolid()) above = above.above();
        return super.createPath(above, accuracy);
    }
}
