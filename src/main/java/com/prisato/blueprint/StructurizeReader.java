package com.prisato.blueprint;

import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads a gzipped Structurize .nbt blueprint into a {@link Blueprint}: a palette of
 * block states plus a packed int array of palette indices.
 */
final class StructurizeReader {
    /** Data version assumed when a file has no "mcversion" tag; palettes at or below
     *  this version are not run through the data fixer. */
    private static final int OLDEST_FLAT_VERSION = 1343;
    /**
     * Upper bound on size_x * size_y * size_z, checked in long so three large shorts cannot
     * overflow before the comparison.
     */
    private static final long MAX_CELLS = 8_000_000L;

    private StructurizeReader() {}

    static Blueprint read(Path gz, String id) throws IOException {
        CompoundTag root = NbtIo.readCompressed(gz, NbtAccounter.unlimitedHeap());
        // Only format version 1 is read; any other value, including a missing tag read as 0, is
        // rejected.
        if (root.getByte("version") != 1) throw new IOException("unsupported blueprint version");

        // Sizes are shorts, so a negative or zero axis is caught by the check below rather than
        // producing an empty or negative loop.
        int sx = root.getShort("size_x"), sy = root.getShort("size_y"), sz = root.getShort("size_z");
        if (sx <= 0 || sy <= 0 || sz <= 0 || (long) sx * sy * sz > MAX_CELLS) {
            throw new IOException("bad blueprint size");
        }

        // The blocks array holds PALETTE indices, so palette[i] MUST line up with i
        // even when a block can't be resolved. A failure leaves null, which the pass
        // below skips.
        int fileVer = root.contains("mcversion") ? root.getInt("mcversion") : OLDEST_FLAT_VERSION;
        int curVer = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        var fixer = DataFixers.getDataFixer();
        ListTag pal = root.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>(pal.size());
        for (int i = 0; i < pal.size(); i++) {
            BlockState state = null;
            try {
                CompoundTag tag = pal.getCompound(i);
                // Palettes at or below the flat version, or already at the running version, are
                // used as stored; only the versions in between go through the data fixer.
                if (fileVer > OLDEST_FLAT_VERSION && fileVer < curVer) {
                    var fixed = fixer.update(References.BLOCK_STATE,
                            new Dynamic<>(NbtOps.INSTANCE, pal.getCompound(i)),
                            fileVer, curVer);
                    // If the fixer returns something other than a compound, the unfixed tag is
                    // kept.
                    if (fixed.getValue() instanceof CompoundTag ct) tag = ct;
                }
                // Unknown blocks stay null so later palette indices still line up.
                state = Blueprint.knownBlock(tag)
                        ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag)
                        : null;
            } catch (Exception ignored) {}
            // Added even when null, so palette.size() always equals pal.size() and indices stay
            // aligned.
            palette.add(state);
        }

        int[] packed = root.getIntArray("blocks");
        // Cannot overflow int because the product was already checked against MAX_CELLS.
        int total = sx * sy * sz;
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        int stripBelow = Integer.MAX_VALUE;
        // Two 16-bit palette indices per int, high half first.
        for (int i = 0; i < total && (i >> 1) < packed.length; i++) {
            // The short cast sign-extends, so indices of 0x8000 and above come out negative and
            // are skipped below. Example: packed word 0x00030005 gives index 3 for even i and 5
            // for odd i.
            int idx = (i & 1) == 0 ? (short) (packed[i >> 1] >> 16) : (short) packed[i >> 1];
            // Out-of-range indices and a short blocks array (see loop bound) leave those cells
            // empty instead of failing.
            if (idx < 0 || idx >= palette.size()) continue;
            BlockState s = palette.get(idx);
            if (s == null || s.isAir() || Blueprint.ignored(s)) continue;
            // Cells are ordered y, then z, then x. Example with sx=4, sz=3: i=29 gives y=2, r=5,
            // z=1, x=1.
            int y = i / (sx * sz);
            int r = i % (sx * sz);
            int z = r / sx, x = r % sx;
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(s.getBlock());
            // The hut block itself is not built; record its lowest layer as the floor
            // and drop it.
            if (isHutBlock(key)) { stripBelow = Math.min(stripBelow, y); continue; }
            // Structurize substitution placeholders are not real blocks to build.
            if (isPlaceholder(key)) continue;
            blocks.put(new BlockPos(x, y, z), s);
        }
        // A file whose every cell is air, unknown, ignored, a hut or a placeholder is rejected.
        if (blocks.isEmpty()) throw new IOException("blueprint has no usable blocks");

        String name = root.contains("name") && !root.getString("name").isBlank()
                ? root.getString("name") : id;
        return new Blueprint(id, name, sx, sy, sz,
                stripBelow == Integer.MAX_VALUE ? 0 : stripBelow, null, blocks);
    }

    private static boolean isHutBlock(ResourceLocation key) {
        return key.getNamespace().equals("minecolonies") && key.getPath().startsWith("blockhut");
    }

    private static boolean isPlaceholder(ResourceLocation key) {
        return key.getNamespace().equals("structurize") && key.getPath().contains("substitution");
    }
}
