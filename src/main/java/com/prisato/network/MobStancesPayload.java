/*
 * Ships a whole mark table in one payload, keyed by mob strings with integer mark ids, rather than
 * sending per-mob changes.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The full map of mob marks (mob key -> mark id). */
public record MobStancesPayload(Map<String, Integer> marks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MobStancesPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "mob_stances"));

    /**
     * Keys are capped at 256 characters and the map at 1024 entries. Decoding builds a HashMap, so
     * the sender's entry order is not kept.
     */
    public static final StreamCodec<ByteBuf, MobStancesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.stringUtf8(256), ByteBufCodecs.VAR_INT, 1024),
            MobStancesPayload::marks,
            MobStancesPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
