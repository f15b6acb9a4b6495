// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * A world: blocks in a map keyed by packed position (air where unset) between its bottom (y -64
 * unless the host sets another) and 320, block entities, entities by id, game time, scheduled block ticks. Every chunk counts as loaded.
 */
public abstract class Level implements LevelAccessor {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int MAX_XZ = 30_000_000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    /** Per column (x, z packed as a chunk pos would be): at least the highest y holding a block. */
    private final Map<Long, Integer> columnTop = new HashMap<>();
    /** Light-giving blocks by packed position, with their light level. */
    private final Map<Long, Integer> lightSources = new HashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private RecipeManager recipeManager;
    private int minY = MIN_Y;
    private long gameTime;
    private long tickOrder;
    private Difficulty difficulty = Difficulty.NORMAL;

    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        Bootstrap.bootStrap();
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = new DimensionType(dimension != null && dimension.location().getPath().equals("the_nether"));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    /** The server running this level; none for a plain level (ServerLevel answers its own). */
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager();
        return recipeManager;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    /** Host plumbing: changes the difficulty. */
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Host plumbing: sets the game time. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // ---- bounds and chunks ----

    public int getMinBuildHeight() {
        return minY;
    }

    /** Host plumbing: the bottom of the world, where a generated world lays its bedrock. */
    public void setMinBuildHeight(int y) {
        this.minY = y;
    }

