// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Package-internal: state properties several blocks share, and the soil rules of plants. */
final class StateProps {
    static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    static final IntegerProperty AGE_3 = IntegerProperty.create("age", 0, 3);
    static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
    static final IntegerProperty AGE_15 = IntegerProperty.create("age", 0, 15);
    static final BooleanProperty IN_WALL = BooleanProperty.create("in_wall");

    private StateProps() {
    }

    /** Where a plant may stand, judged at the plant's own position. */
    interface Soil {
        boolean supports(LevelReader level, BlockPos pos);
    }

    /** Grass, flowers, saplings: dirt-like ground or farmland. */
    static final Soil DIRT = (level, pos) -> {
        BlockState below = level.getBlockState(pos.below());
        return below.is(BlockTags.DIRT) || below.is(Blocks.FARMLAND);
    };

    static final Soil FARMLAND = (level, pos) -> level.getBlockState(pos.below()).is(Blocks.FARMLAND);

    /** A torch: the block below holds things on its top face. */
    static final Soil STURDY = (level, pos) ->
            level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);

    /** Sugar cane: on cane, or on dirt or sand beside water. */
    static final Soil SUGAR_CANE = (level, pos) -> {
        BlockPos groundPos = pos.below();
        BlockState ground = level.getBlockState(groundPos);
        if (ground.is(Blocks.SUGAR_CANE)) return true;
        if (!ground.is(BlockTags.DIRT) && !ground.is(BlockTags.SAND)) return false;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // Frosted ice beside also counts in Minecraft, not here.
            if (level.getBlockState(groundPos.relative(side)).getFluidState().is(FluidTags.WATER)) return true;
        }
        return false;
    };

    /** A cactus: on sand or cactus, with nothing solid beside it. */
    static final Soil CACTUS = (level, pos) -> {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockState beside = level.getBlockState(pos.relative(side));
            if (beside.isSolid() || beside.getFluidState().is(FluidTags.LAVA)) return false;
        }
        BlockState below = level.getBlockState(pos.below());
        // No check above; Minecraft's cactus also fails under a liquid.
        return below.is(Blocks.CACTUS) || below.is(BlockTags.SAND);
    };
}
