/*
 * Pairs a mark kind with a list of entity ids, so one payload applies the same mark to every
 * listed mob.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Order to mark the given mobs hostile/friendly/neutral, or clear their mark. */
public record MarkMobsPayload(int how, List<Integer> entities) implements CustomPacketPayload {

    /**
     * These are the values for how. The codec sends how as a plain var-int and does not check it
     * against these four, so any int reaches the receiver unchanged.
     */
    public static final int HOSTILE = 0;
    public static final int FRIENDLY = 1;
    public static final int NEUTRAL = 2;
    public static final int CLEAR = 3;

    public static final CustomPacketPayload.Type<MarkMobsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "mark_mobs"));

    /**
     * The how value goes first, then at most 512 entity ids as var-ints.
     */
    public static final StreamCodec<ByteBuf, MarkMobsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MarkMobsPayload::how,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(512)), MarkMobsPayload::entities,
            MarkMobsPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
