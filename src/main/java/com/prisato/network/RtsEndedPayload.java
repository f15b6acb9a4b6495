package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: the RTS session has ended or was refused. */
public record RtsEndedPayload() implements CustomPacketPayload {

    /**
     * One packet serves both an ended and a refused session, so the client cannot tell them apart
     * from it.
     */
    public static final CustomPacketPayload.Type<RtsEndedPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "rts_ended"));

    /**
     * A unit codec writes no bytes: the arrival of the packet is the whole message.
     */
    public static final StreamCodec<ByteBuf, RtsEndedPayload> STREAM_CODEC =
            StreamCodec.unit(new RtsEndedPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
