/*
 * Looks up the stored event history of one file on one device at a given sub-path and turns each
 * entry into its display string.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.managerdomain.domain.EventHistory;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventHistoryManager {
    @Autowired EventHistoryStore store;        
    public List<String> getHistoryForFile (String deviceId, String filePath, String subPath) {
        SortedSet<EventHistory> history = store.getByDeviceIdAndFilePathAndSubPath(deviceId, filePath, subPath);
        List<String> ret = new ArrayList<>();
        // Iterating the SortedSet keeps the result in the set's own order.
        history.forEach((h) -> {
            ret.add(h.getDisplayString());
        });
        return ret;        
    }

}
