// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket: a name, an order for its values, and how many ticks it lasts (0: until removed). */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long lifespan;

    private TicketType(String name, Comparator<T> comparator, long lifespan) {
        this.name = name;
        this.comparator = comparator;
        this.lifespan = lifespan;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    long lifespan() {
        return lifespan;
    }

    @Override
    public String toString() {
        return name;
    }
}
