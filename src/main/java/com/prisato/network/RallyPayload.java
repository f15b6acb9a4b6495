/*
 * Carries a flag and a block position under prisato:rally. The position is sent even when the flag
 * is false.
 */
package com.prisato.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Set (or, when {@code set} is false, clear) a rally point. */
public record RallyPayload(boolean set, BlockPos at) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RallyPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "rally"));

    /**
     * This hand-written codec needs a RegistryFriendlyByteBuf. The reader must take the boolean
     * before the position, matching the writer's order, or the bytes would be read as the wrong
     * field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RallyPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.set()); buf.writeBlockPos(p.at()); },
            buf -> new RallyPayload(buf.readBoolean(), buf.readBlockPos()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
