/*
 * Holds an order to attack the entity with network id target, with a queue flag, style and worker
 * ids, encoded by a composite codec in that field order.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Orders the workers to attack the entity with id {@code target}.
 * {@code queue} = shift-queued.
 */
public record AttackOrderPayload(int target, boolean queue, int style, List<Integer> workers)
        implements CustomPacketPayload {
    public static final Type<AttackOrderPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "attack_order"));
    /**
     * The target is a plain VarInt entity id; the worker list is limited to 1024 entries, and a
     * longer one fails with an exception.
     */
    public static final StreamCodec<ByteBuf, AttackOrderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AttackOrderPayload::target,
            ByteBufCodecs.BOOL, AttackOrderPayload::queue,
            ByteBufCodecs.VAR_INT, AttackOrderPayload::style,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), AttackOrderPayload::workers,
            AttackOrderPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
