// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A live view of one chunk of a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Collection<BlockEntity> levelBlockEntities;

    /** Host plumbing: the chunk at pos of the level, whose block entities are all those given. */
    public LevelChunk(Level level, ChunkPos pos, Collection<BlockEntity> levelBlockEntities) {
        super(pos);
        this.level = level;
        this.levelBlockEntities = levelBlockEntities;
    }

    /** The block entities inside this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Builds a new map on each call; Minecraft's returns the chunk's own map.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : levelBlockEntities) {
            BlockPos pos = be.getBlockPos();
            if (pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z) out.put(pos, be);
        }
        return out;
    }

    @Override
    public String toString() {
        return "LevelChunk" + chunkPos + " of " + level;
    }
}
