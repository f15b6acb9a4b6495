// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-tall door. The two halves open and close together and go together. A closed door collides
 * as a full block; an open one lets everything through.
 */
public class DoorBlock extends Block {
    public static final DirectionProperty FACING = StateProps.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private static final SoundEvent OPEN_SOUND = sound("block.wooden_door.open");
    private static final SoundEvent CLOSE_SOUND = sound("block.wooden_door.close");

    private final boolean wooden;

    public DoorBlock(BlockBehaviour.Properties properties) {
        this(properties, true);
    }

    /** A door that hands open (wooden) or only by redstone (iron). */
    DoorBlock(BlockBehaviour.Properties properties, boolean wooden) {
        // No hinge property here, unlike Minecraft's door, which sets its hinge side at placement.
        super(properties, FACING, HALF, BlockStateProperties.OPEN, BlockStateProperties.POWERED);
        this.wooden = wooden;
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    /** A door a hand can open. */
    public static boolean isWoodenDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock door && door.wooden;
    }

    public boolean isOpen(BlockState state) {
        return state.getValue(BlockStateProperties.OPEN);
    }

    /** Opens or closes the door at pos, both halves. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || isOpen(state) == open) return;
        level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open), 10);
        BlockPos otherPos = TwoTall.otherPos(state, pos);
        BlockState other = level.getBlockState(otherPos);
        if (TwoTall.isOtherHalf(state, other)) {
            level.setBlock(otherPos, other.setValue(BlockStateProperties.OPEN, open), 10);
        }
        // Wooden door sounds for every door here; Minecraft's iron door plays its own.
        level.playSound(entity instanceof Player player ? player : null, pos, open ? OPEN_SOUND : CLOSE_SOUND,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        level.gameEvent(entity, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
    }

    /** Faces the way the placer looks; needs room for the upper half. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        if (!TwoTall.roomAbove(context)) return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection()).setValue(HALF, DoubleBlockHalf.LOWER);
    }

    /** Sets the upper half above the placed lower half. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        TwoTall.placeUpper(level, pos, state);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (TwoTall.upper(state)) return TwoTall.upperOnLower(state, level, pos);
        BlockPos belowPos = pos.below();
        return level.getBlockState(belowPos).isFaceSturdy(level, belowPos, Direction.UP);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Full block or nothing in this stub; Minecraft's door collides as a thin panel along one
        // side, open or closed.
        return isOpen(state) ? Shapes.empty() : Shapes.block();
    }

    /** A hand opens or shuts a wooden door. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!wooden) return InteractionResult.PASS;
        setOpen(player, level, state, pos, !isOpen(state));
        return InteractionResult.SUCCESS;
    }

    /** Removing one half removes the other. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        TwoTall.removeOtherHalf(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Only the lower half drops the door. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return TwoTall.upper(state) ? new ArrayList<>() : super.getDrops(state, params);
    }
}
