/*
 * Carries a client request to add or clear a safe zone spanning two corner positions, serialized
 * as a varint action followed by both positions in field order.
 */
package com.prisato.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Safe-zone area operation, C2S. */
public record SafeZonePayload(int action, BlockPos a, BlockPos b) implements CustomPacketPayload {
    /**
     * Action codes travel as a varint. The decoder accepts any int, so values other than ADD and
     * CLEAR reach the handler as sent.
     */
    public static final int ADD = 0;
    public static final int CLEAR = 1;

    public static final Type<SafeZonePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "safe_zone"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SafeZonePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.action);
                buf.writeBlockPos(p.a);
                buf.writeBlockPos(p.b);
            },
            buf -> new SafeZonePayload(buf.readVarInt(), buf.readBlockPos(), buf.readBlockPos()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
