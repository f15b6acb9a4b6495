package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request to leave RTS mode. */
public record ExitRtsPayload() implements CustomPacketPayload {

    /**
     * The body is empty, so this channel name alone tells this request apart from other field-less
     * packets.
     */
    public static final CustomPacketPayload.Type<ExitRtsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "exit_rts"));

    /**
     * A unit codec writes no bytes: the arrival of the packet is the whole message.
     */
    public static final StreamCodec<ByteBuf, ExitRtsPayload> STREAM_CODEC =
            StreamCodec.unit(new ExitRtsPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
