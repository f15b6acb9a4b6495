package com.prisato.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/** Wooden door and fence-gate courtesy: open on approach, shut again behind. */
public final class Doorways {

    /**
     * 20 ticks is one second at the normal server tick rate.
     */
    private static final int CLOSE_AFTER = 20;      // ticks before shutting an opened doorway
    private static final double CLEAR = 2.2;        // never close while this worker is this close

    /**
     * Keyed by the immutable position of the lower door half or gate, with the worker tick when it
     * was opened; insertion order keeps closing order stable.
     */
    private final Map<BlockPos, Integer> opened = new LinkedHashMap<>();

    /** True for blocks a worker may walk through by hand (solid shut, but openable). */
    public static boolean handOpenable(BlockState s) {
        return (s.getBlock() instanceof DoorBlock && DoorBlock.isWoodenDoor(s))
                || s.getBlock() instanceof FenceGateBlock;
    }

    public static boolean closedOpenable(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        if (s.getBlock() instanceof FenceGateBlock) {
            // Any gate counts here, whatever its material.
            return !s.getValue(FenceGateBlock.OPEN);
        }
        return s.getBlock() instanceof DoorBlock door
                && DoorBlock.isWoodenDoor(s) && !door.isOpen(s);
    }

    /** Open a closed door or gate; records what we opened so it shuts behind us. */
    public void open(WorkerEntity w, BlockPos p) {
        Level level = w.level();
        BlockState s = level.getBlockState(p);
        if (s.getBlock() instanceof DoorBlock door && DoorBlock.isWoodenDoor(s)) {
            if (!door.isOpen(s)) {
                door.setOpen(w, level, s, p, true); // also opens the two-tall door's other half
                // The key is recorded only after the open is confirmed, and is normalised to the
                // lower half so both halves share one entry.
                opened.put(door.isOpen(level.getBlockState(p)) ? lowerHalf(level, p) : p.immutable(), w.tickCount);
            }
        } else if (s.getBlock() instanceof FenceGateBlock
                && !s.getValue(FenceGateBlock.OPEN)) {
            // Flag 10 updates clients without a neighbour update.
            level.setBlock(p, s.setValue(FenceGateBlock.OPEN, true), 10);
            level.playSound(null, p, SoundEvents.FENCE_GATE_OPEN, SoundSource.BLOCKS, 1f, 1f);
            level.gameEvent(w, GameEvent.BLOCK_OPEN, p);
            opened.put(p.immutable(), w.tickCount);
        }
    }

    private static BlockPos lowerHalf(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        if (s.getBlock() instanceof DoorBlock && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            return p.below().immutable();
        }
        return p.immutable();
    }

    /** Opens closed fence gates on the next path steps; also shuts aged doorways. */
    public void tick(WorkerEntity w) {
        // Runs on the server only, once every 4 ticks, staggered by entity id so workers do not
        // all scan on the same tick.
        if (!(w.level() instanceof ServerLevel level) || ((w.tickCount + w.getId()) % 4) != 0) {
            return;
        }
        Path path = w.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            // Only the next two path nodes are checked, so gates open just before the worker
            // reaches them.
            for (int i = path.getNextNodeIndex();
                    i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 2); i++) {
                var node = path.getNode(i);
                // gates sit at foot or head height depending on the terrain seam
                for (int up = 0; up <= 1; up++) {
                    BlockPos p = new BlockPos(node.x, node.y + up, node.z);
                    if (level.getBlockState(p).getBlock() instanceof FenceGateBlock
                            && closedOpenable(level, p)
                            && w.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5) < 5.76) {
                        open(w, p);
                    }
                }
            }
        }
        closeBehind(w, level, false);
    }

    /** Shuts tracked doors/gates once no living entity stands in them; {@code all} ignores age and distance. */
    public void closeBehind(WorkerEntity w, Level level, boolean all) {
        if (opened.isEmpty()) {
            return;
        }
        var it = opened.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            BlockPos p = e.getKey();
            // Entries in unloaded chunks are dropped without closing, so such a doorway may stay
            // open.
            if (!level.hasChunkAt(p)) {
                it.remove();
                continue;
            }
            // Without all, an entry waits at least CLOSE_AFTER ticks and until this worker is
            // CLEAR blocks away.
            if (!all && ((w.tickCount - e.getValue() < CLOSE_AFTER)
                    || w.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5) < CLEAR * CLEAR)) {
                continue;
            }
            if (!level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(p).inflate(0.1, 1, 0.1)).isEmpty()) {
                if (all) { // occupied: stop tracking and leave it open; otherwise retry later
                    it.remove();
                }
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof DoorBlock door && DoorBlock.isWoodenDoor(s)) {
                if (door.isOpen(s)) {
                    door.setOpen(w, level, s, p, false);
                }
            } else if (s.getBlock() instanceof FenceGateBlock
                    && s.getValue(FenceGateBlock.OPEN)) {
                level.setBlock(p, s.setValue(FenceGateBlock.OPEN, false), 10);
                level.playSound(null, p, SoundEvents.FENCE_GATE_CLOSE, SoundSource.BLOCKS, 1f, 1f);
                level.gameEvent(w, GameEvent.BLOCK_CLOSE, p);
            }
            // Removed even when the block is gone or was already shut, so no entry is retried
            // forever.
            it.remove();
        }
    }
}
