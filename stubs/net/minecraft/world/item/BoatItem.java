// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

/** Only told apart by its class (what a worker may place); uses like a plain item. */
public class BoatItem extends Item {
    public BoatItem(Item.Properties properties) {
        super(properties);
    }
}
