package com.zenrelix.ascema.indexingcommon.endpoint.atlassian;

/**
 * How much of a Bitbucket repository's history is searched: only the current files, or every
 * commit.
 * <p>
 * Clients send the ordinal, so constants keep their order and new ones go at the end.
 */
public enum BitbucketHistoryType {
    CURRENT,
    /**
     * The trailing comma lets a new constant be added below without editing this line.
     */
    ALL,
}
