// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.serialization;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A codec for map-shaped data. The mod only names it (a block's codec()); the stand-in's one
 * kind is {@link #unit}, which always decodes to the value its supplier makes.
 */
public abstract class MapCodec<A> {
    protected MapCodec() {
    }

    /** A codec with no fields, whose value comes from the supplier. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new Unit<>(value);
    }

    private static final class Unit<A> extends MapCodec<A> {
        private final Supplier<A> value;

        Unit(Supplier<A> value) {
            this.value = Objects.requireNonNull(value, "value");
        }

        @Override
        public String toString() {
            return "MapCodec[unit]";
        }
    }
}
