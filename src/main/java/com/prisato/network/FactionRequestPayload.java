/*
 * Defines a request payload under prisato:faction_request that has no fields, so it carries only
 * its type id.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request for the faction info. */
public record FactionRequestPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FactionRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "faction_request"));

    /**
     * A unit codec writes no bytes and returns this one shared instance on decode.
     */
    public static final StreamCodec<ByteBuf, FactionRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new FactionRequestPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
