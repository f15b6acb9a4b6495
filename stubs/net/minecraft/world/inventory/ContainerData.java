// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.inventory;

/** A few integers a menu shows (progress, settings). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
