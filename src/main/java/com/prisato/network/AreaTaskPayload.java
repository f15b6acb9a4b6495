/*
 * Carries an area job: kind, shape, filter, two corner positions, an item id, facing, half and up
 * to 1024 worker ids. A hand-written codec writes the fields in a fixed order that read must
 * mirror exactly. Facing and half are shifted by one on the wire, so -1 is sent as 0 and restored
 * on read.
 */
package com.prisato.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Assigns the selected workers to an area job spanning corners {@code a} and
 * {@code b}.
 */
public record AreaTaskPayload(int kind, int shape, int filter,
                               BlockPos a, BlockPos b, net.minecraft.resources.ResourceLocation item,
                               int facing, int half, List<Integer> workers)
        implements CustomPacketPayload {

    /**
     * Cap applied on both sides: write sends at most the first 1024 ids, and read never allocates
     * or reads more than 1024 whatever count it receives.
     */
    private static final int MAX_WORKERS = 1024;

    public static final Type<AreaTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "area_task"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AreaTaskPayload> STREAM_CODEC =
            StreamCodec.of(AreaTaskPayload::write, AreaTaskPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, AreaTaskPayload p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.shape);
        buf.writeVarInt(p.filter);
        buf.writeBlockPos(p.a);
        buf.writeBlockPos(p.b);
        buf.writeResourceLocation(p.item);
        // Shift by one: a facing of -1 is written as 0, and read subtracts 1 again.
        buf.writeVarInt(p.facing + 1);
        buf.writeVarInt(p.half + 1);
        // Extra ids are dropped: a list of 1500 workers is sent as its first 1024.
        int n = Math.min(MAX_WORKERS, p.workers.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeVarInt(p.workers.get(i));
        }
    }

    private static AreaTaskPayload read(RegistryFriendlyByteBuf buf) {
        int kind = buf.readVarInt();
        int shape = buf.readVarInt();
        int filter = buf.readVarInt();
        BlockPos a = buf.readBlockPos();
        BlockPos b = buf.readBlockPos();
        net.minecraft.resources.ResourceLocation item = buf.readResourceLocation();
        int facing = buf.readVarInt() - 1;
        int half = buf.readVarInt() - 1;
        // The count read from the buffer is clamped before sizing the list, which bounds the
        // allocation.
        int n = Math.min(buf.readVarInt(), MAX_WORKERS);
        List<Integer> workers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            workers.add(buf.readVarInt());
        }
        return new AreaTaskPayload(kind, shape, filter, a, b, item, facing, half, workers);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
