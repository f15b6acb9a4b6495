/*
 * Sends the whole blueprint list at once: each entry goes through BlueprintEntry's own codec
 * inside a size-capped list, followed by the folder path as a string.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: the blueprint list (at most the library's 500 files) and the folder path. */
public record BlueprintListPayload(List<BlueprintEntry> entries, String folder) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintListPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_list"));

    /**
     * list(500) caps the element count on both encode and decode. More than 500 entries makes the
     * packet fail, so the library list must stay within that count.
     */
    public static final StreamCodec<ByteBuf, BlueprintListPayload> STREAM_CODEC = StreamCodec.composite(
            BlueprintEntry.STREAM_CODEC.apply(ByteBufCodecs.list(500)), BlueprintListPayload::entries,
            ByteBufCodecs.STRING_UTF8, BlueprintListPayload::folder,
            BlueprintListPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
