/*
 * Tracks deferred actions in flight by id and counts repeat checks while each one runs; start,
 * check and done all share one map under the object lock.
 */
package com.zenrelix.ascema.managerdomain.actions;

import java.util.HashMap;
import java.util.Map;

public class DeferredActionCounter {
    private final Map<Long, Integer> deferredActionsInFlight = new HashMap<>();

    /**
     * Returns 0 for an id that was never started or is already done; after start, the first call
     * returns 1, the next returns 2, and so on.
     */
    public synchronized int hasDeferredActionRunning(Long deferredId) {
        if (deferredActionsInFlight.containsKey(deferredId)) {
            int countOfTimesCalled = deferredActionsInFlight.get(deferredId);
            countOfTimesCalled++;
            deferredActionsInFlight.put(deferredId, countOfTimesCalled);
            return countOfTimesCalled;
        }
        return 0;
    }


    public synchronized void startDeferredAction(Long deferredId) {
        deferredActionsInFlight.put(deferredId, 0);
    }

    public synchronized void doneDeferredAction(Long deferredId) {
        deferredActionsInFlight.remove(deferredId);
    }
}
