// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level run by the server. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> generatedChunks = new HashSet<>();
    /** Host plumbing: fills a chunk's blocks the first time the chunk is asked for; null fills nothing. */
    public BiConsumer<ServerLevel, ChunkPos> chunkGenerator;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    /** One game tick of this level. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickWorld();
    }

    /** The chunk, generated first when it is asked for the first time. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        if (chunkGenerator != null && generatedChunks.add(ChunkPos.asLong(chunkX, chunkZ))) {
            chunkGenerator.accept(this, new ChunkPos(chunkX, chunkZ));
        }
        return super.getChunk(chunkX, chunkZ);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Every entity the test accepts and the predicate then holds for. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && predicate.test(cast)) out.add(cast);
        }
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    /**
     * Every chunk is loaded in the stand-in; entities tick in a chunk within the server's view
     * distance (square, in chunks) of a player in this level, or within a live ticket's distance
     * less two (see {@link ServerChunkCache}).
     */
    public boolean isPositionEntityTicking(BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        // This stub uses view distance; in Minecraft, entity ticking around players follows the
        // simulation distance.
        int reach = server.getPlayerList().getViewDistance();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() != this) continue;
            ChunkPos at = new ChunkPos(player.blockPosition());
            if (Math.max(Math.abs(at.x - chunk.x), Math.abs(at.z - chunk.z)) <= reach) return true;
        }
        return chunkSource.covers(chunk);
    }

    /** Nothing is drawn; answers how many particles were asked for. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // This stub returns count, unlike Minecraft's sendParticles, which returns how many
        // players the particles were sent to.
        return count;
    }

    /** Block-cracking progress is only drawn by the client; nothing to keep. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }
}
