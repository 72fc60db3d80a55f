package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Ask the agent for the Alfresco aspects it can see.
 */
public class GetAspectsServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    /**
     * There is no payload, so this public no-argument constructor also serves JSON reading.
     */
    public GetAspectsServerMessage() {
        super(NotificationType.GET_ASPECTS);
    }
}
