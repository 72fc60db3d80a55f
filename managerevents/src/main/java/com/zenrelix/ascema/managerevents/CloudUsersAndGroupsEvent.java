/*
 * Carries one batch of CloudUser and CloudGroup sets for a device on a host, tagged with its
 * DeviceType. A full listing can be split over several events. The first and last flags mark where
 * a series starts and ends, so a receiver can tell the opening and closing batches apart from
 * those in between.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.util.Set;

public class CloudUsersAndGroupsEvent {
    private final String deviceId;
    private final Set<CloudUser> users;
    private final Set<CloudGroup> groups;
    private final DeviceType deviceType;
    private final String host;
    private final boolean firstMessage; // if true, it's the first message of a series
    private final boolean lastMessage;  // if true, it's the last message of a series

    /**
     * start maps to firstMessage and end to lastMessage, so a series sent as one event has both
     * true. Host comes first, and the type follows the two sets.
     */
    public CloudUsersAndGroupsEvent(String host, String deviceId, Set<CloudUser> users, Set<CloudGroup> groups, DeviceType type, boolean start, boolean end) {
        this.deviceId = deviceId;
        this.users = users;
        this.groups = groups;
        this.deviceType = type;
        this.host = host;
        firstMessage = start;
        lastMessage = end;
    }

    public Set<CloudGroup> getGroups() {
        return groups;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Set<CloudUser> getUsers() {
        return users;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getHost() {
        return host;
    }

    public boolean isFirstMessage() {
        return firstMessage;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }

}
