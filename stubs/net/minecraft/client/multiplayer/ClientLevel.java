// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The client's copy of a world. Made over a backing level (the world the in-process server
 * runs), it reads that level's blocks, block entities, entities and time, so the client sees the
 * server's world as it is; changes made on the client side stay on the client.
 */
public class ClientLevel extends Level {
    /**
     * Unlike the game's ClientLevel, which fills its own chunks and entities from server packets,
     * this stub reads the backing level directly, so changes show with no delay.
     */
    private final Level mirrorOf;

    /** A client world of its own. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.mirrorOf = null;
    }

    /** Host plumbing: a client world that shows the given level. */
    public ClientLevel(Level mirrorOf) {
        super(mirrorOf.dimension(), true);
        this.mirrorOf = mirrorOf;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return mirrorOf != null ? mirrorOf.getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return mirrorOf != null ? mirrorOf.getBlockEntity(pos) : super.getBlockEntity(pos);
    }

    @Override
    public Entity getEntity(int id) {
        return mirrorOf != null ? mirrorOf.getEntity(id) : super.getEntity(id);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return mirrorOf != null ? mirrorOf.getEntitiesOfClass(type, box, predicate)
                : super.getEntitiesOfClass(type, box, predicate);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return mirrorOf != null ? mirrorOf.getAllEntities() : super.getAllEntities();
    }

    @Override
    public long getGameTime() {
        return mirrorOf != null ? mirrorOf.getGameTime() : super.getGameTime();
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return mirrorOf != null ? mirrorOf.getChunk(chunkX, chunkZ) : super.getChunk(chunkX, chunkZ);
    }

    @Override
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return mirrorOf != null ? mirrorOf.getBlockCollisions(entity, box) : super.getBlockCollisions(entity, box);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return mirrorOf != null ? mirrorOf.getHeight(type, x, z) : super.getHeight(type, x, z);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return mirrorOf != null ? mirrorOf.canSeeSky(pos) : super.canSeeSky(pos);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return mirrorOf != null ? mirrorOf.getBrightness(layer, pos) : super.getBrightness(layer, pos);
    }

    @Override
    public RecipeManager getRecipeManager() {
        return mirrorOf != null ? mirrorOf.getRecipeManager() : super.getRecipeManager();
    }
}
