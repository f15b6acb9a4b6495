/*
 * Asks the server for one blueprint's detail, identified only by its id string, which the codec
 * sends as a length-prefixed UTF-8 string.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Request for one blueprint's detail; the answer comes back as a BlueprintDetailPayload. */
public record BlueprintDetailRequestPayload(String id) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintDetailRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_detail_request"));

    /**
     * The id is the only field, so an unknown id still makes a valid packet. The server looks the
     * id up and sends no answer when no blueprint has it.
     */
    public static final StreamCodec<ByteBuf, BlueprintDetailRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BlueprintDetailRequestPayload::id,
            BlueprintDetailRequestPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
