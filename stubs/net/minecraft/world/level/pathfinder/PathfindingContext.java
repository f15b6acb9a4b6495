// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** What a path search reads the world through. */
public class PathfindingContext {
    private final BlockGetter level;
    private final Mob mob;

    PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    BlockGetter level() {
        return level;
    }

    Mob mob() {
        return mob;
    }
}
