// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.syncher;

/** Something that owns a SynchedEntityData (an entity). */
public interface SyncedDataHolder {
}
