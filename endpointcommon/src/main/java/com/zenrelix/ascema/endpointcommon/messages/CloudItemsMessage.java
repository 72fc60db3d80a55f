package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;

import java.util.List;
import java.util.Map;

/**
 * Items of one kind from a cloud platform (spaces, projects, labels...), each as its property
 * map; CloudItemsFactory builds the message and turns it back into items.
 */
public class CloudItemsMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private CloudItemType platformType;
    /**
     * One map per item, holding its properties as strings; which keys appear depends on
     * platformType.
     */
    private List<Map<String, String>> properties;

    /**
     * Needed for JSON reading.
     */
    private CloudItemsMessage() {
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller show in the message.
     */
    public CloudItemsMessage(String deviceId, CloudItemType platformType, List<Map<String, String>> properties) {
        super(deviceId, AgentMessageType.CLOUD_ITEMS);
        this.platformType = platformType;
        this.properties = properties;
    }

    public CloudItemType getPlatformType() {
        return platformType;
    }

    public List<Map<String, String>> getProperties() {
        return properties;
    }
}
