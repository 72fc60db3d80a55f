package com.zenrelix.ascema.managerdomain.dto;

/**
 * Totals for one pattern of a task, built by a JPQL constructor expression and sent to the UI as
 * the pattern totals. For file searches the first count is distinct results and the second is
 * matches; for database searches they are distinct rows and matched columns.
 */
public class DTOPatternCount {

    private final long resultCount;
    private final long matchCount;
    private final String patternName;

    /**
     * Both counts are primitive longs. The query's COUNT values, which JPQL returns as Long, must
     * not be null, and the argument order must match the select.
     */
    public DTOPatternCount(long resultCount, long matchCount, String patternName) {
        this.resultCount = resultCount;
        this.matchCount = matchCount;
        this.patternName = patternName;
    }

    public long getResultCount() {
        return resultCount;
    }

    public long getMatchCount() {
        return matchCount;
    }

    public String getPatternName() {
        return patternName;
    }
}
