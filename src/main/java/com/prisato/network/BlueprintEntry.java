package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One row of the blueprint list: id, name, size, floor layer, block count and whether the
 *  receiving player may edit it. */
public record BlueprintEntry(String id, String name, int sx, int sy, int sz, int floor, int blocks, boolean canEdit) {

    /**
     * The write order here and the argument order of the reader below together make the wire
     * format. A new field goes at the same place in both.
     */
    public static final StreamCodec<ByteBuf, BlueprintEntry> STREAM_CODEC = StreamCodec.of(
            (buf, e) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, e.id());
                ByteBufCodecs.STRING_UTF8.encode(buf, e.name());
                ByteBufCodecs.VAR_INT.encode(buf, e.sx());
                ByteBufCodecs.VAR_INT.encode(buf, e.sy());
                ByteBufCodecs.VAR_INT.encode(buf, e.sz());
                ByteBufCodecs.VAR_INT.encode(buf, e.floor());
                ByteBufCodecs.VAR_INT.encode(buf, e.blocks());
                // canEdit is worked out for the receiving player, so the same blueprint can be
                // editable for one player and not for another.
                ByteBufCodecs.BOOL.encode(buf, e.canEdit());
            },
            // Arguments are evaluated left to right, which keeps the reads in the write order.
            buf -> new BlueprintEntry(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.BOOL.decode(buf)));
}
