package com.zenrelix.ascema.core.events;

import com.google.common.eventbus.AsyncEventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's event bus: the messages the manager sends, and changes one part of the agent
 * tells the others about, are posted here, and the classes that handle them register with
 * {@link com.google.common.eventbus.Subscribe} methods.
 *
 * <p>{@link #eventBus} is null until {@link #start()}. Events are handed to pooled threads, so
 * a post never waits for its handlers (the JMS listener that posts the manager's messages is
 * not held up) and handlers of different events run concurrently.
 */
public final class EventBus {

    /**
     * Volatile, so threads that post see the bus set by start without taking the class lock.
     */
    public static volatile com.google.common.eventbus.EventBus eventBus = null;

    /**
     * Only read or replaced under the class lock, by start and stop.
     */
    private static ExecutorService executor = null;

    private EventBus() {
    }

    /**
     * Does nothing when already started; after {@link #stop()} it makes a new bus, with no
     * classes registered.
     */
    public static synchronized void start() {
        // The executor is always set together with the bus, so it is never null once the bus is.
        if (eventBus == null || executor.isShutdown()) {
            // A shut-down executor cannot be restarted, so a new pool is made.
            executor = Executors.newCachedThreadPool();
            // A new bus has no subscribers. Classes registered before a stop must register again.
            eventBus = new AsyncEventBus("agent", executor);
        }
    }

    /**
     * Stops delivering events. The bus stays in place, so classes stopped later can still
     * unregister from it, but events posted from now on are refused.
     */
    public static synchronized void stop() {
        if (executor != null) {
            // Running handlers are interrupted, and events still queued are dropped.
            executor.shutdownNow();
        }
    }
}
