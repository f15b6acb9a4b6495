// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server;

/**
 * Fills the built-in registries once: blocks, then items, then entity types, then fluids. The
 * flag is set before any of them loads, so a registry touched while they load returns at once.
 */
public class Bootstrap {
    private static final String[] CLASSES = {
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.level.block.entity.BlockEntityType",
    };

    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (isBootstrapped) return;
        synchronized (Bootstrap.class) {
            if (isBootstrapped) return;
            isBootstrapped = true;
            for (String name : CLASSES) {
                try {
                    Class.forName(name, true, Bootstrap.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("missing host class " + name, e);
                }
            }
        }
    }
}
