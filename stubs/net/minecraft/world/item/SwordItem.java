// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

/** A sword: mines nothing well, only cuts leaves and cobwebs a little faster than a hand. */
public class SwordItem extends Item {
    final Tier tier;

    public SwordItem(Tier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }
}
