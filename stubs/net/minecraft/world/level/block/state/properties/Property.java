// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * A named block-state property with a fixed, ordered set of values. Properties are compared by
 * identity: two properties with the same name are still different properties.
 */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Without equals, properties match only by identity; Minecraft's compare name and value class.
     */
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("A property needs a name");
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The property's name, as written in block-state NBT ("facing", "half", ...). */
    public String getName() {
        return name;
    }

    /** Every value the property may take, in order; the first is a block's default. */
    public abstract Collection<T> getPossibleValues();

    /** The value's name as written in block-state NBT. */
    public abstract String getName(T value);

    /** The value with that name, if the property has one. */
    public abstract Optional<T> getValue(String valueName);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + valueClass.getSimpleName()
                + ", values=" + getPossibleValues() + "}";
    }
}
