/*
 * Snapshots colony state with a hand-written codec whose read mirrors write field for field. Every
 * collection is sent as a VarInt count followed by its entries. Only the storage list is capped,
 * at 1024, on both sides. The rally point is a presence flag followed by a position, and zone
 * names are limited to 32 characters.
 */
package com.prisato.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Server -> client snapshot of the colony state shown by the Command Table GUI.
 * The storage list is capped at 1024 entries on the wire.
 */
public record ColonySyncPayload(boolean respawn, int delay, int maxWorkers, int tier, int alive, boolean free,
                                 Map<Item, Integer> items, List<TaskInfo> tasks, List<ZoneInfo> zones,
                                 boolean paused, List<BlockPos> allyTables,
                                 List<BlockPos> safeZones, Optional<BlockPos> rally,
                                 List<BlockPos> storage)
        implements CustomPacketPayload {

    public static final Type<ColonySyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prisato", "colony_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ColonySyncPayload> STREAM_CODEC =
            StreamCodec.of(ColonySyncPayload::write, ColonySyncPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, ColonySyncPayload p) {
        buf.writeBoolean(p.respawn);
        buf.writeVarInt(p.delay);
        buf.writeVarInt(p.maxWorkers);
        buf.writeVarInt(p.tier);
        buf.writeVarInt(p.alive);
        buf.writeBoolean(p.free);

        buf.writeVarInt(p.items.size());
        for (Map.Entry<Item, Integer> e : p.items.entrySet()) {
            // Items travel as registry keys and are looked up again in BuiltInRegistries.ITEM on
            // read.
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(e.getKey()));
            buf.writeVarInt(e.getValue());
        }
        buf.writeVarInt(p.tasks.size());
        for (TaskInfo t : p.tasks) {
            buf.writeVarInt(t.id());
            buf.writeVarInt(t.type());
            buf.writeVarInt(t.shape());
            buf.writeBlockPos(t.min());
            buf.writeBlockPos(t.max());
            buf.writeVarInt(t.done());
            buf.writeVarInt(t.total());
            // The label uses the default writeUtf length limit, while zone names below use 32.
            buf.writeUtf(t.label());
        }
        buf.writeVarInt(p.zones.size());
        for (ZoneInfo z : p.zones) {
            buf.writeVarInt(z.id());
            buf.writeVarInt(z.kind());
            buf.writeBlockPos(z.min());
            buf.writeBlockPos(z.max());
            buf.writeBoolean(z.enabled());
            buf.writeVarInt(z.status());
            // A name longer than 32 characters makes writeUtf throw; read applies the same limit.
            buf.writeUtf(z.name(), 32);
        }
        buf.writeBoolean(p.paused);
        buf.writeVarInt(p.allyTables.size());
        for (BlockPos t : p.allyTables) buf.writeBlockPos(t);
        buf.writeVarInt(p.safeZones.size());
        for (BlockPos t : p.safeZones) buf.writeBlockPos(t);

        // The presence flag comes first, so read knows whether a position follows.
        buf.writeBoolean(p.rally.isPresent());
        p.rally.ifPresent(buf::writeBlockPos);
        // The same bound is used for the count and the loop: a storage list of 1500 is sent as its
        // first 1024.
        buf.writeVarInt(Math.min(1024, p.storage.size()));
        for (int i = 0; i < Math.min(1024, p.storage.size()); i++)
            buf.writeBlockPos(p.storage.get(i));
    }

    private static ColonySyncPayload read(RegistryFriendlyByteBuf buf) {
        boolean respawn = buf.readBoolean();
        int delay = buf.readVarInt();
        int maxWorkers = buf.readVarInt();
        int tier = buf.readVarInt();
        int alive = buf.readVarInt();
        boolean free = buf.readBoolean();

        int itemCount = buf.readVarInt();
        // LinkedHashMap keeps entries in the order sent; if two keys resolve to the same Item, the
        // later count replaces the earlier one.
        Map<Item, Integer> items = new LinkedHashMap<>();
        for (int i = 0; i < itemCount; i++) {
            Item item = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
            items.put(item, buf.readVarInt());
        }
        int n = buf.readVarInt();
        List<TaskInfo> tasks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int id = buf.readVarInt();
            int type = buf.readVarInt();
            int shape = buf.readVarInt();
            BlockPos min = buf.readBlockPos();
            BlockPos max = buf.readBlockPos();
            int done = buf.readVarInt();
            int total = buf.readVarInt();
            String label = buf.readUtf();
            tasks.add(new TaskInfo(id, type, shape, min, max, done, total, label));
        }
        int zn = buf.readVarInt();
        List<ZoneInfo> zones = new ArrayList<>();
        for (int i = 0; i < zn; i++) {
            // Java evaluates arguments left to right, so the reads follow write's order: id, kind,
            // min, max, enabled, status, name.
            zones.add(new ZoneInfo(buf.readVarInt(), buf.readVarInt(),
                    buf.readBlockPos(), buf.readBlockPos(), buf.readBoolean(),
                    buf.readVarInt(), buf.readUtf(32)));
        }
        boolean paused = buf.readBoolean();
        int allyN = buf.readVarInt();
        List<BlockPos> allyTables = new ArrayList<>();
        for (int i = 0; i < allyN; i++) allyTables.add(buf.readBlockPos());
        int safeN = buf.readVarInt();
        List<BlockPos> safeZones = new ArrayList<>();
        for (int i = 0; i < safeN; i++) safeZones.add(buf.readBlockPos());
        Optional<BlockPos> rally = buf.readBoolean() ? Optional.of(buf.readBlockPos()) : Optional.empty();
        // The count is clamped before sizing the list, which bounds the allocation.
        int storageN = Math.min(1024, buf.readVarInt());
        List<BlockPos> storage = new ArrayList<>(storageN);
        for (int i = 0; i < storageN; i++) storage.add(buf.readBlockPos());
        return new ColonySyncPayload(respawn, delay, maxWorkers, tier, alive, free, items, tasks, zones,
                paused, allyTables, safeZones, rally, storage);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
