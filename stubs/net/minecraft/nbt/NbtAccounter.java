// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

import java.io.IOException;

/** Counts the bytes and nesting depth of an NBT read and stops it past the limits. */
public class NbtAccounter {
    private static final int DEFAULT_MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    private NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    /** No limit on the bytes read; the nesting depth stays limited to 512. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, DEFAULT_MAX_DEPTH);
    }

    void accountBytes(long bytes) throws IOException {
        if (bytes < 0) throw new IOException("Tried to account NBT tag with negative size: " + bytes);
        if (usage + bytes > quota || usage + bytes < 0) {
            throw new IOException("Tried to read NBT tag that was too big; tried to allocate: "
                    + usage + " + " + bytes + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    void pushDepth() throws IOException {
        if (depth >= maxDepth) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    void popDepth() {
        depth--;
    }
}
