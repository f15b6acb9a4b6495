/*
 * Gives worker mobs ground navigation whose path finder reports closed fence gates as closed
 * wooden doors, so routes can pass through gates as they would through doors.
 */
package com.prisato.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Vanilla ground navigation that may also route through closed fence gates.
 */
public class WorkerNavigation extends GroundPathNavigation {

    public WorkerNavigation(Mob owner, Level level) {
        super(owner, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // Stored in the inherited field before the finder is built, so the navigation and its path
        // finder use the same gate-aware evaluator.
        nodeEvaluator = new GateEvaluator();
        // Closed wooden doors, and therefore closed gates, are only routed through when door
        // passing is enabled.
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    /** Reports closed fence gates as closed wooden doors, so pathfinding can route through them. */
    static final class GateEvaluator extends WalkNodeEvaluator {
        @Override
        public PathType getPathType(PathfindingContext context, int x, int y, int z) {
            BlockState s = context.getBlockState(new BlockPos(x, y, z));
            // Open gates fall through to the default classification below.
            if (s.getBlock() instanceof FenceGateBlock && !s.getValue(FenceGateBlock.OPEN)) {
                return PathType.DOOR_WOOD_CLOSED;
            }
            return super.getPathType(context, x, y, z);
        }
    }
}
