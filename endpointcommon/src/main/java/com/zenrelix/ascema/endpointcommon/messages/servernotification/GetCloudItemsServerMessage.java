package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;

/**
 * Ask the agent for the cloud items of one kind.
 */
public class GetCloudItemsServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private CloudItemType itemType;

    /**
     * Needed for JSON reading.
     */
    private GetCloudItemsServerMessage() {
    }

    /**
     * The item type is stored as given. A request covers a single kind, so several kinds need
     * several messages.
     */
    public GetCloudItemsServerMessage(CloudItemType itemType) {
        super(NotificationType.GET_CLOUD_ITEMS);
        this.itemType = itemType;
    }

    public CloudItemType getItemType() {
        return itemType;
    }
}
