// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** Menu types whose client menu is built from extra data sent by the server. */
public interface IMenuTypeExtension<T> {
    /** A menu type that builds its menus with the factory, from the opening's extra data. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        if (factory == null) {
            throw new IllegalArgumentException("menu factory is null");
        }
        MenuType.MenuFactory<T> menus = factory::create;
        return new MenuType<T>(menus);
    }
}
