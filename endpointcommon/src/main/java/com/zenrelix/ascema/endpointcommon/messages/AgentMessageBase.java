package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base of every message an agent sends to a manager. {@link MessageSerialiser} writes it as JSON
 * whose "@class" names the concrete message, so the manager can rebuild it from the text alone and
 * then dispatch on {@link #getType()}.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public abstract class AgentMessageBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are not final, so JSON reading can set them after the no-argument constructor.
     */
    private String deviceId;
    private AgentMessageType type;
    /**
     * The manager that handed out the job this message is about. Empty means the manager that
     * receives it; a secondary manager forwards messages addressed to another one.
     */
    private String managerUUID = "";

    /**
     * Needed for JSON reading.
     */
    protected AgentMessageBase() {
    }

    protected AgentMessageBase(String deviceId, AgentMessageType type) {
        // Each subclass passes its own type, and the manager dispatches on it, so the type must
        // match the concrete class.
        this.deviceId = deviceId;
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public AgentMessageType getType() {
        return type;
    }

    public String getManagerUUID() {
        return managerUUID;
    }

    public void setManagerUUID(String managerUUID) {
        this.managerUUID = managerUUID;
    }
}
