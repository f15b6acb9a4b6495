/*
 * Packs a log position and a worker id list into one serverbound message, using BlockPos's own
 * codec followed by a bounded varint list.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tree cut order: target log position + selected workers. */
public record TreeCutPayload(BlockPos log, List<Integer> workers) implements CustomPacketPayload {
    public static final Type<TreeCutPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "tree_cut"));

    /**
     * The field order in composite fixes the wire order: the position comes first, then a
     * varint-counted id list capped at 1024 entries. More ids make encoding or decoding throw.
     */
    public static final StreamCodec<ByteBuf, TreeCutPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TreeCutPayload::log,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), TreeCutPayload::workers,
            TreeCutPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
