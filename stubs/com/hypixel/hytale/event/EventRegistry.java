/* Stand-in for the game server API (not part of the plug-in): a plug-in's event listeners. */
package com.hypixel.hytale.event;

import standin.Out;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventRegistry {
    private static final Logger LOGGER = Logger.getLogger("EventRegistry");
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    private record Listener<E>(Class<E> type, Consumer<? super E> consumer) {
        void offer(Object event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }

    public <E> void register(Class<E> eventClass, Consumer<? super E> listener) {
        listeners.add(new Listener<>(eventClass, listener));
    }

    /** Listens to the event for every key (world, player...); here the same as register. */
    public <E> void registerGlobal(Class<E> eventClass, Consumer<? super E> listener) {
        listeners.add(new Listener<>(eventClass, listener));
    }

    /** Stand-in member for the server: hands the event to every matching listener, in registration order. */
    public void dispatch(Object event) {
        for (Listener<?> l : listeners) {
            try {
                l.offer(event);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Listener failed on " + event.getClass().getSimpleName(), e);
                Out.say("server", "error: listener of " + event.getClass().getSimpleName() + " failed: " + e);
            }
        }
    }
}
