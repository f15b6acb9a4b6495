// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

/** Data a level keeps (by name, in its DimensionDataStorage); dirty data is written when saved. */
public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    /** Writes the data into the tag and returns it. */
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    /** Host plumbing. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Host plumbing. */
    public boolean isDirty() {
        return dirty;
    }

    /** How to make the data new, and how to read it back from NBT. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
    }
}
