package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Blueprint design action: 0 create a design with the name, 1 edit the blueprint id,
 *  2 save and leave, 3 leave without saving, 4 clear the plot, 5 delete the blueprint id. */
public record DesignActionPayload(int action, String name, String id) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DesignActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "design_action"));

    /**
     * The name is capped at 64 characters on the wire, and the server further accepts only 1 to 32
     * after trimming. Both strings are sent for every action.
     */
    public static final StreamCodec<ByteBuf, DesignActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DesignActionPayload::action,
            ByteBufCodecs.stringUtf8(64), DesignActionPayload::name,
            ByteBufCodecs.STRING_UTF8, DesignActionPayload::id,
            DesignActionPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
