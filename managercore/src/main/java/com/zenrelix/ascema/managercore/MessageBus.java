/*
 * Provides one process-wide Guava event bus that delivers events asynchronously on a cached thread
 * pool. Spring's startup callback creates the bus and registers this bean on it, and the shutdown
 * callback stops the pool. The static getBus lazily creates the bus for callers outside Spring.
 */
package com.zenrelix.ascema.managercore;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Service;

@Service
public class MessageBus {
	private static ExecutorService eventBusExecutor;
    private static EventBus bus = null;
    
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
    	init();
    }
    
    @PreDestroy
    public void destroy() throws Exception {
    	close();
    }
    
    private void init() {
    	createBus();
    	bus.register(this);
    }
    
    private void close() {
    	eventBusExecutor.shutdownNow();
    	// Clearing the reference lets a later getBus build a fresh bus and pool, because the old
    	// pool has been shut down.
    	bus = null;
    }
    
    public static EventBus getBus() {
    	// createBus repeats this null check under its lock, so two racing first callers do not
    	// each build a bus.
    	if (bus  == null) {
    		createBus();
    	}
        return bus;
    }
    
    private static synchronized void createBus() {
    	if (bus == null) {
    		// Each posted event is handed to a pooled thread (Java 17 has no virtual threads), so
    		// handlers run concurrently and in no set order.
    		eventBusExecutor = Executors.newCachedThreadPool();
            bus = new AsyncEventBus(eventBusExecutor);
    	}
    }
}
