// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

/** The attributes an entity type starts with, and their base values. */
public class AttributeSupplier {
    /**
     * Host plumbing: the attribute set of each living entity type. EntityType puts the vanilla
     * ones; the host's EntityAttributeCreationEvent puts the mods' ones.
     */
    public static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    private final Map<Holder<Attribute>, Double> values;

    private AttributeSupplier(Map<Holder<Attribute>, Double> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /** Host plumbing: a fresh instance of every attribute of the set, at its base value. */
    public Map<Holder<Attribute>, AttributeInstance> createInstances() {
        Map<Holder<Attribute>, AttributeInstance> out = new LinkedHashMap<>();
        values.forEach((holder, base) -> out.put(holder, new AttributeInstance(holder, base)));
        return out;
    }

    /** Collects attributes and base values; a later add of the same attribute replaces the earlier. */
    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder() {
        }

        public AttributeSupplier.Builder add(Holder<Attribute> attribute, double baseValue) {
            values.put(attribute, baseValue);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
