package com.prisato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent record of each player's command table, one per player, stored with the
 *  overworld's saved data. */
public final class TableRegistry extends SavedData {

    /**
     * Its own saved-data file, separate from the safe zones, but also kept in the overworld's
     * storage.
     */
    private static final String NAME = "prisato_tables";

    /** Where a player's table stands. */
    public record Spot(String dimension, long pos) {
        public BlockPos blockPos() { return BlockPos.of(pos); }
    }

    private final Map<UUID, Spot> tables = new HashMap<>();

    public static TableRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TableRegistry::new, TableRegistry::load, null), NAME);
    }

    private static TableRegistry load(CompoundTag tag, HolderLookup.Provider lookup) {
        TableRegistry r = new TableRegistry();
        CompoundTag all = tag.getCompound("Tables");
        // Each key is a player UUID as a string; a key that does not parse is dropped and vanishes
        // on the next save.
        for (String key : all.getAllKeys()) {
            try {
                CompoundTag t = all.getCompound(key);
                r.tables.put(UUID.fromString(key), new Spot(t.getString("Dim"), t.getLong("Pos")));
            } catch (IllegalArgumentException ignored) {
                // an entry with an invalid UUID key is skipped
            }
        }
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        CompoundTag all = new CompoundTag();
        tables.forEach((id, spot) -> {
            CompoundTag t = new CompoundTag();
            t.putString("Dim", spot.dimension());
            t.putLong("Pos", spot.pos());
            all.put(id.toString(), t);
        });
        tag.put("Tables", all);
        return tag;
    }

    /** The tables in that dimension within a horizontal radius of that point. */
    public List<BlockPos> near(ResourceKey<Level> dimension, BlockPos near, int radius) {
        String dim = dimension.location().toString();
        List<BlockPos> out = new ArrayList<>();
        for (Spot spot : tables.values()) {
            if (!spot.dimension().equals(dim)) continue;
            BlockPos p = spot.blockPos();
            // The square is measured on X and Z only, with height ignored; a radius of 0 matches
            // only the same column.
            if (Math.abs(p.getX() - near.getX()) <= radius && Math.abs(p.getZ() - near.getZ()) <= radius) {
                out.add(p);
            }
        }
        return out;
    }

    /** Where a player's table stands, or null. */
    public Spot of(UUID player) {
        return tables.get(player);
    }

    /** Records a player's table unless one is already recorded for that player. */
    public void add(UUID player, String dimension, BlockPos pos) {
        // The dimension is stored as given, so callers must pass the same string form they later
        // pass to remove.
        Spot spot = new Spot(dimension, pos.asLong());
        Spot had = tables.get(player);
        // The first table stays recorded; a second placement by the same player is ignored until
        // the first is removed or forgotten.
        if (had == null) {
            tables.put(player, spot);
            setDirty();
        }
    }

    /** Forgets the player's table, but only if it is the one at that position. */
    public void remove(UUID player, String dimension, BlockPos pos) {
        Spot had = tables.get(player);
        // Only the recorded position removes the entry, so breaking some other table the player
        // placed leaves the record intact.
        if (had != null && had.dimension().equals(dimension) && had.pos() == pos.asLong()) {
            tables.remove(player);
            setDirty();
        }
    }

    /** Forgets the player's table wherever it stands. */
    public void forget(UUID player) {
        if (tables.remove(player) != null) setDirty();
    }
}
