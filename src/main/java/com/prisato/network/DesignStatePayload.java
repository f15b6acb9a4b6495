/*
 * Tells the client whether a blueprint design session is active and under what name, as a boolean
 * followed by a UTF-8 string.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: whether the player is designing a blueprint, and its name. */
public record DesignStatePayload(boolean active, String name) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DesignStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "design_state"));

    /**
     * The name is written even when active is false, so a non-null name must be supplied in that
     * case too for encoding to succeed.
     */
    public static final StreamCodec<ByteBuf, DesignStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, DesignStatePayload::active,
            ByteBufCodecs.STRING_UTF8, DesignStatePayload::name,
            DesignStatePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
