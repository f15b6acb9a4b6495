// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.event.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;

/**
 * Posted on the mod bus so mods give their living entity types an attribute set. Each put goes into
 * {@link AttributeSupplier#SUPPLIERS}, where living entities find their attributes.
 */
public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<?>, AttributeSupplier> added = new HashMap<>();

    public EntityAttributeCreationEvent() {
    }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (type == null || supplier == null) {
            throw new IllegalArgumentException("entity type and attribute supplier are required");
        }
        if (added.putIfAbsent(type, supplier) != null) {
            throw new IllegalStateException("attributes for " + type + " were put twice");
        }
        AttributeSupplier.SUPPLIERS.put(type, supplier);
    }
}
