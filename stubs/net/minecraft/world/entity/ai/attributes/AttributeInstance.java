// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** One entity's value of one attribute: a base value (no modifiers in the stand-in). */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /**
     * Base value only; Minecraft applies modifiers.
     */
    public double getValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    @Override
    public String toString() {
        return attribute.value() + "=" + baseValue;
    }
}
