/*
 * Sends a vehicle entity id, a queue flag and a list of worker ids as one order. The codec writes
 * them in that order and decodes them back into the constructor.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Order to send a group of workers to mount the vehicle entity with this id. */
public record MountOrderPayload(int vehicle, boolean queue, List<Integer> workers)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MountOrderPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "mount_order"));

    /**
     * The vehicle id is a var-int, like the worker ids, which are capped at 1024 per packet. The
     * queue flag is a single boolean byte.
     */
    public static final StreamCodec<ByteBuf, MountOrderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MountOrderPayload::vehicle,
            ByteBufCodecs.BOOL, MountOrderPayload::queue,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), MountOrderPayload::workers,
            MountOrderPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
