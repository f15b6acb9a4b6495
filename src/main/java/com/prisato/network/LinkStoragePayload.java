/*
 * Sends one boolean and up to 256 chest positions as a single payload. The flag picks between
 * linking and unlinking for the whole batch, so one packet never mixes both.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Link (or, with {@code link} false, unlink) storage chests; carries a list of chest positions. */
public record LinkStoragePayload(boolean link, List<BlockPos> chests) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LinkStoragePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "link_storage"));

    /**
     * The flag goes first, then the list. Each position goes through BlockPos's own stream codec,
     * and the list takes no more than 256 entries.
     */
    public static final StreamCodec<ByteBuf, LinkStoragePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, LinkStoragePayload::link,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(256)), LinkStoragePayload::chests,
            LinkStoragePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
