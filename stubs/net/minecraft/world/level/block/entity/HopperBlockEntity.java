// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * A hopper's 5 slots. Every 8 ticks it hands one item on to the block below and takes one from the
 * block above, each through that block's item-handler capability (which wraps a plain container).
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    private static final int COOLDOWN = 8;
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    /** The hopper's ticker. */
    public static void tick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0) return;
        hopper.cooldown = COOLDOWN;
        IItemHandler own = new InvWrapper(hopper);
        // The host hopper pushes toward its facing side, which may be sideways; this stub always
        // pushes into the block below.
        IItemHandler below = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.below(), Direction.UP);
        if (below != null) moveOne(own, below);
        IItemHandler above = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.above(), Direction.DOWN);
        if (above != null) moveOne(above, own);
    }

    /** Moves one item from the first slot of {@code from} whose item {@code to} takes. */
    private static void moveOne(IItemHandler from, IItemHandler to) {
        for (int i = 0; i < from.getSlots(); i++) {
            ItemStack one = from.extractItem(i, 1, true);
            if (one.isEmpty()) continue;
            for (int j = 0; j < to.getSlots(); j++) {
                if (to.insertItem(j, one, true).isEmpty()) {
                    to.insertItem(j, from.extractItem(i, 1, false), false);
                    return;
                }
            }
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.hopper");
    }
}
