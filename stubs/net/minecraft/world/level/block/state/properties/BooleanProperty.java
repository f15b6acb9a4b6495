// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A true/false property; false comes first, so it is the default. */
public class BooleanProperty extends Property<Boolean> {
    /**
     * Minecraft lists true first; this stub puts false first.
     */
    private static final List<Boolean> VALUES = List.of(false, true);

    protected BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public Collection<Boolean> getPossibleValues() {
        return VALUES;
    }

    @Override
    public String getName(Boolean value) {
        return value.toString();
    }

    @Override
    public Optional<Boolean> getValue(String valueName) {
        if ("true".equals(valueName)) return Optional.of(Boolean.TRUE);
        if ("false".equals(valueName)) return Optional.of(Boolean.FALSE);
        return Optional.empty();
    }
}
