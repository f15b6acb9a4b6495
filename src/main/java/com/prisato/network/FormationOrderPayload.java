/*
 * Packs a formation order for a list of worker ids: five integer settings (order kind, argument,
 * style, setup, facing) followed by the ids. The codec writes the six fields in that order and
 * reads them back the same way, so reordering a line changes the wire format for both ends.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Formation order for {@code workers}: the order kind, its argument, style, setup and facing. */
public record FormationOrderPayload(int order, int arg, int style, int setup, int facing,
                                     List<Integer> workers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FormationOrderPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "formation_order"));

    /**
     * Each setting is a var-int, so small non-negative values take one byte and negatives take
     * five. The id list is capped at 1024.
     */
    public static final StreamCodec<ByteBuf, FormationOrderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FormationOrderPayload::order,
            ByteBufCodecs.VAR_INT, FormationOrderPayload::arg,
            ByteBufCodecs.VAR_INT, FormationOrderPayload::style,
            ByteBufCodecs.VAR_INT, FormationOrderPayload::setup,
            ByteBufCodecs.VAR_INT, FormationOrderPayload::facing,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), FormationOrderPayload::workers,
            FormationOrderPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
