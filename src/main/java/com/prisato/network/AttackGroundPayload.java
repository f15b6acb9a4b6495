/*
 * Holds an order to attack the ground at a position, with a shift-queue flag, a formation style
 * and the worker ids. The composite codec encodes point, queue, style and workers in that order
 * and rebuilds the record through its canonical constructor.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Orders the workers to attack the ground at {@code point}. {@code queue} =
 * shift-queued; {@code style} = formation style.
 */
public record AttackGroundPayload(BlockPos point, boolean queue, int style, List<Integer> workers)
        implements CustomPacketPayload {
    public static final Type<AttackGroundPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "attack_ground"));
    /**
     * list(1024) rejects a worker list longer than 1024 with an exception instead of trimming it,
     * unlike the manual cap in AreaTaskPayload.
     */
    public static final StreamCodec<ByteBuf, AttackGroundPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AttackGroundPayload::point,
            ByteBufCodecs.BOOL, AttackGroundPayload::queue,
            ByteBufCodecs.VAR_INT, AttackGroundPayload::style,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), AttackGroundPayload::workers,
            AttackGroundPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
