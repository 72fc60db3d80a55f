/*
 * Holds the ids of one leaf row that passed the in-memory filter; InstanceStore hands a list of
 * these to the data point factory to load full DataPoints. getKey joins device id, task instance
 * id and result id with no separator. For example, "d1", "t2" and 3 give "d1t23".
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

public class SkeletonDataPointSmall {
    private final long resultId;
    private final long matchId;
    private final boolean isRetrieval;
    private final String taskInstanceId;
    private final String deviceId;
    
    public SkeletonDataPointSmall(long resultId, long matchId, boolean isRetrieval, 
            String deviceId, String taskInstanceId) {
        this.resultId = resultId;
        this.matchId = matchId;
        this.isRetrieval = isRetrieval;        
        this.deviceId = deviceId;
        this.taskInstanceId = taskInstanceId;
    }
    public long getResultId() {
        return resultId;
    }

    public long getMatchId() {
        return matchId;
    }

    public boolean isIsRetrieval() {
        return isRetrieval;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }
    
    public String getDeviceId() {
        return deviceId;
    }

    public String getKey() {
        return deviceId + taskInstanceId + resultId;
    }
}
