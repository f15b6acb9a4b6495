// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

/** The kinds of saved data the fixer can upgrade. */
public enum DataFixTypes {
    STRUCTURE;

    /** Upgrades the tag from the given data version; the stand-in has no fixes, so it is returned as it is. */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return tag;
    }
}
