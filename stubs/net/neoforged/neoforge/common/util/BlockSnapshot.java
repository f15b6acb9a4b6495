// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** A position in a level of a given dimension, as handed to block-placement events. */
public class BlockSnapshot {
    /**
     * Keeps no block state, unlike NeoForge's snapshot: only level and position.
     */
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            throw new IllegalArgumentException("a snapshot needs a level and a position");
        }
        return new BlockSnapshot(dimension, level, pos);
    }

    /** Host plumbing: the snapshot's position. */
    public BlockPos getPos() {
        return pos;
    }

    /** Host plumbing: the level the snapshot was taken in. */
    public LevelAccessor getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "BlockSnapshot[" + (dimension == null ? "?" : dimension.location()) + " " + pos + "]";
    }
}
