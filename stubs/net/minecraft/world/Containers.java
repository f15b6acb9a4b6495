// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    private Containers() {
    }

    /** Drops the whole stack as item entities of at most one full stack each; the given stack ends empty. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // The game splits the stack at random sizes and scatters the pieces with random motion;
        // this stub does neither.
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            level.addFreshEntity(new ItemEntity(level, x, y, z, part));
        }
    }
}
