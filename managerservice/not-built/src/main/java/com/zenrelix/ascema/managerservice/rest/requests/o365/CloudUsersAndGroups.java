/*
 * Keeps a sorted snapshot of cloud users and groups plus a device type, and answers
 * case-insensitive prefix searches over their display names and emails. The constructor copies the
 * given sets into TreeSets, so elements need an ordering and searches walk them in that order.
 * Each search builds a fresh list, while the getters hand out the internal sets themselves.
 */
package com.zenrelix.ascema.managerservice.rest.requests.o365;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CloudUsersAndGroups implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final TreeSet<CloudUser> users;
    private final TreeSet<CloudGroup> groups;

    private final int deviceType;

    public CloudUsersAndGroups(Set<CloudUser> users, Set<CloudGroup> groups, DeviceType type)
    {
        this.users = new TreeSet<>(users);
        this.groups = new TreeSet<>(groups);
        // Stored as the enum ordinal, so the number shifts if the DeviceType constants are
        // reordered.
        deviceType = type.ordinal();
    }

    public Set<CloudUser> getUsers()
    {
        return users;
    }

    public Set<CloudGroup> getGroups()
    {
        return groups;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public List<CloudGroup> getGroupsStartingWith(final String prefix)
    {
        return groups.stream().
                filter(u -> startsWithIgnoreCase(u.getDisplayName(), prefix)
                        || startsWithIgnoreCase(u.getEmail(), prefix)).collect(Collectors.toList());
    }

    public List<CloudUser> getUsersStartingWith(final String prefix)
    {
        return users.stream().
                filter(u -> startsWithIgnoreCase(u.getDisplayName(), prefix)
                        || startsWithIgnoreCase(u.getEmail(), prefix)).collect(Collectors.toList());
    }

    /**
     * Null on either side gives false, and so does a prefix longer than the string; otherwise the
     * first prefix.length() characters are compared ignoring case, e.g. "Ad" matches "adam@x" but
     * "Adamo" does not match "Adam".
     */
    private boolean startsWithIgnoreCase(String str, String prefix)
    {
        return str != null && prefix != null && str.length() >= prefix.length() &&
                str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

}
