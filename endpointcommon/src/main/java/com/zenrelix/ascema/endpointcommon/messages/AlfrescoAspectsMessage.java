/*
 * Reports the Alfresco aspect tree an agent found, together with the host it came from, as an
 * ASPECTS message that a manager rebuilds from JSON.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;

/**
 * The Alfresco aspects the agent found on a host.
 */
public class AlfrescoAspectsMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private String host;
    private AspectTree aspects;

    /**
     * Needed for JSON reading.
     */
    private AlfrescoAspectsMessage() {
    }

    /**
     * The host comes first, before the device ID, unlike the other messages' constructors; the
     * type set here is ASPECTS, not a name matching the class.
     */
    public AlfrescoAspectsMessage(String host, String deviceId, AspectTree aspects) {
        super(deviceId, AgentMessageType.ASPECTS);
        this.host = host;
        this.aspects = aspects;
    }

    public String getHost() {
        return host;
    }

    public AspectTree getAspects() {
        return aspects;
    }
}
