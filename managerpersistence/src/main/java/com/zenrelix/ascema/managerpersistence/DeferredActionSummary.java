package com.zenrelix.ascema.managerpersistence;

/**
 * How many deferred actions one group holds, built by the JPQL constructor expression of
 * IDeferredActionRepository.getSummaries and sent to the UI as the deferred actions summary.
 */
public class DeferredActionSummary {

    private final String groupname;
    private final long count;

    /**
     * The argument types (String, long) must stay as they are, because the summary query calls
     * this constructor with count(*), which yields a long.
     */
    public DeferredActionSummary(String groupname, long count) {
        this.groupname = groupname;
        this.count = count;
    }

    public String getGroupname() {
        return groupname;
    }

    public long getCount() {
        return count;
    }
}
