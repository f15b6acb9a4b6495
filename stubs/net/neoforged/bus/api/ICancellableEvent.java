// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.bus.api;

/** Marks an event that listeners may cancel; once canceled the bus stops delivering it. */
public interface ICancellableEvent {
    default boolean isCanceled() {
        return ((Event) this).isCanceledInternal();
    }

    default void setCanceled(boolean canceled) {
        ((Event) this).setCanceledInternal(canceled);
    }
}
