/*
 * Merges DataPoints that share a location, pattern name and display status into one point, which
 * then carries each task id. Points are collected with add, and getList returns them all and
 * empties the collector for reuse.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managerpersistence.results.DataPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeDuplicator {

    private Map<Integer, List<DataPoint>> locToDp = new HashMap<>();
    
    public DeDuplicator() {
        
    }

    /**
     * If a point matches an existing one on location, pattern name and display status, it is not
     * stored. Its search job instance id is added to the existing point instead. For example, two
     * points at location 7 with pattern P and the same status, from tasks A and B, become one
     * point that also records B.
     */
    public void add(DataPoint dp) {
        if (!locToDp.containsKey(dp.getLocation())) {
            locToDp.put(dp.getLocation(), new ArrayList<>());
            locToDp.get(dp.getLocation()).add(dp);
        } else {
            for (DataPoint inList : locToDp.get(dp.getLocation())) {
                if (inList.getPatternName().equals(dp.getPatternName())
                        && inList.getDisplayStatus().equals(dp.getDisplayStatus())) {
                    inList.addTaskId(dp.getSearchJobInstanceId());
                    return;
                }
            }

            // NOT IN CURRENT
            locToDp.get(dp.getLocation()).add(dp);
        }
    }
    
    /**
     * Order follows HashMap iteration over locations, not insertion order. After this call the
     * collector is empty.
     */
    List<DataPoint> getList() {
        List<DataPoint> ret = new ArrayList<>();
        
        for(List<DataPoint> dataPoints : locToDp.values()) {
            ret.addAll(dataPoints);
        }
        
        locToDp.clear();
        
        return ret;
    }

}
