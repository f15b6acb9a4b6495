/*
 * Sends a pressed table settings button from RTS mode as a single var int button id.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A table settings button pressed from RTS mode; ids follow CommandTableMenu.BTN_*. */
public record TableButtonPayload(int button) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TableButtonPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "table_button"));

    /**
     * The id is not range-checked here. Any int arrives, so the receiving side decides which
     * values map to a button and ignores or rejects the rest.
     */
    public static final StreamCodec<ByteBuf, TableButtonPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TableButtonPayload::button,
            TableButtonPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
