// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

/** A path of nodes from the mob toward a target, and how far along the mob is. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    /** Host plumbing: the nodes from start to end; reached tells whether the end is at the target. */
    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** Whether the path ends at the target (else it ends as close as the search got). */
    public boolean canReach() {
        return reached;
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    /** Host plumbing: moves on to the next node. */
    public void advance() {
        nextNodeIndex++;
    }

    /** Host plumbing: sets the node the mob heads for next. */
    public void setNextNodeIndex(int index) {
        this.nextNodeIndex = index;
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public BlockPos getTarget() {
        return target;
    }

    /** True once the mob has passed the last node. */
    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    @Override
    public String toString() {
        return "Path{" + nodes.size() + " nodes to " + target + (reached ? "" : " (not reached)") + ", next " + nextNodeIndex + "}";
    }
}
