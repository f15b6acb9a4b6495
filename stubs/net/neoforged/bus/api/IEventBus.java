// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** An event bus: listeners are called, in registration order, for every posted event of their type. */
public interface IEventBus {
    /** Adds a listener whose event type the bus works out from the consumer itself. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Delivers the event to its listeners and returns it. */
    <T extends Event> T post(T event);

    /** Host plumbing: adds a listener for an explicit event type (and its subtypes). */
    default <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        Consumer<T> filtered = event -> {
            if (eventType.isInstance(event)) {
                listener.accept(eventType.cast(event));
            }
        };
        addListener(filtered);
    }
}
