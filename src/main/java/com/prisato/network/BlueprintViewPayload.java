/*
 * Encodes a blueprint's blocks as a palette followed by a cell list. write numbers each distinct
 * block state in first-seen order. It sends every palette entry as its block name and property
 * pairs, taken from the state's NBT form. It then sends each block as a linear cell index and a
 * palette index. read rebuilds the NBT tags, turns them back into block states and inverts the
 * cell index using the sizes it read first.
 */
package com.prisato.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Server -> client: a blueprint's blocks by relative position, for the viewer and the placing
 *  ghost. Block states travel once each in a palette; every block is then a cell index and a
 *  palette index. */
public record BlueprintViewPayload(String id, int sx, int sy, int sz, int floor, Map<BlockPos, BlockState> blocks)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintViewPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_view"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintViewPayload> STREAM_CODEC =
            StreamCodec.of(BlueprintViewPayload::write, BlueprintViewPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, BlueprintViewPayload p) {
        buf.writeUtf(p.id);
        buf.writeVarInt(p.sx);
        buf.writeVarInt(p.sy);
        buf.writeVarInt(p.sz);
        buf.writeVarInt(p.floor);
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        // putIfAbsent with the current size gives each new state the next index. For blocks stone,
        // dirt, stone, stone gets 0 and dirt gets 1, and the repeated stone adds nothing.
        for (BlockState s : p.blocks.values()) palette.putIfAbsent(s, palette.size());
        buf.writeVarInt(palette.size());
        for (BlockState s : palette.keySet()) {
            CompoundTag tag = NbtUtils.writeBlockState(s);
            // Only the Name and Properties entries are sent. A state with no properties yields an
            // empty Properties compound and so a property count of zero.
            buf.writeUtf(tag.getString("Name"));
            CompoundTag props = tag.getCompound("Properties");
            buf.writeVarInt(props.getAllKeys().size());
            for (String k : props.getAllKeys()) {
                buf.writeUtf(k);
                buf.writeUtf(props.getString(k));
            }
        }
        buf.writeVarInt(p.blocks.size());
        for (Map.Entry<BlockPos, BlockState> e : p.blocks.entrySet()) {
            BlockPos r = e.getKey();
            // Cells run x fastest, then z, then y. In a blueprint with sx 5 and sz 3, the block at
            // x 2, y 1, z 1 gets (1 * 3 + 1) * 5 + 2 = 22. This relies on each coordinate lying
            // within the blueprint's size.
            buf.writeVarInt((r.getY() * p.sz + r.getZ()) * p.sx + r.getX());
            buf.writeVarInt(palette.get(e.getValue()));
        }
    }

    private static BlueprintViewPayload read(RegistryFriendlyByteBuf buf) {
        String id = buf.readUtf();
        int sx = buf.readVarInt();
        int sy = buf.readVarInt();
        int sz = buf.readVarInt();
        int floor = buf.readVarInt();
        int paletteSize = buf.readVarInt();
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteSize; i++) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", buf.readUtf());
            CompoundTag props = new CompoundTag();
            int n = buf.readVarInt();
            for (int j = 0; j < n; j++) props.putString(buf.readUtf(), buf.readUtf());
            tag.put("Properties", props);
            // The rebuilt tag has the same Name and Properties shape that write took apart, so
            // readBlockState resolves the name through the block registry and applies the
            // properties.
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag));
        }
        int count = buf.readVarInt();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int cell = buf.readVarInt();
            // This inverts the write formula. Cell 22 with sx 5 and sz 3 gives x = 22 % 5 = 2, y =
            // 22 / 15 = 1 and z = (22 / 5) % 3 = 1. Whenever count is above zero, sx and sz must
            // be above zero.
            BlockPos r = new BlockPos(cell % sx, cell / (sx * sz), (cell / sx) % sz);
            // The palette index is read after the cell index, matching the order in which write
            // sent them.
            blocks.put(r, palette.get(buf.readVarInt()));
        }
        return new BlueprintViewPayload(id, sx, sy, sz, floor, blocks);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
