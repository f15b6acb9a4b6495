// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A 16 by 16 column of a world. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    /** Host plumbing: the chunk's position. */
    public ChunkPos getPos() {
        return chunkPos;
    }
}
