// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** A property over some constants of an enum, named by their lower-case names. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;
    private final Map<String, T> byName = new LinkedHashMap<>();

    protected EnumProperty(String name, Class<T> valueClass, Collection<T> values) {
        super(name, valueClass);
        if (values.isEmpty()) throw new IllegalArgumentException("Property " + name + " needs at least one value");
        this.values = List.copyOf(values);
        for (T value : this.values) {
            String key = valueName(value);
            if (byName.put(key, value) != null) {
                throw new IllegalArgumentException("Two values of " + name + " are named " + key);
            }
        }
    }

    /** A property over every constant of the enum, in declaration order. */
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> valueClass) {
        return new EnumProperty<>(name, valueClass, EnumSet.allOf(valueClass));
    }

    @Override
    public Collection<T> getPossibleValues() {
        return Collections.unmodifiableList(values);
    }

    @Override
    public String getName(T value) {
        return valueName(value);
    }

    @Override
    public Optional<T> getValue(String valueName) {
        return Optional.ofNullable(byName.get(valueName));
    }

    /**
     * Names here are lower-case constant names; Minecraft uses
     * StringRepresentable.getSerializedName.
     */
    private static String valueName(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
