/*
 * Bundles a faction's name, member names, the receiving player's rank, invite names and pending
 * request names into one payload. The codec writes the five fields in declaration order and reads
 * them back in that same order into the record constructor.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Faction info: the faction name, its members, my rank, invites and pending requests. */
public record FactionInfoPayload(String faction, List<String> members, String myRank,
                                 List<String> invites, List<String> pending) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FactionInfoPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "faction_info"));

    /**
     * String caps differ by field (64, 16 and 40 characters), and so do list caps (64 members, 16
     * invites, 64 pending). One codec serves both ends, so changing a cap here changes it for
     * sender and receiver together.
     */
    public static final StreamCodec<ByteBuf, FactionInfoPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), FactionInfoPayload::faction,
            ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(64)), FactionInfoPayload::members,
            ByteBufCodecs.stringUtf8(16), FactionInfoPayload::myRank,
            ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(16)), FactionInfoPayload::invites,
            ByteBufCodecs.stringUtf8(40).apply(ByteBufCodecs.list(64)), FactionInfoPayload::pending,
            FactionInfoPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
