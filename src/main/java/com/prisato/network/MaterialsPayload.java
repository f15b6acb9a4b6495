package com.prisato.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The materials breakdown of a build: what it calls for and what is still missing, plus the
 *  free-build flag. */
public record MaterialsPayload(boolean free, List<Line> needs, List<Line> missing)
        implements CustomPacketPayload {

    public record Line(Item item, int count, int have) {}

    public static final CustomPacketPayload.Type<MaterialsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "materials"));

    /**
     * needs is written before missing and read back in that order; swapping either side misaligns
     * the two lists.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MaterialsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.free()); writeLines(buf, p.needs()); writeLines(buf, p.missing()); },
            buf -> new MaterialsPayload(buf.readBoolean(), readLines(buf), readLines(buf)));

    // Caps must equal on both sides: the encoder writes at most this many (truncating) and the decoder
    // reads at most this many, so even a long cost list ships its first MAX_LINES entries consistently.
    private static final int MAX_LINES = 256;

    private static void writeLines(RegistryFriendlyByteBuf buf, List<Line> lines) {
        int n = Math.min(MAX_LINES, lines.size());
        buf.writeVarInt(n);
        // subList(0, n) drops everything past MAX_LINES; the count written is n, so the decoder
        // reads exactly those.
        for (Line l : lines.subList(0, n)) {
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(l.item()));
            buf.writeVarInt(l.count());
            buf.writeVarInt(l.have());
        }
    }

    private static List<Line> readLines(RegistryFriendlyByteBuf buf) {
        // A claimed count above 256 is clamped, bounding the work done on a crafted stream.
        int n = Math.min(buf.readVarInt(), MAX_LINES);
        // No preset capacity, so a large claimed count never preallocates.
        List<Line> lines = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The item is looked up by registry key, so both sides need the same item registry for
            // the lookup to resolve.
            Item item = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
            lines.add(new Line(item, buf.readVarInt(), buf.readVarInt()));
        }
        return lines;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
