/*
 * Holds only the entity ids of the workers to dismiss, encoded as one VarInt list through a
 * composite codec.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Dismisses the workers with the given entity ids. */
public record DismissWorkersPayload(List<Integer> workers) implements CustomPacketPayload {

    public static final Type<DismissWorkersPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "dismiss_workers"));

    /**
     * Lists longer than 1024 ids are rejected with an exception rather than trimmed.
     */
    public static final StreamCodec<ByteBuf, DismissWorkersPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)),
                    DismissWorkersPayload::workers,
                    DismissWorkersPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
