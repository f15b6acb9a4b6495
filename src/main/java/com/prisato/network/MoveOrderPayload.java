/*
 * Sends a target block position, a queue flag and a list of worker ids as one order. A composite
 * codec encodes and decodes them in that field order.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Order to send a group of workers to the target position. */
public record MoveOrderPayload(BlockPos target, boolean queue, List<Integer> workers)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MoveOrderPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "move_order"));

    /**
     * The target uses BlockPos's own stream codec, which packs the coordinates into one long. The
     * worker list holds at most 1024 ids.
     */
    public static final StreamCodec<ByteBuf, MoveOrderPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MoveOrderPayload::target,
            ByteBufCodecs.BOOL, MoveOrderPayload::queue,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), MoveOrderPayload::workers,
            MoveOrderPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
