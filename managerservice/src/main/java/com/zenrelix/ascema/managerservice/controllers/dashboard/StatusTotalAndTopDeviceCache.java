package com.zenrelix.ascema.managerservice.controllers.dashboard;

import com.zenrelix.ascema.managerdomain.dashboard.StatusTotalAndTopDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Not thread safe; callers must serialize access, as DashboardManager does by synchronizing.
 */
public class StatusTotalAndTopDeviceCache {

    private final Map<Key, StatusTotalAndTopDevice> cache = new HashMap<>();

    /**
     * The record compares the task id list by contents and order.
     */
    private static record Key(List<String> taskIds, String deviceId) {
    }

    /**
     * Save the given status totals. Note that we keep only one record per
     * device. And only the latest census.
     */
    void put(List<String> taskIds, String deviceId, StatusTotalAndTopDevice totals) {
        Key k = new Key(taskIds, deviceId);

        //note - only one set of numbers per device.
        clearForDevice(deviceId);

        cache.put(k, totals);
    }

    /**
     * Get the cache information.
     */
    Optional<StatusTotalAndTopDevice> get(List<String> taskIds, String deviceId) {
        // containsKey then get is fine only while no other thread changes the map between the two
        // calls.
        Key k = new Key(taskIds, deviceId);

        if (cache.containsKey(k)) {
            StatusTotalAndTopDevice ret = cache.get(k);

            return Optional.of(ret);
        } else {
            return Optional.empty();
        }
    }

    void clearForDevice(String deviceId) {
        cache.entrySet().removeIf(e -> e.getKey().deviceId.equals(deviceId));
    }

}
