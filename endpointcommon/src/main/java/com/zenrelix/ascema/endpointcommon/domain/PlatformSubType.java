/*
 * Names the Atlassian product kinds, plus NONE, and converts sets of them to and from a
 * comma-joined string of constant names.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum PlatformSubType {

    NONE,
    CONFLUENCE,
    JIRA,
    BITBUCKET,
    JIRA_SERVICE_MANAGEMENT;

    public static String collectionToString(Collection<PlatformSubType> types) {
        return types.stream().map(Enum::toString).collect(Collectors.joining(","));
    }

    /**
     * Reverses collectionToString: "JIRA,BITBUCKET" gives {JIRA, BITBUCKET}. Null or empty input
     * gives an empty set, duplicates collapse, and a padded or unknown name such as " JIRA" makes
     * valueOf throw IllegalArgumentException.
     */
    public static Set<PlatformSubType> stringToCollections(String in) {
        Set<PlatformSubType> ret = new HashSet<>();

        if (in == null || in.isEmpty()) {
            return ret;
        }

        String[] parts = in.split(",");

        for (String s : parts) {
            ret.add(PlatformSubType.valueOf(s));
        }

        return ret;
    }

}
