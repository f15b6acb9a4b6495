// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** Vanilla entity type tags; EntityType adds their members. */
public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> RAIDERS = create("raiders");

    private EntityTypeTags() {
    }

    private static TagKey<EntityType<?>> create(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(path));
    }
}
