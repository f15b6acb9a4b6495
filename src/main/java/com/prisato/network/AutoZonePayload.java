/*
 * Carries one automatic zone command as six fields, and every action sends all six. The codec
 * writes action, kind and id as var ints, then both corners and the crop id. It decodes in that
 * same order through the record constructor.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Automatic zone action: 0 create (kind = zone kind + 10 * style, corners a and b, crop),
 *  1 remove zone id, 2 toggle zone id. */
public record AutoZonePayload(int action, int kind, int id, BlockPos a, BlockPos b, ResourceLocation crop)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AutoZonePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "auto_zone"));

    /**
     * Field order here is the wire order, and both sides must agree on it. Remove and toggle
     * actions still carry both corners and a crop, because the codec writes every field for every
     * action.
     */
    public static final StreamCodec<ByteBuf, AutoZonePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AutoZonePayload::action,
            ByteBufCodecs.VAR_INT, AutoZonePayload::kind,
            ByteBufCodecs.VAR_INT, AutoZonePayload::id,
            BlockPos.STREAM_CODEC, AutoZonePayload::a,
            BlockPos.STREAM_CODEC, AutoZonePayload::b,
            ResourceLocation.STREAM_CODEC, AutoZonePayload::crop,
            AutoZonePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
