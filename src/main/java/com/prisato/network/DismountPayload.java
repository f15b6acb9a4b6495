/*
 * Carries a list of worker ids as one network payload under the prisato:dismount id. The codec
 * sends the list as a count followed by one var-int per id.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** "Dismount now" for the given workers. */
public record DismountPayload(List<Integer> workers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DismountPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "dismount"));

    /**
     * Caps the list at 1024 ids. The record constructor rebuilds the payload from the decoded
     * list.
     */
    public static final StreamCodec<ByteBuf, DismountPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), DismountPayload::workers,
            DismountPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
