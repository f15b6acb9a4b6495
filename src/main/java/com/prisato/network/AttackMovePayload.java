package com.prisato.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Move order to {@code point}. {@code queue} = shift-queued waypoint;
 * {@code setup} packs formation type, spacing, width, march flag (bit 8) and
 * abreast ranks (see {@link #pack(int, int, int, boolean, int)}).
 */
public record AttackMovePayload(BlockPos point, boolean queue, int style, int setup, int facing,
                                List<Integer> workers) implements CustomPacketPayload {
    public static final Type<AttackMovePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "attack_move"));
    public static final StreamCodec<ByteBuf, AttackMovePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AttackMovePayload::point,
            ByteBufCodecs.BOOL, AttackMovePayload::queue,
            ByteBufCodecs.VAR_INT, AttackMovePayload::style,
            ByteBufCodecs.VAR_INT, AttackMovePayload::setup,
            ByteBufCodecs.VAR_INT, AttackMovePayload::facing,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), AttackMovePayload::workers,
            AttackMovePayload::new);

    /** Pack the formation: ordinal (+1; 0 = none), spacing and width (2 bits each), march, abreast (0-63). */
    public static int pack(int typeOrdinal, int spacing, int width, boolean march, int abreast) {
        // Bit layout: 0-3 type ordinal + 1, 4-5 spacing, 6-7 width, 8 march, 9-14 abreast.
        // Example: type 2, spacing 1, width 3, march, abreast 4 -> 3 | 16 | 192 | 256 | 2048 =
        // 2515.
        return (typeOrdinal < 0 ? 0 : typeOrdinal + 1)
                | ((spacing & 3) << 4) | ((width & 3) << 6)
                | (march ? 0x100 : 0)
                | (Math.max(0, Math.min(63, abreast)) << 9);
    }

    /** Same as the five-argument form with {@code abreast} = 0. */
    public static int pack(int typeOrdinal, int spacing, int width, boolean march) {
        return pack(typeOrdinal, spacing, width, march, 0);
    }

    /**
     * Six bits, so abreast reads back in 0..63, matching the clamp in pack.
     */
    public int abreast() { return (setup >> 9) & 0x3F; }

    /** Formation ordinal, or -1 for none. */
    public int formationType() { return (setup & 0xF) - 1; }
    public int spacing() { return (setup >> 4) & 3; }
    public int width() { return (setup >> 6) & 3; }

    public boolean march() { return ((setup >> 8) & 1) != 0; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
