// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

/** A tool material: how fast its tools dig and how many uses they have. */
public interface Tier {
    /**
     * Only speed and uses; the game's Tier also gives a damage bonus, enchantability and a repair
     * ingredient.
     */
    float getSpeed();

    int getUses();
}
