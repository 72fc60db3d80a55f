package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

/**
 * Ask the agent for the users and groups of its cloud platform.
 */
public class GetCloudUsersServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    /**
     * The platform whose users and groups are wanted. It is kept as given, with no null check, and
     * is filled from the JSON when read.
     */
    private DeviceType deviceType;

    /**
     * Needed for JSON reading.
     */
    private GetCloudUsersServerMessage() {
    }

    public GetCloudUsersServerMessage(DeviceType deviceType) {
        super(NotificationType.GET_CLOUD_USERS);
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
