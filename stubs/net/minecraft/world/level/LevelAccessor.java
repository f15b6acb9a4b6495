// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** A world that can also be changed. */
public interface LevelAccessor extends LevelReader {
    /** Asks for the block's scheduled tick at pos after delay game ticks. */
    void scheduleTick(BlockPos pos, Block block, int delay);
}
