package com.prisato.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Mirror of the banners: their id, position, facing, behaviour, shape, flags, current activity and
 *  members. */
public record FormationsPayload(List<Banner> banners) implements CustomPacketPayload {

    public record Banner(int id, double x, double y, double z, float facingX, float facingZ,
                         int behavior, int shape, boolean holdFire, boolean persistent, String doing,
                         List<Integer> members) {}

    public static final CustomPacketPayload.Type<FormationsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "formations"));

    /** Cap the member count per banner (decode + encode both) so a crafted or runaway sync can't
     *  allocate an unbounded list. */
    private static final int MAX_MEMBERS = 1024;

    /** Cap the banner count too (both encode and decode), bounding decode allocation. */
    private static final int MAX_BANNERS = 64;

    /**
     * Hand-written codec: every read in the decoder must mirror a write here, in the same order
     * and of the same type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FormationsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Cap what we encode with the same bounds the decoder uses, so the two sides can never
                // desync (a sender writing more than the receiver reads would corrupt the stream).
                int n = Math.min(MAX_BANNERS, p.banners().size());
                // The clamped n is written, not the list size, so the count matches the number of
                // banners that follow.
                buf.writeVarInt(n);
                for (int bi = 0; bi < n; bi++) {
                    Banner b = p.banners().get(bi);
                    buf.writeVarInt(b.id());
                    buf.writeDouble(b.x());
                    buf.writeDouble(b.y());
                    buf.writeDouble(b.z());
                    buf.writeFloat(b.facingX());
                    buf.writeFloat(b.facingZ());
                    buf.writeVarInt(b.behavior());
                    // Varints cost five bytes for negatives, so the shift keeps -1 at one byte:
                    // shape -1 writes 0, shape 3 writes 4.
                    buf.writeVarInt(b.shape() + 1); // +1 so a shape of -1 writes as 0
                    buf.writeBoolean(b.holdFire());
                    buf.writeBoolean(b.persistent());
                    // Strings longer than 64 characters fail the encode rather than being cut; the
                    // decoder reads with the same limit.
                    buf.writeUtf(b.doing(), 64);
                    int count = Math.min(MAX_MEMBERS, b.members().size());
                    buf.writeVarInt(count);
                    for (int k = 0; k < count; k++) {
                        buf.writeVarInt(b.members().get(k));
                    }
                }
            },
            buf -> {
                // A claimed count above 64 is clamped instead of allocated. The encoder never
                // writes more than 64, so clamping only takes effect on a crafted stream, whose
                // leftover bytes are left unread.
                int n = Math.min(MAX_BANNERS, buf.readVarInt());
                List<Banner> list = new java.util.ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int id = buf.readVarInt();
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    float fx = buf.readFloat();
                    float fz = buf.readFloat();
                    int behavior = buf.readVarInt();
                    // Undoes the encoder's +1 shift, so a wire value of 0 comes back as -1.
                    int shape = buf.readVarInt() - 1;
                    boolean holdFire = buf.readBoolean();
                    boolean persistent = buf.readBoolean();
                    String doing = buf.readUtf(64);
                    // Same clamp for members, so the ArrayList capacity stays bounded whatever
                    // count arrives.
                    int m = Math.min(MAX_MEMBERS, buf.readVarInt());
                    List<Integer> members = new java.util.ArrayList<>(m);
                    for (int k = 0; k < m; k++) members.add(buf.readVarInt());
                    list.add(new Banner(id, x, y, z, fx, fz, behavior, shape, holdFire, persistent, doing, members));
                }
                return new FormationsPayload(list);
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
