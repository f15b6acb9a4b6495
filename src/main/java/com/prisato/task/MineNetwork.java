package com.prisato.task;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Where a miner may stand inside a mine, and which of those cells are connected by walking.
 *
 * <p>A stand needs two open cells for the body and a floor under the feet.
 */
public final class MineNetwork {

	private MineNetwork() {}

	/** A node the miner can stand on: two open cells and a floor under them. */
	static boolean standable(MineWorld w, BlockPos c) {
		return w.open(c) && w.open(c.above()) && w.floor(c.below());
	}

	/**
	 * Every standable cell reachable from {@code around}: breadth-first over nodes inside the box, stepping one
	 * horizontally and at most one level up or down, until {@code limit} cells have been found.
	 */
	public static Set<BlockPos> walkable(MineWorld w, BlockPos around, int radius,
										 BlockPos boxMin, BlockPos boxMax, int limit) {
		Set<BlockPos> seen = new HashSet<>();
		Deque<BlockPos> frontier = new ArrayDeque<>();
		for (int x = -radius; x <= radius; x++)
			for (int z = -radius; z <= radius; z++)
				for (int y = -2; y <= 2; y++) { // seed from every standable cell near the start
					BlockPos c = around.offset(x, y, z);
					// Seeding only inside the box keeps the search from escaping through the shaft
					// or caves outside the mine.
					if (inside(c, boxMin, boxMax) && w.loaded(c) && standable(w, c) && seen.add(c)) frontier.add(c);
				}
		// The limit is only checked before each poll, so one expansion can add up to four more
		// cells past it.
		while (!frontier.isEmpty() && seen.size() < limit) {
			BlockPos c = frontier.poll();
			for (int d = 0; d < 4; d++) {
				int dx = d == 0 ? 1 : d == 1 ? -1 : 0, dz = d == 2 ? 1 : d == 3 ? -1 : 0;
				// For each direction the first standable height wins, trying up, then level, then
				// down, so at most one neighbour is taken per direction.
				for (int y = 1; y >= -1; y--) {
					BlockPos n = c.offset(dx, y, dz);
					if (seen.contains(n) || !inside(n, boxMin, boxMax) || !w.loaded(n) || !standable(w, n)) continue;
					// stepping up needs headroom above this cell, stepping down above the next one
					if (y == 1 && !w.open(c.above(2))) continue;
					if (y == -1 && !w.open(n.above(2))) continue;
					seen.add(n);
					frontier.add(n);
					break;
				}
			}
		}
		return seen;
	}

	private static boolean inside(BlockPos c, BlockPos lo, BlockPos hi) {
		return c.getX() >= lo.getX() && c.getX() <= hi.getX()
			&& c.getY() >= lo.getY() && c.getY() <= hi.getY()
			&& c.getZ() >= lo.getZ() && c.getZ() <= hi.getZ();
	}
}
