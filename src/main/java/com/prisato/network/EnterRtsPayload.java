/*
 * Carries the Command Table's block position for an enter-RTS request, using the vanilla BlockPos
 * codec.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request to enter RTS mode at the given Command Table. */
public record EnterRtsPayload(BlockPos table) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EnterRtsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "enter_rts"));

    /**
     * BlockPos.STREAM_CODEC packs the three coordinates into a single long, so the table position
     * arrives exactly as sent.
     */
    public static final StreamCodec<ByteBuf, EnterRtsPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, EnterRtsPayload::table,
            EnterRtsPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
