// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu, able to build the menu of that kind (on the client from the opening data). */
public class MenuType<T extends AbstractContainerMenu> {
    /** Builds a menu from its id and the player's inventory. */
    public interface MenuSupplier<T> {
        T create(int containerId, Inventory inventory);
    }

    /** Builds a menu from its id, the player's inventory and the data the server sent when opening it. */
    public interface MenuFactory<T> {
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf);
    }

    private final MenuSupplier<T> supplier;
    private final MenuFactory<T> factory;

    @SuppressWarnings("unchecked")
    public MenuType(MenuSupplier<T> supplier) {
        this.supplier = supplier;
        this.factory = supplier instanceof MenuFactory<?> f ? (MenuFactory<T>) f : null;
    }

    public MenuType(MenuFactory<T> factory) {
        this.supplier = null;
        this.factory = factory;
    }

    /** A new menu of this type; the buffer (may be null) goes to a factory that reads opening data. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        if (factory != null) return factory.create(containerId, inventory, buf);
        return supplier.create(containerId, inventory);
    }
}
