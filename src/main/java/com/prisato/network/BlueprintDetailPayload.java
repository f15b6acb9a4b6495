/*
 * Serializes a blueprint's detail pane by hand: the id, the preview width and height, the colour
 * array with its length, and the carve count. The materials follow as count-prefixed pairs of item
 * registry key and amount. read mirrors write field for field, so the two must change together.
 */
package com.prisato.network;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Server -> client: one blueprint's detail: a top-down colour map (index z * previewW + x, 0 for an
 *  empty column), the number of blocks placing it digs out, and its materials. */
public record BlueprintDetailPayload(String id, int previewW, int previewH, int[] colors, int carve,
                                     Map<Item, Integer> materials) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintDetailPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "bp_detail"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintDetailPayload> STREAM_CODEC =
            StreamCodec.of(BlueprintDetailPayload::write, BlueprintDetailPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, BlueprintDetailPayload p) {
        buf.writeUtf(p.id);
        buf.writeVarInt(p.previewW);
        buf.writeVarInt(p.previewH);
        // The array length travels on its own, so read sizes the array from it rather than from
        // previewW times previewH. For example, a 4 by 3 preview sends 12, then 12 colours.
        buf.writeVarInt(p.colors.length);
        for (int c : p.colors) buf.writeVarInt(c);
        buf.writeVarInt(p.carve);
        buf.writeVarInt(p.materials.size());
        for (Map.Entry<Item, Integer> e : p.materials.entrySet()) {
            // Items travel as registry keys, which the receiving side resolves through the item
            // registry again, rather than as numeric ids.
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(e.getKey()));
            buf.writeVarInt(e.getValue());
        }
    }

    private static BlueprintDetailPayload read(RegistryFriendlyByteBuf buf) {
        String id = buf.readUtf();
        int w = buf.readVarInt();
        int h = buf.readVarInt();
        int[] colors = new int[buf.readVarInt()];
        for (int i = 0; i < colors.length; i++) colors[i] = buf.readVarInt();
        int carve = buf.readVarInt();
        int n = buf.readVarInt();
        // A LinkedHashMap keeps the materials in the order they arrived, which is the order the
        // sender's map iterated them.
        Map<Item, Integer> materials = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            Item item = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
            materials.put(item, buf.readVarInt());
        }
        return new BlueprintDetailPayload(id, w, h, colors, carve, materials);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
