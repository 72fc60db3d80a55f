/*
 * Holds a device's cloud users and groups in sorted sets, plus the device type's ordinal, and
 * answers prefix lookups over them. Both lookups match the prefix case-insensitively against
 * either the display name or the e-mail and return matches in the sets' sort order.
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

public class CloudUsersAndGroups implements Serializable {
    private static final long serialVersionUID = 1L;
    private final TreeSet<CloudUser> users;
    private final TreeSet<CloudGroup> groups;
    private final int deviceType;
    public CloudUsersAndGroups(Set<CloudUser> users, Set<CloudGroup> groups,
            DeviceType deviceType) {
        // Copying into a TreeSet sorts by the elements' natural ordering and drops elements that
        // the ordering treats as equal. Later changes to the caller's sets do not show here.
        this.users = new TreeSet<>(users);
        this.groups = new TreeSet<>(groups);
        // Stored as the ordinal, so reordering the DeviceType constants changes what a stored
        // value means.
        this.deviceType = deviceType.ordinal();
    }

    public Set<CloudUser> getUsers() {
        return users;
    }

    public Set<CloudGroup> getGroups() {
        return groups;
    }

    public int getDeviceType() {
        return deviceType;
    }
    public List<CloudGroup> getGroupsStartingWith(String prefix) {
        return this.groups.stream().filter(u->((startsWithIgnoreCase(u.getDisplayName(), prefix)) ||
                (startsWithIgnoreCase(u.getEmail(), prefix)))).collect(Collectors.toList());
    }
    public List<CloudUser> getUsersStartingWith(String prefix) {
        return this.users.stream().filter(u->(startsWithIgnoreCase(u.getDisplayName(), prefix) ||
                (startsWithIgnoreCase(u.getEmail(), prefix)))).collect(Collectors.toList());
    }
    private boolean startsWithIgnoreCase(String str, String prefix) {
        if(str == null || prefix == null) {
            return false;
        }
        return str.length() >= prefix.length() && str.regionMatches(true, 0, prefix, 0,
            prefix.length());
    }
}
