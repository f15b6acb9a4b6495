package com.prisato.block;

import com.prisato.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The temporary block workers place to bridge or climb; it removes itself on the tick that
 *  WorkerActions schedules when placing it, unless someone stands on or beside it, which
 *  (as Config.SCAFFOLD_SECONDS says) keeps it another SCAFFOLD_SECONDS. */
public class ScaffoldBlock extends Block {

    public ScaffoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The box reaches one block out on each side and 1.5 above the top, so it catches anyone
        // standing on the scaffold or next to it.
        if (!level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).inflate(1.0, 0, 1.0).expandTowards(0, 1.5, 0)).isEmpty()) {
            // Still occupied: look again after another SCAFFOLD_SECONDS, converted to ticks at 20
            // per second.
            level.scheduleTick(pos, this, Config.SCAFFOLD_SECONDS.get() * 20);
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients. Setting air this way drops
        // nothing.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
