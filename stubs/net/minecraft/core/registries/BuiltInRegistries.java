// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The game's registries; Blocks, Items, EntityType, ... fill them when they are first used. */
public class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK =
            new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final DefaultedRegistry<Item> ITEM =
            new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    /**
     * No default here, so an unknown id gives null; Minecraft's entity type registry defaults to
     * pig.
     */
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE =
            new MappedRegistry<>(Registries.ENTITY_TYPE, null);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final MappedRegistry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU, null);
    public static final MappedRegistry<Fluid> FLUID =
            new MappedRegistry<>(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty"));

    private BuiltInRegistries() {
    }

    /** Registers a value in one of these registries (all are MappedRegistry). */
    public static <T, V extends T> V registerEntry(Registry<T> registry, ResourceLocation id, V value) {
        if (!(registry instanceof MappedRegistry<T> mapped)) {
            throw new IllegalArgumentException("Not a registry of the host: " + registry);
        }
        return mapped.register(id, value);
    }
}
