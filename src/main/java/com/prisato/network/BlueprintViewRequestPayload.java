/*
 * Asks the server for one blueprint's full block set by id. The reply is the palette-encoded
 * BlueprintViewPayload, and an id the library does not hold gets no reply.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request for one blueprint's blocks; the answer comes back as a BlueprintViewPayload. */
public record BlueprintViewRequestPayload(String id) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintViewRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_view_request"));

    /**
     * The id goes as a length-prefixed UTF-8 string with the codec's default length limit, with no
     * shorter cap like the design action's name has.
     */
    public static final StreamCodec<ByteBuf, BlueprintViewRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BlueprintViewRequestPayload::id,
            BlueprintViewRequestPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
