/*
 * Holds a blueprint placement: the blueprint id string, an anchor position, rotation, lift and the
 * worker ids. A composite codec encodes them in that order and rebuilds the record.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Player placed a blueprint: blueprint id, world anchor, rotation,
 *  lift, and the workers that should build it. */
public record BlueprintPlacePayload(String id, BlockPos spot, int rotation, int lift, List<Integer> workers)
        implements CustomPacketPayload {
    public static final Type<BlueprintPlacePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_place"));
    /**
     * STRING_UTF8 uses the default maximum string length, and the worker list is limited to 1024
     * entries; rotation and lift are sent as they are, without range checks.
     */
    public static final StreamCodec<ByteBuf, BlueprintPlacePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BlueprintPlacePayload::id,
            BlockPos.STREAM_CODEC, BlueprintPlacePayload::spot,
            ByteBufCodecs.VAR_INT, BlueprintPlacePayload::rotation,
            ByteBufCodecs.VAR_INT, BlueprintPlacePayload::lift,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), BlueprintPlacePayload::workers,
            BlueprintPlacePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
