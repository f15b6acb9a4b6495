// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * What every block is: its properties (hardness, collision, ...), its state properties and the
 * interned states built from them, and the behaviour hooks blocks override.
 */
public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;
    protected final boolean hasCollision;

    /** The block's state properties, in declaration order. */
    final List<Property<?>> stateProperties;
    /** Interned states: the same values give the same BlockState instance. */
    private final Map<List<Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    protected BlockBehaviour(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        Set<String> names = new HashSet<>();
        for (Property<?> property : stateProperties) {
            if (!names.add(property.getName())) {
                throw new IllegalArgumentException("Two state properties named " + property.getName());
            }
        }
        this.stateProperties = List.of(stateProperties);
        List<Comparable<?>> values = new ArrayList<>();
        for (Property<?> property : this.stateProperties) {
            values.add(property.getPossibleValues().iterator().next());
        }
        this.defaultState = stateFor(values);
    }

    /** The interned state of this block with these values (one per state property, in order). */
    synchronized BlockState stateFor(List<Comparable<?>> values) {
        List<Comparable<?>> key = List.copyOf(values);
        BlockState state = states.get(key);
        if (state == null) {
            state = new BlockState((Block) this, key);
            states.put(key, state);
        }
        return state;
    }

    /** Makes another of this block's states the default one. */
    protected final void registerDefaultState(BlockState state) {
        // The host stores any state here without this check.
        if (state.getBlock() != this) {
            throw new IllegalArgumentException("The default state of " + this + " must be one of its own: " + state);
        }
        this.defaultState = state;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The block's hardness (destroy time); negative means unbreakable. */
    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public abstract Item asItem();

    // ---- behaviour hooks, overridden by blocks ----

    /** Mining progress per tick for the player: tool speed / hardness / (30 with the right tool, else 100). */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        ItemStack tool = player == null ? ItemStack.EMPTY : player.getItemBySlot(EquipmentSlot.MAINHAND);
        // The host divides the player's speed, which also counts efficiency, haste, mining
        // fatigue, water and being off the ground; this stub uses only the held tool's speed.
        float speed = tool.getDestroySpeed(state);
        boolean correct = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        return speed / hardness / (correct ? 30.0F : 100.0F);
    }

    /** The block at pos was replaced by newState: by default its block entity goes when the block changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    /** The block was just set at pos, replacing oldState. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** A scheduled tick came due. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Right-click with an item that did nothing (or an empty hand). */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** A full cube for colliding blocks, nothing otherwise. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The host uses the block's own shape when it collides, so a slab gives half a cube; this
        // stub gives every colliding block a full cube.
        return hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** A waterlogged state holds a water source; anything else no fluid. */
    protected FluidState getFluidState(BlockState state) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.defaultFluidState();
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Whether the state may stand at pos (plants check their soil). */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** What the block drops; by default its own item once (nothing with noLootTable). */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The host rolls the block's loot table instead, so tools and enchantments never change
        // these drops.
        List<ItemStack> out = new ArrayList<>();
        if (properties.noLootTable) return out;
        ItemStack stack = new ItemStack(asItem());
        if (!stack.isEmpty()) out.add(stack);
        return out;
    }

    /** The block's settings, built with chained calls from {@link #of()}. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean noLootTable;
        SoundType soundType = SoundType.STONE;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** Hardness and blast resistance both. */
        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        /** Nothing collides with the block (it cannot occlude either). */
        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }
    }

    /** A block plus one value for each of its state properties. */
    public abstract static class BlockStateBase {
        final Block owner;
        final List<Comparable<?>> values;

        BlockStateBase(Block owner, List<Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        private BlockState asState() {
            return (BlockState) this;
        }

        /** The owner seen as a BlockBehaviour, whose package-level members this package may use. */
        private BlockBehaviour b() {
            return owner;
        }

        private BlockBehaviour.Properties props() {
            return b().properties;
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return tag.contains(owner);
        }

        public boolean isAir() {
            return props().isAir;
        }

        public boolean canBeReplaced() {
            return props().replaceable;
        }

        public boolean canOcclude() {
            return props().canOcclude;
        }

        /** Host plumbing: the block is only dropped when mined with the right tool. */
        public boolean requiresCorrectToolForDrops() {
            return props().requiresCorrectToolForDrops;
        }

        /** Host plumbing: a colliding block that is neither air nor liquid. */
        public boolean isSolid() {
            return !isAir() && !liquid() && !b().getCollisionShape(asState(), null, null).isEmpty();
        }

        /** Host plumbing: the block is a liquid (water, lava). */
        public boolean liquid() {
            return props().liquid;
        }

        /** Host plumbing: the block stops movement (solid). */
        public boolean blocksMotion() {
            // The host also excludes cobwebs and bamboo saplings; this stub returns isSolid for
            // every block.
            return isSolid();
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return b().canSurvive(asState(), level, pos);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return b().getCollisionShape(asState(), level, pos);
        }

        /** The hardness; negative for unbreakable blocks. */
        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return props().destroyTime;
        }

        public FluidState getFluidState() {
            return b().getFluidState(asState());
        }

        public SoundType getSoundType() {
            return props().soundType;
        }

        /** Host plumbing of the map colour: air shows nothing, liquids their fluid, other blocks
         *  the colour their sound type implies. */
        public net.minecraft.world.level.material.MapColor getMapColor(BlockGetter level, BlockPos pos) {
            if (isAir()) return net.minecraft.world.level.material.MapColor.NONE;
            if (liquid()) return getFluidState().is(net.minecraft.tags.FluidTags.LAVA)
                    ? net.minecraft.world.level.material.MapColor.FIRE : net.minecraft.world.level.material.MapColor.WATER;
            // The host takes the colour set in each block's properties; this stub guesses it from
            // sound type.
            SoundType sound = props().soundType;
            if (sound == SoundType.WOOD) return net.minecraft.world.level.material.MapColor.WOOD;
            if (sound == SoundType.GRASS) return net.minecraft.world.level.material.MapColor.PLANT;
            if (sound == SoundType.GRAVEL) return net.minecraft.world.level.material.MapColor.DIRT;
            if (sound == SoundType.SAND) return net.minecraft.world.level.material.MapColor.SAND;
            if (sound == SoundType.WOOL) return net.minecraft.world.level.material.MapColor.WOOL;
            if (sound == SoundType.GLASS) return net.minecraft.world.level.material.MapColor.NONE;
            return net.minecraft.world.level.material.MapColor.STONE;
        }

        /**
         * Whether the face can hold things (a torch, a standing mob, ...): true for blocks that collide
         * as a full cube; doors, gates, fences, walls, chests, cacti, farmland and paths are not full.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            if (getCollisionShape(level, pos).isEmpty()) return false;
            // The host tests the block's support shape on that face; this stub lists non-full
            // blocks, so slabs and stairs count as sturdy on every face.
            return !(owner instanceof DoorBlock || owner instanceof FenceGateBlock || owner instanceof ChestBlock
                    || is(BlockTags.FENCES) || is(BlockTags.WALLS) || owner == Blocks.CACTUS
                    || owner == Blocks.FARMLAND || owner == Blocks.DIRT_PATH);
        }

        /**
         * The state turned by the rotation: horizontal facings turn, and the four side connections
         * (fences, walls, vines) move to their turned sides.
         */
        public BlockState rotate(Rotation rotation) {
            BlockState state = asState();
            if (rotation == Rotation.NONE) return state;
            // The host leaves rotation to each block, unchanged unless it overrides; this stub
            // turns every horizontal facing and side set for all blocks.
            for (Property<?> property : b().stateProperties) {
                if (property instanceof DirectionProperty facing) {
                    Direction d = state.getValue(facing);
                    if (d.getAxis().isHorizontal()) {
                        Direction turned = rotation.rotate(d);
                        if (facing.getPossibleValues().contains(turned)) state = state.setValue(facing, turned);
                    }
                }
            }
            state = rotateSides(state, rotation, BlockStateProperties.NORTH, BlockStateProperties.EAST,
                    BlockStateProperties.SOUTH, BlockStateProperties.WEST);
            state = rotateSides(state, rotation, BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL,
                    BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL);
            return state;
        }

        /** Moves the value of each side property (north, east, south, west order) to its turned side. */
        @SafeVarargs
        private static <T extends Comparable<T>> BlockState rotateSides(BlockState state, Rotation rotation,
                Property<T>... sides) {
            for (Property<T> side : sides) {
                if (!state.hasProperty(side)) return state;
            }
            Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
            List<T> old = new ArrayList<>();
            for (Property<T> side : sides) old.add(state.getValue(side));
            BlockState out = state;
            for (int i = 0; i < 4; i++) {
                Direction turned = rotation.rotate(dirs[i]);
                int target = List.of(dirs).indexOf(turned);
                out = out.setValue(sides[target], old.get(i));
            }
            return out;
        }

        // ---- host plumbing: public doors onto the protected block hooks ----

        /** Host plumbing: runs the block's scheduled tick. */
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            b().tick(asState(), level, pos, random);
        }

        /** Host plumbing: the block was set at pos, replacing oldState. */
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            b().onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        /** Host plumbing: this state at pos was replaced by newState. */
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            b().onRemove(asState(), level, pos, newState, movedByPiston);
        }

        /** Host plumbing: a right-click on the block. */
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return b().useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        /** Host plumbing: the player's mining progress per tick. */
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return b().getDestroyProgress(asState(), player, level, pos);
        }

        /** Host plumbing: how the block renders. */
        public RenderShape getRenderShape() {
            return b().getRenderShape(asState());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                sb.append('[');
                for (int i = 0; i < values.size(); i++) {
                    if (i > 0) sb.append(',');
                    sb.append(b().stateProperties.get(i).getName()).append('=').append(nameOf(i));
                }
                sb.append(']');
            }
            return sb.toString();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private String nameOf(int index) {
            Property property = b().stateProperties.get(index);
            return property.getName((Comparable) values.get(index));
        }
    }
}
