/*
 * Carries the worker ids for a stop order, encoded as a varint count followed by one varint per
 * id.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stop order for the given workers. */
public record StopOrderPayload(List<Integer> workers) implements CustomPacketPayload {
    public static final Type<StopOrderPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "stop_order"));

    /**
     * The list codec caps the count at 1024, so encoding or decoding more ids throws instead of
     * allocating. The plain ByteBuf type means the codec needs no registry access.
     */
    public static final StreamCodec<ByteBuf, StopOrderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), StopOrderPayload::workers,
            StopOrderPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
