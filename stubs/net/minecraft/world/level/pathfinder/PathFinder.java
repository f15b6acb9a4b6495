// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A breadth-first path search over the cells a walking mob's feet can be in, asking the node
 * evaluator what each cell is. From a cell the mob may step north, east, south or west on the same
 * level, step up one block (with room above its head to jump), or drop up to three blocks.
 */
public class PathFinder {
    /**
     * Only the four sides here, unlike the host's walk search, which also steps diagonally.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /**
     * Fixed in this stub, unlike the host, which takes the drop limit from the mob's own maximum
     * fall distance and so can allow longer falls.
     */
    private static final int MAX_DROP = 3;

    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * Host plumbing: a path for the mob to within accuracy blocks (on every axis) of the target. When
     * the target cannot be reached within maxVisitedNodes cells, the path leads to the visited cell
     * closest to the target and does not "reach"; null when nothing could be searched.
     */
    public Path findPath(Level level, Mob mob, BlockPos target, int accuracy) {
        if (level == null || mob == null || target == null || maxVisitedNodes <= 0) return null;
        nodeEvaluator.prepare(level, mob);
        Search search = new Search(level, nodeEvaluator.currentContext, target.immutable(), Math.max(0, accuracy));
        BlockPos start = mob.blockPosition().immutable();
        // A mob standing on a block lower than a full cube has its feet in that block's cell.
        if (search.type(start) == PathType.BLOCKED && search.clear(start.above())) start = start.above();
        return search.run(start);
    }

    private final class Search {
        private final Level level;
        private final PathfindingContext context;
        private final BlockPos target;
        private final int accuracy;
        private final Map<Long, PathType> types = new HashMap<>();

        Search(Level level, PathfindingContext context, BlockPos target, int accuracy) {
            this.level = level;
            this.context = context;
            this.target = target;
            this.accuracy = accuracy;
        }

        /**
         * Plain breadth-first by step count, unlike the host's A* search, which weighs each cell
         * by its path cost and its distance to the target.
         */
        Path run(BlockPos start) {
            Map<Long, BlockPos> parent = new HashMap<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            parent.put(start.asLong(), null);
            queue.add(start);
            BlockPos best = start;
            double bestDistance = distanceSqr(start);
            int visited = 0;
            while (!queue.isEmpty() && visited < maxVisitedNodes) {
                BlockPos cell = queue.poll();
                visited++;
                if (reached(cell)) return build(parent, cell, true);
                double distance = distanceSqr(cell);
                if (distance < bestDistance) {
                    best = cell;
                    bestDistance = distance;
                }
                for (Direction side : SIDES) {
                    BlockPos next = step(cell, side);
                    if (next != null && level.isInWorldBounds(next) && !parent.containsKey(next.asLong())) {
                        parent.put(next.asLong(), cell);
                        queue.add(next);
                    }
                }
            }
            return build(parent, best, false);
        }

        private Path build(Map<Long, BlockPos> parent, BlockPos end, boolean reached) {
            List<Node> nodes = new ArrayList<>();
            for (BlockPos at = end; at != null; at = parent.get(at.asLong())) {
                nodes.add(new Node(at.getX(), at.getY(), at.getZ()));
            }
            Collections.reverse(nodes);
            return new Path(nodes, target, reached);
        }

        /**
         * Every axis must be within accuracy here, unlike the host, which compares the Manhattan
         * distance to the target with accuracy.
         */
        private boolean reached(BlockPos cell) {
            return Math.abs(cell.getX() - target.getX()) <= accuracy
                    && Math.abs(cell.getY() - target.getY()) <= accuracy
                    && Math.abs(cell.getZ() - target.getZ()) <= accuracy;
        }

        private double distanceSqr(BlockPos cell) {
            double dx = cell.getX() - target.getX();
            double dy = cell.getY() - target.getY();
            double dz = cell.getZ() - target.getZ();
            return dx * dx + dy * dy + dz * dz;
        }

        /** Where a step to that side from the cell lands: level, one up, or down a drop; null if nowhere. */
        private BlockPos step(BlockPos cell, Direction side) {
            BlockPos ahead = cell.relative(side);
            if (canStand(ahead)) return ahead;
            BlockPos up = ahead.above();
            if (canStand(up) && clear(cell.above(2))) return up;
            if (clear(ahead) && clear(ahead.above())) {
                BlockPos down = ahead;
                for (int i = 0; i < MAX_DROP; i++) {
                    down = down.below();
                    if (canStand(down)) return down;
                    if (!clear(down)) break;
                }
            }
            return null;
        }

        /** Feet may be here: walkable ground (or water to swim on), or a door it may pass; the head fits above. */
        private boolean canStand(BlockPos feet) {
            PathType t = type(feet);
            boolean feetOk = switch (t) {
                case WALKABLE -> true;
                case OPEN -> type(feet.below()) == PathType.WATER;
                case DOOR_OPEN -> solidBelow(feet);
                case DOOR_WOOD_CLOSED -> nodeEvaluator.canPassDoors() && solidBelow(feet);
                default -> false;
            };
            return feetOk && clear(feet.above());
        }

        /**
         * A body may pass through the cell. A cell that is BLOCKED only for standing (it is empty but
         * sits on a fence or gate) still lets a head or a falling body through.
         */
        boolean clear(BlockPos cell) {
            return switch (type(cell)) {
                case OPEN, WALKABLE, DOOR_OPEN -> true;
                case DOOR_WOOD_CLOSED -> nodeEvaluator.canPassDoors();
                case BLOCKED -> emptyCell(cell);
                default -> false;
            };
        }

        private boolean emptyCell(BlockPos cell) {
            BlockState state = context.getBlockState(cell);
            return state.getFluidState().isEmpty() && state.getCollisionShape(level, cell).isEmpty();
        }

        private boolean solidBelow(BlockPos feet) {
            BlockPos below = feet.below();
            BlockState state = context.getBlockState(below);
            return !(state.getBlock() instanceof DoorBlock) && !state.getCollisionShape(level, below).isEmpty();
        }

        PathType type(BlockPos cell) {
            return types.computeIfAbsent(cell.asLong(),
                    key -> nodeEvaluator.getPathType(context, cell.getX(), cell.getY(), cell.getZ()));
        }
    }
}
