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

/** The temporary block workers place to bridge or climb. Its tick, which WorkerActions schedules
 *  when placing it, removes it once nobody stands on or next to it; otherwise it waits another
 *  Config.SCAFFOLD_SECONDS. */
public class ScaffoldBlock extends Block {

    public ScaffoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean inUse = !level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).inflate(1.0, 0, 1.0).expandTowards(0, 1.5, 0)).isEmpty();
        if (inUse) {
            level.scheduleTick(pos, this, Config.SCAFFOLD_SECONDS.get() * 20);
        } else {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
