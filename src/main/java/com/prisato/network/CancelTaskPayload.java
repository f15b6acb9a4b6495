/*
 * Carries one job id to cancel, as a single var int.
 */
package com.prisato.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Cancel a job by id; a negative id cancels the newest job. */
public record CancelTaskPayload(int taskId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CancelTaskPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "cancel_task"));

    /**
     * A negative id such as -1 still arrives intact through VAR_INT. It takes the longest
     * five-byte form because the encoding has no sign folding.
     */
    public static final StreamCodec<ByteBuf, CancelTaskPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CancelTaskPayload::taskId,
            CancelTaskPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