    public int getMaxBuildHeight() {
        return MAX_Y;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Unlike the game, x or z of exactly -30,000,000 counts as outside here.
        return pos.getY() >= minY && pos.getY() < MAX_Y
                && Math.abs(pos.getX()) < MAX_XZ && Math.abs(pos.getZ()) < MAX_XZ;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /** A view of the chunk: it lists the block entities inside it. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Lists every block entity in the level, not just this chunk's, unlike the game.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ), Collections.unmodifiableCollection(blockEntities.values()));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /**
     * Sets the state (flags are not used): the old state hears onRemove, the new one onPlace, the
     * old block's entity goes when the block changes and the new block's entity is made. True when
     * the state changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state == null || !isInWorldBounds(pos)) return false;
        BlockPos at = pos.immutable();
        long key = at.asLong();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            columnTop.merge(ChunkPos.asLong(at.getX(), at.getZ()), at.getY(), Math::max);
        }
        int light = lightEmission(state);
        if (light > 0) lightSources.put(key, light); else lightSources.remove(key);

        // No neighbour is updated and no client told, whatever the flags; in the game flag 1
        // updates neighbours and 2 sends the change.
        old.onRemove(this, at, state, false);
        if (blockEntities.containsKey(key) && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            removeBlockEntity(at);
        }
        state.onPlace(this, at, old, false);
        if (state.hasBlockEntity() && getBlockState(at) == state && !blockEntities.containsKey(key)) {
            BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
                created.onLoad();
            }
        }
        return true;
    }

    /** Host plumbing: removes the block entity at pos (it is marked removed). */
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.asLong());
        if (removed != null) removed.setRemoved();
    }

    /** Host plumbing: sets the block to what its fluid leaves behind (air, or the fluid's block). */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, blockLeftBy(getFluidState(pos)), 3 | (movedByPiston ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block (dropping what it drops with no tool, when asked); its fluid stays. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock && this instanceof ServerLevel server) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            for (ItemStack drop : Block.getDrops(state, server, pos, be, breaker, ItemStack.EMPTY)) {
                Block.popResource(this, pos, drop);
            }
        }
        return setBlock(pos, blockLeftBy(fluid), 3);
    }

    /**
     * A flowing fluid leaves air here; the game places the flowing fluid's own block.
     */
    private static BlockState blockLeftBy(FluidState fluid) {
        if (fluid.isSource() && fluid.is(FluidTags.WATER)) return Blocks.WATER.defaultBlockState();
        if (fluid.isSource() && fluid.is(FluidTags.LAVA)) return Blocks.LAVA.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        for (ScheduledTick tick : scheduledTicks) {
            if (tick.pos().equals(at) && tick.block() == block) return;
        }
        scheduledTicks.add(new ScheduledTick(at, block, gameTime + Math.max(0, delay), tickOrder++));
    }

    /**
     * The y above the highest block in the column that stops movement or holds fluid (leaves do not
     * count); the bottom of the world for an empty column.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The type is ignored, unlike the game, which keeps a separate heightmap per type.
        long column = ChunkPos.asLong(x, z);
        Integer top = columnTop.get(column);
        if (top == null) return minY;
        int highest = Integer.MIN_VALUE;
        int answer = minY;
        for (int y = top; y >= minY; y--) {
            BlockState state = blocks.get(new BlockPos(x, y, z).asLong());
            if (state == null) continue;
            if (highest == Integer.MIN_VALUE) highest = y;
            if (!state.is(BlockTags.LEAVES) && (state.blocksMotion() || !state.getFluidState().isEmpty())) {
                answer = y + 1;
                break;
            }
        }
        if (highest == Integer.MIN_VALUE) columnTop.remove(column); else columnTop.put(column, highest);
        return answer;
    }

    /** True when nothing above pos (pos included) stops sky light: opaque blocks, leaves, fluids. */
    public boolean canSeeSky(BlockPos pos) {
        Integer top = columnTop.get(ChunkPos.asLong(pos.getX(), pos.getZ()));
        if (top == null) return true;
        for (int y = pos.getY(); y <= top; y++) {
            BlockState state = blocks.get(new BlockPos(pos.getX(), y, pos.getZ()).asLong());
            if (state != null && blocksSky(state)) return false;
        }
        return true;
    }

    private static boolean blocksSky(BlockState state) {
        return !state.isAir() && (state.canOcclude() || state.is(BlockTags.LEAVES) || !state.getFluidState().isEmpty());
    }

    /**
     * Sky light: 15 under open sky, else 0. Block light: the strongest light source's level less its
     * block (Manhattan) distance to pos; torches give 14, lava 15, lit blocks 13, magma 3.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = 0;
        // Light reaches through walls here; in the game, opaque blocks in between stop it.
        for (Map.Entry<Long, Integer> source : lightSources.entrySet()) {
            BlockPos at = BlockPos.of(source.getKey());
            int distance = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY())
                    + Math.abs(at.getZ() - pos.getZ());
            best = Math.max(best, source.getValue() - distance);
        }
        return Mth.clamp(best, 0, 15);
    }

    private static int lightEmission(BlockState state) {
        if (state.isAir()) return 0;
        if (state.liquid() && state.getFluidState().is(FluidTags.LAVA)) return 15;
        Block block = state.getBlock();
        if (block == Blocks.TORCH) return 14;
        if (block == Blocks.MAGMA_BLOCK) return 3;
        if (state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) return 13;
        return 0;
    }

    /** The collision shapes of the blocks whose cells overlap the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = Mth.floor(box.minX);
        int x1 = Mth.floor(box.maxX);
        int y0 = Math.max(minY, Mth.floor(box.minY));
        int y1 = Math.min(MAX_Y - 1, Mth.floor(box.maxY));
        int z0 = Mth.floor(box.minZ);
        int z1 = Mth.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = blocks.get(pos.asLong());
                    if (state == null) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos);
                    // Tests the whole cell, not the shape; so a box in a slab's empty top half
                    // counts as colliding here, unlike the game.
                    if (!shape.isEmpty() && new AABB(pos).intersects(box)) out.add(shape);
                }
            }
        }
        return out;
    }

    /** True when no block collides with the entity's box. */
    public boolean noCollision(Entity entity) {
        return !getBlockCollisions(entity, entity.getBoundingBox()).iterator().hasNext();
    }

    /** Asks the capability (e.g. an item handler) of the block at pos. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /** Sounds are not played by the stand-in. */
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Level events (particles, sounds) are client effects; nothing to do. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** No listener hears game events in the stand-in. */
    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    // ---- entities ----

    /** Adds the entity (its level must be this one); false when it is removed or already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Host plumbing: forgets the entity (called when it is removed). */
    public void removeEntity(Entity entity) {
        if (entity != null) entities.remove(entity.getId(), entity);
    }

    /** Host plumbing: every entity in the level, in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** The entities of the class whose boxes intersect the box and that the predicate accepts. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() || !type.isInstance(entity)) continue;
            T cast = type.cast(entity);
            if (entity.getBoundingBox().intersects(box) && predicate.test(cast)) out.add(cast);
        }
        return out;
    }

    // ---- ticking ----

    /**
     * Host plumbing: one game tick. The game time advances, the entities tick (on a server level, a
     * non-player entity only where its position is entity-ticking), every block entity runs its
     * block's ticker, then the scheduled block ticks that are due run (on a server level).
     */
    public void tickWorld() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            boolean ticking = entity instanceof Player || !(this instanceof ServerLevel server)
                    || server.isPositionEntityTicking(entity.blockPosition());
            if (!entity.isRemoved() && ticking) entity.tick();
            if (entity.isRemoved()) entities.remove(entity.getId(), entity);
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock block) tickBlockEntity(block, state, be);
        }
        // Scheduled ticks run last here; the game runs them before entities and block entities.
        runScheduledTicks();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, BlockState state, BlockEntity be) {
        BlockEntityType<T> type = (BlockEntityType<T>) be.getType();
        BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        due.sort(Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block()) && this instanceof ServerLevel server) {
                state.tick(server, tick.pos(), random);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (dimension == null ? "?" : dimension.location()) + "]";
    }
}
