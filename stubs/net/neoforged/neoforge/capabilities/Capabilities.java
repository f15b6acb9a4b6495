// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

/** The capabilities the mod uses. */
public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /** An item handler on a block, by side (null: no particular side). Vanilla containers have one. */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                new BlockCapability<>(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), true);

        private ItemHandler() {
        }
    }
}
