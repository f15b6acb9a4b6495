// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.bus.api;

/** Builds event buses. */
public final class BusBuilder {
    private BusBuilder() {
    }

    /** Host plumbing: starts a new bus description. */
    public static BusBuilder builder() {
        return new BusBuilder();
    }

    /** Host plumbing: a new, empty bus. */
    public IEventBus build() {
        return new SimpleEventBus();
    }
}
