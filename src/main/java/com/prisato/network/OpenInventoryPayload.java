package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request to open the table's shared inventory from RTS mode. */
public record OpenInventoryPayload() implements CustomPacketPayload {

    /**
     * The body is empty, so this channel name alone marks the packet as an inventory request.
     */
    public static final CustomPacketPayload.Type<OpenInventoryPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "open_inventory"));

    /**
     * A unit codec writes no bytes: the arrival of the packet is the whole message.
     */
    public static final StreamCodec<ByteBuf, OpenInventoryPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenInventoryPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
