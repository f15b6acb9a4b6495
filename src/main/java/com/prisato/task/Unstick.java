package com.prisato.task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Finds timber cells that block a one-wide lane when no open route exists between two cells.
 */
public final class Unstick {

    private Unstick() {}

    /**
     * A loaded timber cell that is not wanted, sits at standing or head height above a floor, and
     * is walled on both sides along one horizontal axis with an opening on the other axis.
     */
    public static boolean laneBlocker(MineWorld w, BlockPos p, Set<BlockPos> wanted) {
        if (!w.loaded(p) || !w.timber(p) || wanted != null && wanted.contains(p)) return false;
        boolean standCell = w.floor(p.below()) && (w.open(p.above()) || w.timber(p.above()));
        // Head-height case: the cell below is open or timber and the floor is two down; it is only
        // tried when the standing case fails.
        boolean eyeBlocker = !standCell && w.floor(p.below().below())
                && (w.open(p.below()) || w.timber(p.below()));
        return (standCell || eyeBlocker)
                && (walledAlong(w, p, true) || walledAlong(w, p, false));
    }

    /** Both sides on one axis are walls and at least one neighbour on the other axis is open. */
    private static boolean walledAlong(MineWorld w, BlockPos p, boolean xAxis) {
        BlockPos aside1 = xAxis ? p.east() : p.south(), aside2 = xAxis ? p.west() : p.north();
        BlockPos along1 = xAxis ? p.north() : p.east(), along2 = xAxis ? p.south() : p.west();
        // A fluid neighbour does not count as a wall, so a cell beside water is never a lane
        // blocker on that axis.
        return wall(w, aside1) && wall(w, aside2) && (w.open(along1) || w.open(along2));
    }

    private static boolean wall(MineWorld w, BlockPos c) { return !w.open(c) && !w.fluid(c); }

    /**
     * Returns the first lane blocker on a route that only exists when blockers are passable,
     * or null if an open route exists or no route exists at all.
     */
    public static BlockPos blockerOnRoute(MineWorld w, BlockPos from, BlockPos to, Set<BlockPos> wanted) {
        // An open route means nothing needs clearing; only when the route appears with blockers
        // passable is one of them picked.
        if (route(w, from, to, wanted, false) != null) return null;
        List<BlockPos> path = route(w, from, to, wanted, true);
        if (path == null) return null;
        // Checks each path cell and the one above it, because a blocker may sit at foot or head
        // height.
        for (BlockPos c : path)
            for (BlockPos cell : new BlockPos[]{c, c.above()})
                if (laneBlocker(w, cell, wanted)) return cell;
        return null;
    }

    /** Open cells are always free; lane blockers count as free only when passing through is allowed. */
    private static boolean free(MineWorld w, BlockPos c, Set<BlockPos> wanted, boolean through) {
        return w.open(c) || through && laneBlocker(w, c, wanted);
    }

    private static boolean standable(MineWorld w, BlockPos c, Set<BlockPos> wanted, boolean through) {
        return w.loaded(c) && free(w, c, wanted, through) && free(w, c.above(), wanted, through)
                && w.floor(c.below());
    }

    /** Bounded breadth-first search over walkable cells, allowing one step up or down. */
    private static List<BlockPos> route(MineWorld w, BlockPos from, BlockPos to,
                                        Set<BlockPos> wanted, boolean through) {
        final int MAX_NODES = 4000;
        Map<BlockPos, BlockPos> came = new HashMap<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        came.put(from, from);
        queue.add(from);
        while (!queue.isEmpty() && came.size() < MAX_NODES) {
            BlockPos c = queue.poll();
            if (c.equals(to)) {
                List<BlockPos> path = new ArrayList<>();
                // Walks parent links back from the goal; the start maps to itself, so the loop
                // stops there and the start is prepended last, giving a start-to-goal list.
                for (BlockPos at = c; !at.equals(from); at = came.get(at)) path.add(0, at);
                path.add(0, from);
                return path;
            }
            for (int side = 0; side < 4; side++) {
                int sx = side == 0 ? 1 : side == 1 ? -1 : 0, sz = side == 2 ? 1 : side == 3 ? -1 : 0;
                // Tries up, level, then down in that order and keeps only the first standable one
                // per side, so a higher step shadows a lower cell in the same column.
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos n = c.offset(sx, dy, sz);
                    // Cells more than 40 from the goal on any axis are skipped, and the search
                    // gives up once 4000 cells are recorded, so a distant or walled-off goal
                    // returns null.
                    if (came.containsKey(n) || Math.abs(n.getX() - to.getX()) > 40
                            || Math.abs(n.getY() - to.getY()) > 40 || Math.abs(n.getZ() - to.getZ()) > 40
                            || !standable(w, n, wanted, through)
                            || dy == 1 && !free(w, c.above(2), wanted, through)
                            || dy == -1 && !free(w, n.above(2), wanted, through)) continue;
                    came.put(n, c);
                    queue.add(n);
                    break;
                }
            }
        }
        return null;
    }

    public static final long COOLDOWN = 6000;
}
