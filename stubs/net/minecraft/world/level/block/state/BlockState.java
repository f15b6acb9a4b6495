// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * One state of a block. States are interned per block, so two states with the same values are the
 * same object and may be compared with ==.
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
    BlockState(Block owner, List<Comparable<?>> values) {
        super(owner, values);
    }

    private List<Property<?>> properties() {
        return ((BlockBehaviour) owner).stateProperties;
    }

    public Collection<Property<?>> getProperties() {
        return properties();
    }

    public boolean hasProperty(Property<?> property) {
        return properties().contains(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int index = properties().indexOf(property);
        if (index < 0) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        @SuppressWarnings("unchecked")
        T value = (T) values.get(index);
        return value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int index = properties().indexOf(property);
        if (index < 0) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (value == null || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        if (values.get(index).equals(value)) return this;
        List<Comparable<?>> changed = new ArrayList<>(values);
        changed.set(index, value);
        return ((BlockBehaviour) owner).stateFor(changed);
    }
}
