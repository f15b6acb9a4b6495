package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request for the blueprint list; the answer comes back as a BlueprintListPayload. */
public record BlueprintListRequestPayload() implements CustomPacketPayload {

    /**
     * No fields: the server answers with the whole list, with canEdit worked out for the sender.
     */
    public static final CustomPacketPayload.Type<BlueprintListRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_list_request"));

    /**
     * A unit codec writes no bytes: the arrival of the packet is the whole message.
     */
    public static final StreamCodec<ByteBuf, BlueprintListRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new BlueprintListRequestPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
