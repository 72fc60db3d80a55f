/*
 * Carries one batch of a cloud platform's users and groups from an agent to the manager under type
 * CLOUD_USERS, with the device type, platform sub-type and host name they belong to. The
 * constructor sets every field once and getters read them back; JSON reading fills the fields
 * directly after the private no-argument constructor.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.util.Set;

/**
 * One batch of the users and groups of a cloud platform. Large platforms are sent in several
 * batches; the first and last flags mark where the whole list begins and ends.
 */
public class CloudUsersAndGroupsMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * The sets are stored as passed, not copied, so changing them after construction changes the
     * message.
     */
    private Set<CloudUser> users;
    private Set<CloudGroup> groups;
    private DeviceType deviceType;
    /**
     * Has no getter, yet it still travels in the JSON because the shared mapper reads and writes
     * fields directly.
     */
    private PlatformSubType subType;
    private String hostName;
    private boolean firstMessage;
    private boolean lastMessage;

    /**
     * Needed for JSON reading.
     */
    private CloudUsersAndGroupsMessage() {
    }

    public CloudUsersAndGroupsMessage(String deviceId, Set<CloudUser> users, Set<CloudGroup> groups,
            DeviceType deviceType, PlatformSubType subType, String hostName, boolean firstMessage,
            boolean lastMessage) {
        super(deviceId, AgentMessageType.CLOUD_USERS);
        this.users = users;
        this.groups = groups;
        this.deviceType = deviceType;
        this.subType = subType;
        this.hostName = hostName;
        this.firstMessage = firstMessage;
        this.lastMessage = lastMessage;
    }

    public Set<CloudUser> getUsers() {
        return users;
    }

    public Set<CloudGroup> getGroups() {
        return groups;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isFirstMessage() {
        return firstMessage;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }
}
