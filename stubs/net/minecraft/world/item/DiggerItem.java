// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** A tool that digs the blocks of one tag at its tier's speed. */
public class DiggerItem extends Item {
    final Tier tier;
    final TagKey<Block> mineable;

    public DiggerItem(Tier tier, TagKey<Block> mineable, Item.Properties properties) {
        super(properties);
        this.tier = tier;
        this.mineable = mineable;
    }
}
