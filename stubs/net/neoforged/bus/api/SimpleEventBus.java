// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.bus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The bus behind {@link BusBuilder#build()}. Listeners are kept in registration order, each with the
 * event class it accepts (null when that class cannot be known). A posted event goes to every listener
 * whose class is a supertype of the event's class; once a cancellable event is canceled, delivery stops.
 */
final class SimpleEventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Object> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(declaredEventType(listener), erase(listener)));
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        if (eventType == null) {
            throw new IllegalArgumentException("event type is null");
        }
        listeners.add(new Listener(eventType, erase(listener)));
    }

    @Override
    public <T extends Event> T post(T event) {
        if (event == null) {
            throw new IllegalArgumentException("cannot post a null event");
        }
        for (Listener l : new ArrayList<>(listeners)) {
            // Every later listener is skipped once the event is canceled; the NeoForge bus still
            // calls listeners registered to receive canceled events.
            if (isCanceled(event)) {
                break;
            }
            if (l.type() != null) {
                if (l.type().isInstance(event)) {
                    l.consumer().accept(event);
                }
            } else {
                // This stub offers each event to an untyped listener and swallows the failed cast;
                // NeoForge works out a lambda's event type when it is added.
                deliverUntyped(l.consumer(), event);
            }
        }
        return event;
    }

    private static boolean isCanceled(Event event) {
        return event instanceof ICancellableEvent c && c.isCanceled();
    }

    /**
     * A lambda or method reference hides its parameter type, so it is offered every event. When the event
     * is of another type, the cast in the lambda's generated accept throws a ClassCastException whose first
     * stack frame is that accept (lambda class) or, since the JVM hides the frames of lambda classes by
     * default, this very method: only such a ClassCastException means "not my event" and is swallowed; one
     * thrown from inside the listener's own body (deeper frame) propagates.
     */
    private static void deliverUntyped(Consumer<Object> consumer, Event event) {
        try {
            consumer.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length == 0) {
                throw e;
            }
            String top = trace[0].getClassName();
            Class<?> lambdaClass = consumer.getClass();
            boolean fromLambdaFrame = (lambdaClass.isHidden() || lambdaClass.isSynthetic())
                    && top.equals(lambdaClass.getName());
            boolean fromThisFrame = top.equals(SimpleEventBus.class.getName())
                    && trace[0].getMethodName().equals("deliverUntyped");
            if (!fromLambdaFrame && !fromThisFrame) {
                throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Consumer<Object> erase(Consumer<T> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        return (Consumer<Object>) listener;
    }

    /**
     * The event type a consumer class declares through a non-bridge, non-synthetic accept method whose
     * parameter is an Event subtype (a named or anonymous Consumer class); null for lambdas and
     * method references, whose accept only takes Object.
     */
    private static Class<?> declaredEventType(Consumer<?> listener) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("accept") && m.getParameterCount() == 1 && !m.isBridge()
                        && !m.isSynthetic() && !Modifier.isStatic(m.getModifiers())
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    return m.getParameterTypes()[0];
                }
            }
        }
        return null;
    }
}
