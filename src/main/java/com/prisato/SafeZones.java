/*
 * Keeps a server-wide list of inclusive cuboids, each tagged with its dimension's id string, in
 * the overworld's saved data, so one instance serves every dimension. get fetches or creates that
 * instance, and load and save convert the list and the id counter to and from NBT. add turns two
 * corners into min and max and hands out increasing ids, while remove and removeAt drop entries;
 * each change calls setDirty so the data is written on the next save. Lookups scan the whole list,
 * checking the dimension first.
 */
package com.prisato;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide list of safe-zone cuboids, stored with the overworld's saved data.
 *  Every protection check funnels through {@link #protects}. */
public final class SafeZones extends SavedData {

    // Hard cap on how many safe zones may exist at once.
    private static final int MAX_ZONES = 256;

    /** One protected cuboid (inclusive) in a dimension, with an optional owner. */
    public record Zone(int id, String dimension, BlockPos min, BlockPos max, String name, java.util.UUID owner) {
        /**
         * Bounds are inclusive on every axis, so a zone from (0,0,0) to (2,2,2) contains (2,2,2);
         * this relies on min holding the smaller value on each axis, as add ensures.
         */
        public boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX()
                    && p.getY() >= min.getY() && p.getY() <= max.getY()
                    && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }

        /**
         * Counts inclusive blocks: corners (0,0,0) and (2,1,0) give 3*2*1 = 6.
         */
        public int blocks() {
            return (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        }
    }

    private static final String NAME = "prisato_safe_zones";

    private final List<Zone> zones = new ArrayList<>();
    /**
     * Removing zones never lowers this counter, so an id freed by removal is not handed out again.
     */
    private int nextId = 1;

    public static SafeZones get(MinecraftServer server) {
        // computeIfAbsent returns the cached instance, or builds one with load from stored data,
        // or with the constructor if nothing is stored.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SafeZones::new, SafeZones::load, null), NAME);
    }

    private static SafeZones load(CompoundTag tag, HolderLookup.Provider lookup) {
        SafeZones z = new SafeZones();
        // Clamped to at least 1, so a tag without NextId, read as 0, still starts ids at 1.
        z.nextId = Math.max(1, tag.getInt("NextId"));
        ListTag list = tag.getList("Zones", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // Zones saved without an Owner UUID come back with a null owner.
            z.zones.add(new Zone(e.getInt("Id"), e.getString("Dim"),
                    BlockPos.of(e.getLong("Min")), BlockPos.of(e.getLong("Max")),
                    e.getString("Name"), e.hasUUID("Owner") ? e.getUUID("Owner") : null));
        }
        return z;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Zone z : zones) {
            CompoundTag e = new CompoundTag();
            e.putInt("Id", z.id());
            e.putString("Dim", z.dimension());
            // Each corner is packed into one long with asLong and unpacked with BlockPos.of in
            // load.
            e.putLong("Min", z.min().asLong());
            e.putLong("Max", z.max().asLong());
            e.putString("Name", z.name());
            // Owner is written only when present, matching the hasUUID check in load.
            if (z.owner() != null) e.putUUID("Owner", z.owner());
            list.add(e);
        }
        tag.put("Zones", list);
        tag.putInt("NextId", nextId);
        return tag;
    }

    private static String key(ResourceKey<Level> dimension) {
        return dimension.location().toString();
    }

    /** True if the position is inside any safe zone of that dimension. */
    public boolean protects(ResourceKey<Level> dimension, BlockPos pos) {
        if (zones.isEmpty()) return false;
        String dim = key(dimension);
        for (Zone z : zones) {
            if (z.dimension().equals(dim) && z.contains(pos)) return true;
        }
        return false;
    }

    /** True if the normalised box would overlap an existing zone in the same dimension. */
    public boolean overlaps(ResourceKey<Level> dimension, BlockPos a, BlockPos b) {
        if (zones.isEmpty()) return false;
        String dim = key(dimension);
        // Corners are sorted per axis as in add, so the order of a and b does not matter.
        int minX = Math.min(a.getX(), b.getX()), minY = Math.min(a.getY(), b.getY()), minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX()), maxY = Math.max(a.getY(), b.getY()), maxZ = Math.max(a.getZ(), b.getZ());
        for (Zone z : zones) {
            // Boxes overlap only when they overlap on all three axes; touching counts, so a box
            // ending at x=5 overlaps a zone starting at x=5.
            if (z.dimension().equals(dim)
                    && minX <= z.max().getX() && maxX >= z.min().getX()
                    && minY <= z.max().getY() && maxY >= z.min().getY()
                    && minZ <= z.max().getZ() && maxZ >= z.min().getZ()) return true;
        }
        return false;
    }

    public List<Zone> in(ResourceKey<Level> dimension) {
        String dim = key(dimension);
        List<Zone> out = new ArrayList<>();
        // Builds a new list each call, so changing the result does not change the stored zones.
        for (Zone z : zones) if (z.dimension().equals(dim)) out.add(z);
        return out;
    }

    /** Add a zone. Returns the new id, or -1 if the cap is reached. */
    public int add(ResourceKey<Level> dimension, BlockPos a, BlockPos b, String name,
                   java.util.UUID owner) {
        // The cap counts zones in all dimensions together.
        if (zones.size() >= MAX_ZONES) return -1;
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        int id = nextId++;
        // A null name is stored as an empty string.
        zones.add(new Zone(id, key(dimension), min, max, name == null ? "" : name, owner));
        setDirty();
        return id;
    }

    public boolean remove(int id) {
        // setDirty is called only when at least one entry was actually removed.
        if (zones.removeIf(z -> z.id() == id)) {
            setDirty();
            return true;
        }
        return false;
    }

    /** Removes the first zone containing the position; returns its id, or -1 if none. */
    public int removeAt(ResourceKey<Level> dimension, BlockPos pos) {
        String dim = key(dimension);
        for (Zone z : zones) {
            if (z.dimension().equals(dim) && z.contains(pos)) {
                // Returning right after removal stops the loop from continuing over the changed
                // list; where zones overlap, only the first match in list order is removed.
                zones.remove(z);
                setDirty();
                return z.id();
            }
        }
        return -1;
    }

    /** True if the position is inside a safe zone; always false on the client. */
    public static boolean isProtected(Level level, BlockPos pos) {
        // Saved data lives on the server, so client-side checks always answer false.
        if (level.isClientSide() || level.getServer() == null) return false;
        return get(level.getServer()).protects(level.dimension(), pos);
    }
}
