/*
 * Holds futures that wait for a value, completing either all of them with one message or, on
 * expiry, each with the fixed empty value. Every method synchronizes on the instance, and the list
 * is copy-on-write, so each loop walks a stable snapshot.
 */
package com.zenrelix.ascema.managerservice.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompletableCollection<T> {

    private final CopyOnWriteArrayList<TimedCompletableFuture<T>> waiting;
    private final T emptyValue;
    CompletableCollection(T empty) {
        this.emptyValue = empty;
        waiting = new CopyOnWriteArrayList<>();
    }
    
    public synchronized void checkExpired() {
        List<TimedCompletableFuture<T>> expired = new ArrayList<>();
        for (TimedCompletableFuture<T> res : waiting) {
            if (res.expired()) {
                expired.add(res);
                // Expired waiters complete normally with the empty value, not exceptionally, and
                // are then removed together in one removeAll.
                res.getFuture().complete(emptyValue);
            }
        }
        waiting.removeAll(expired);
    }
    
    synchronized void completeAll(T message) {
        for (TimedCompletableFuture<T> res : waiting) {
            res.getFuture().complete(message);
        }
        waiting.clear();
    }

    synchronized void add(TimedCompletableFuture<T> f) {
        waiting.add(f);
    }

    synchronized boolean hasWaiting() {
        return !waiting.isEmpty();
    }
}
