package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Bitbucket repositories to the endpoint
public class BitbucketRepo extends BaseCloudItem implements Serializable, Comparable<BitbucketRepo> {
    private static final long serialVersionUID = 1L;

    /**
     * These keys name entries in the property map, so they must match the keys of maps built
     * elsewhere or received in messages.
     */
    final private static String PROJECT = "project";
    final private static String SLUG = "slug";
    final private static String NAME = "name";
    final private static String HOSTNAME = "hostname";

    /**
     * With no properties, every getter returns null.
     */
    public BitbucketRepo() {
        super(CloudItemType.BITBUCKET_REPO);
    }

    /**
     * Copies the map; any key not given reads back as null.
     */
    public BitbucketRepo(Map<String, String> properties) {
        super(CloudItemType.BITBUCKET_REPO, properties);
    }

    /**
     * @param project the project key on Bitbucket Server/Data Center, the workspace on Bitbucket
     * Cloud; with the slug it finds the repository
     */
    public BitbucketRepo(String project, String slug, String name, String hostname) {
        super(CloudItemType.BITBUCKET_REPO);
        put(PROJECT, project);
        put(SLUG, slug);
        put(NAME, name);
        put(HOSTNAME, hostname);
    }

    public String getProject() {
        return get(PROJECT);
    }

    public String getSlug() {
        return get(SLUG);
    }

    public String getName() {
        return get(NAME);
    }

    public String getHostname() {
        return get(HOSTNAME);
    }

    /**
     * There is no separator: project "ab" with slug "c" and project "a" with slug "bc" on the same
     * host give the same string and compare as 0. A null part joins as "null".
     */
    @Override
    public int compareTo(BitbucketRepo o) {
        // Orders by hostname, project, then slug, by plain string concatenation.
        return (getHostname() + getProject() + getSlug()).compareTo(o.getHostname() + o.getProject() + o.getSlug());
    }
}
