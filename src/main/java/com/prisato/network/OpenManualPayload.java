/*
 * Defines a payload with no fields under prisato:open_manual; its arrival alone is the message.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request to open the manual. */
public record OpenManualPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenManualPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "open_manual"));

    /**
     * Encoding writes nothing and decoding returns this single instance, so the packet body stays
     * empty.
     */
    public static final StreamCodec<ByteBuf, OpenManualPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenManualPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
