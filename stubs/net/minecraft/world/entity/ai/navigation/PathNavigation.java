// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Finds paths with the PathFinder from {@link #createPathFinder} (made in the constructor, and
 * again when the node budget changes) and walks the mob along the current path: each tick the
 * move control is sent to the next node's bottom centre, and a node within 0.5 blocks
 * horizontally (0.3 for the last one) and a block vertically counts as reached. The node budget is follow range x 16
 * x the multiplier. A path that makes no progress for 100 ticks is dropped.
 */
public abstract class PathNavigation {
    private static final int STUCK_TICKS = 100;

    final Mob mob;
    final Level level;
    protected NodeEvaluator nodeEvaluator;
    private PathFinder pathFinder;
    private Path path;
    private double speedModifier;
    private float maxVisitedNodesMultiplier = 1.0F;
    boolean canOpenDoors;
    private boolean canFloat;
    private int tick;
    private int lastProgressTick;
    private int lastNodeIndex = -1;
    private Vec3 lastProgressPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(maxVisitedNodes());
        applyEvaluatorFlags();
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    private int maxVisitedNodes() {
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        double followRange = range == null ? 16.0 : range.getValue();
        return Mth.floor(followRange * 16.0 * maxVisitedNodesMultiplier);
    }

    /** The flags set on this navigation also hold for an evaluator made later. */
    void applyEvaluatorFlags() {
        if (nodeEvaluator != null) nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
        this.pathFinder = createPathFinder(maxVisitedNodes());
        applyEvaluatorFlags();
    }

    public void setCanFloat(boolean canFloat) {
        // Only stored here; Minecraft passes it to the node evaluator.
        this.canFloat = canFloat;
    }

    /** A path to the target (null when none is found), within the node budget. */
    public Path createPath(BlockPos target, int accuracy) {
        if (target == null || level == null) return null;
        return pathFinder.findPath(level, mob, target.immutable(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    /** Follows the path at the speed; false (and no path) for null, empty or finished paths. */
    public boolean moveTo(Path path, double speed) {
        if (path == null || path.getNodeCount() <= 0 || path.isDone()) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.lastProgressTick = tick;
        this.lastNodeIndex = path.getNextNodeIndex();
        this.lastProgressPos = mob.position();
        return true;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    /** Host plumbing (real name): one step along the path. */
    public void tick() {
        tick++;
        if (isDone()) return;
        Node node = path.getNode(path.getNextNodeIndex());
        while (reached(node)) {
            path.advance();
            if (path.isDone()) return;
            node = path.getNode(path.getNextNodeIndex());
        }
        if (path.getNextNodeIndex() != lastNodeIndex
                || mob.position().distanceToSqr(lastProgressPos) > 1.0) {
            lastNodeIndex = path.getNextNodeIndex();
            lastProgressPos = mob.position();
            lastProgressTick = tick;
        } else if (tick - lastProgressTick > STUCK_TICKS) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(node.x + 0.5, node.y, node.z + 0.5, speedModifier);
    }

    /** Within 0.5 blocks horizontally (0.3 for the last node, to end on it) and a block vertically. */
    private boolean reached(Node node) {
        double dx = node.x + 0.5 - mob.getX();
        double dz = node.z + 0.5 - mob.getZ();
        boolean last = path.getNextNodeIndex() == path.getNodeCount() - 1;
        // Fixed radii here; Minecraft scales the reach radius with the mob's width.
        double within = last ? 0.09 : 0.25;
        return dx * dx + dz * dz < within && Math.abs(node.y - mob.getY()) < 1.0;
    }
}
