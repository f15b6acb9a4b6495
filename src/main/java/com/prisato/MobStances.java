package com.prisato;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Mob stances: a remembered stance toward each mob kind.
 *
 * Keyed by entity type id (e.g. "minecraft:zombie"), not by the specific creature, so
 * marking one zombie marks them all.
 */
public final class MobStances extends SavedData {
    /**
     * SavedData key; renaming it loses stored stances.
     */
    private static final String NAME = "prisato_mob_stances";

    public enum Stance { HOSTILE, NEUTRAL, FRIENDLY }

    /**
     * Keyed by entity type id, so a mark applies to every mob of that kind; insertion order is
     * kept for all().
     */
    private final Map<String, Stance> marks = new LinkedHashMap<>();

    public static MobStances get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(MobStances::new, MobStances::load, null), NAME);
    }

    /**
     * Only "Marks" is read; a missing tag loads as no stances.
     */
    private static MobStances load(CompoundTag tag, HolderLookup.Provider provider) {
        MobStances m = new MobStances();
        CompoundTag all = tag.getCompound("Marks");
        for (String key : all.getAllKeys()) {
            // Unknown stance names are dropped one by one, so renaming a Stance constant erases
            // those saved marks.
            try { m.marks.put(key, Stance.valueOf(all.getString(key))); } catch (IllegalArgumentException ignored) {}
        }
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag all = new CompoundTag();
        marks.forEach((id, stance) -> all.putString(id, stance.name()));
        tag.put("Marks", all);
        return tag;
    }

    /** The recorded stance for this mob kind, or null if none is recorded. */
    public Stance of(String entityTypeId) {
        return marks.get(entityTypeId);
    }

    /**
     * Replaces any earlier stance for that mob kind.
     */
    public void mark(String entityTypeId, Stance stance) {
        marks.put(entityTypeId, stance);
        setDirty();
    }

    /**
     * Returns false, and writes nothing, when the kind had no stance.
     */
    public boolean clear(String entityTypeId) {
        if (marks.remove(entityTypeId) != null) { setDirty(); return true; }
        return false;
    }

    /**
     * A copy, so callers cannot change stored stances except through mark and clear.
     */
    public Map<String, Stance> all() { return new LinkedHashMap<>(marks); }
}
