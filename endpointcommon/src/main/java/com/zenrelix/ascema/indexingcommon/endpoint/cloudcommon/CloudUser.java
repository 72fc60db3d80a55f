package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user of a cloud platform, as listed by the agent and picked in searches.
 * Ordered by display name, then id, so sorted sets keep users that share a name.
 */
public class CloudUser implements Serializable, Comparable<CloudUser> {
    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final String email;
    private final String id;            // the platform's user id
    private final String hostname;      // the platform host or tenant the user belongs to

    /**
     * Fields start as empty strings, not null, because compareTo dereferences displayName and id
     * directly.
     */
    public CloudUser() {
        this("", "", "", "");
    }

    public CloudUser(String displayName, String email, String id, String hostname) {
        this.displayName = displayName;
        this.email = email;
        this.id = id;
        this.hostname = hostname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public int compareTo(CloudUser o) {
        // Email and hostname play no part in the order. Two users with the same name and id
        // compare as 0 even when equals says they differ.
        int ret = displayName.compareTo(o.displayName);
        if (ret != 0) {
            return ret;
        }
        return id.compareTo(o.id);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal users always hash alike.
        return Objects.hash(displayName, email, id, hostname);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CloudUser other = (CloudUser) obj;
        return Objects.equals(displayName, other.displayName) && Objects.equals(email, other.email)
                && Objects.equals(id, other.id) && Objects.equals(hostname, other.hostname);
    }
}
