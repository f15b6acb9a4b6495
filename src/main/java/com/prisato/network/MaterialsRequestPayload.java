package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request for the materials breakdown; the answer comes back as a MaterialsPayload. */
public record MaterialsRequestPayload() implements CustomPacketPayload {

    /**
     * The body is empty, so this channel name alone marks the packet as a materials request.
     */
    public static final CustomPacketPayload.Type<MaterialsRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "materials_request"));

    /**
     * A unit codec writes no bytes: the arrival of the packet is the whole message.
     */
    public static final StreamCodec<ByteBuf, MaterialsRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new MaterialsRequestPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
