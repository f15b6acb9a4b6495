// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** The loot inputs the stand-in knows. */
public class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = create("this_entity");
    public static final LootContextParam<ItemStack> TOOL = create("tool");
    public static final LootContextParam<Vec3> ORIGIN = create("origin");

    private LootContextParams() {
    }

    private static <T> LootContextParam<T> create(String path) {
        return new LootContextParam<>(ResourceLocation.withDefaultNamespace(path));
    }
}
