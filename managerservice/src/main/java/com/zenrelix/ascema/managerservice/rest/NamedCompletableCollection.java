/*
 * Holds one pending future per key, each wrapped with a timeout, so a result for a named request
 * can be supplied later. Callers register a future with put or putOrUpdate. completeIfContains
 * delivers a result, and checkExpired completes stale entries with null; both then remove the
 * entry. Every method synchronizes on the collection, so check-then-act steps run as one.
 */
package com.zenrelix.ascema.managerservice.rest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class NamedCompletableCollection<K,V> {
    
    private final Map<K,TimedCompletableFuture<V>> futures =
            Collections.synchronizedMap(new HashMap<>());
    
    public synchronized boolean completeIfContains(K key, V value) {
        boolean ret = false;
        if(futures.containsKey(key)) {
            futures.get(key).getFuture().complete(value);
            futures.remove(key);
            ret = true;
        }
        return ret;
    }
    
    synchronized void checkExpired() {
        Iterator<Map.Entry<K,TimedCompletableFuture<V>>> entries =
                futures.entrySet().iterator();
        while(entries.hasNext()) {
            Map.Entry<K, TimedCompletableFuture<V>> entry = entries.next();
            if(entry.getValue().expired()) {
                entry.getValue().getFuture().complete(null);
                entries.remove();
            }
        }
    }
    
    synchronized void put(K key, CompletableFuture<V> cf, int i) {
        futures.put(key, new TimedCompletableFuture<>(cf, i));
    }
    
    /**
     * An existing key keeps its future and restarts its timeout, so repeated requests for one key
     * share a single result.
     */
    synchronized CompletableFuture<V> putOrUpdate(K key, int i) {
        if(futures.containsKey(key)) {
            TimedCompletableFuture<V> ret = futures.get(key);
            ret.resetTimeout(i);
            return ret.getFuture();
        }
        TimedCompletableFuture<V> ret = new TimedCompletableFuture<>(
                new CompletableFuture<>(), i);
        futures.put(key, ret);
        return ret.getFuture();
    }
    
}
