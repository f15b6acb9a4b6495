/*
 * Sends one crafting request: the recipe's resource location followed by a var int repeat count.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Craft a recipe from the colony's storage, the given number of times. */
public record CraftPayload(ResourceLocation recipe, int times) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CraftPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "craft"));

    /**
     * The recipe travels by id, not as a recipe object, so the receiver must look it up. times is
     * sent as given, so a zero or negative count reaches the handler unchanged.
     */
    public static final StreamCodec<ByteBuf, CraftPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, CraftPayload::recipe,
            ByteBufCodecs.VAR_INT, CraftPayload::times,
            CraftPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
