package com.prisato.task;

import com.prisato.Config;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.craft.AutoCraft;
import com.prisato.util.Alerts;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Adds storage chests near the Command Table when the storage runs full. */
public final class StorageGrowth {
    /** search radius around the table for a new chest. */
    public static final int RADIUS = 10;
    /** at or below this many empty slots, the storage counts as full. */
    private static final int FULL_AT = 3;

    private StorageGrowth() {}

    /** chests and barrels both count as storage. */
    private static boolean isChest(BlockState s) {
        return s.is(Blocks.CHEST) || s.is(Blocks.TRAPPED_CHEST) || s.is(Blocks.BARREL);
    }

    public static void tick(ServerLevel level,
            CommandTableBlockEntity table, long now) {
        if (!Config.AUTO_STORAGE.get() || table.workPaused()) return;

        BlockPos pending = table.pendingStorage();
        if (pending != null) {
            // The chunk must be loaded before its block state is read, or a chest could be missed
            // and the pending site dropped.
            if (!level.hasChunkAt(pending)) return; // wait until the site is loaded
            if (isChest(level.getBlockState(pending))) {
                // The chest is registered only if there is still room for storage; either way the
                // pending site is cleared.
                if (table.canAddStorage()) table.registerStorage(pending);
                table.setPendingStorage(null, -1);
            } else if (!table.tasks().isActive(table.storageJob())) {
                // The job is gone but no chest was placed, so the pending site is cleared and the
                // next tick may choose a new site.
                table.setPendingStorage(null, -1); // job gone without a chest: try again later
            }
            return;
        }

        if (!table.canAddStorage() || table.emptySlots() > FULL_AT) return;
        // A chest must be available from free materials, the storage, or an autocraft; the alert
        // is keyed per table and repeats at most every 6000 ticks.
        if (!table.freeMaterials() && table.count(Items.CHEST) < 1
                && !(Config.AUTO_CRAFT.get() && AutoCraft.craft(
                        level, table, Items.CHEST, 1))) {
            Alerts.tell(level, table.getOwner(), "storage" + table.getBlockPos().asLong(), 6000, "The storage is full. Put a chest (or some wood to make one) in it and the workers will build more room.");
            return;
        }

        BlockPos site = findSite(level, table.getBlockPos());
        if (site == null) {
            Alerts.tell(level, table.getOwner(), "storage" + table.getBlockPos().asLong(), 6000, "The storage is full, and there is no free spot near the Command Table for a new chest.");
            return;
        }
        // the new chest faces the table
        Direction toward = Direction.getNearest(table.getBlockPos().getX() - site.getX(),
                0, table.getBlockPos().getZ() - site.getZ());
        BlockState chest = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING,
                toward.getAxis().isHorizontal() ? toward : Direction.SOUTH);
        AreaTask job = AreaTask.blueprint(table.tasks().nextId(), "storage",
                Map.of(site, chest), p -> false);
        job.setPriority(1);
        table.tasks().add(job);
        table.setPendingStorage(site, job.id());
    }

    /** nearest suitable spot within RADIUS of the table, at least 2 blocks
     *  away, preferring little height difference. */
    static BlockPos findSite(ServerLevel level, BlockPos table) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -RADIUS; dx <= RADIUS; dx++)
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            double flat = dx * dx + dz * dz;
            // Only spots between 2 blocks and RADIUS from the table in the horizontal plane are
            // considered.
            if (flat > (double) RADIUS * RADIUS || flat < 4) continue;
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos c = table.offset(dx, dy, dz);
                if (!level.hasChunkAt(c) || !suitable(level, c)) continue;
                // small fixed tiebreak between spots of equal distance
                int jitter = Math.floorMod(c.getX() * 7 + c.getZ() * 13, 5);
                // Each block of height difference costs as much as 3 squared units of horizontal
                // distance, and the jitter of at most 0.4 only breaks ties.
                double score = flat + Math.abs(dy) * 3.0 + jitter * 0.1;
                if (score < bestScore) { bestScore = score; best = c; }
            }
        }
        return best;
    }

    /** two air blocks without fluid over a sturdy dry floor, with no chest
     *  or block entity beside it. */
    private static boolean suitable(ServerLevel level, BlockPos c) {
        if (!level.getBlockState(c).isAir() || !level.getBlockState(c.above()).isAir()) return false;
        if (!level.getFluidState(c).isEmpty()) return false;
        BlockPos floor = c.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return false;
        if (!level.getFluidState(floor).isEmpty()) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = c.relative(d);
            BlockState s = level.getBlockState(n);
            // No chest or block entity may be beside the spot, so the new chest cannot join an
            // existing one into a double chest or block another container.
            if (isChest(s) || level.getBlockEntity(n) != null) return false;
        }
        return true;
    }
}
