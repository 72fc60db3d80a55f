package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base of every notification a manager sends to an agent. A notification without a payload (such
 * as SEND_LOG, or NEW_CLASSIFICATION_MODEL whose model is the body of a bytes message) is an
 * instance of this class itself. {@link ServerNotificationJMSFac} writes it as JSON whose "@class"
 * names the concrete notification; receivers dispatch on {@link #getType()}.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public class ServerNotificationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is written into the JSON and is also copied to the message's TYPE property. Receivers
     * dispatch on it, not on the concrete class.
     */
    private NotificationType type;

    /**
     * Needed for JSON reading; the type is filled from the JSON.
     */
    protected ServerNotificationBase() {
    }

    public ServerNotificationBase(NotificationType type) {
        this.type = type;
    }

    public NotificationType getType() {
        return type;
    }

    /**
     * Only the class and type, for logs: payloads may hold credentials.
     */
    @Override
    public String toString() {
        // The type is shown and no field is, so this stays short for any subclass.
        return getClass().getSimpleName() + "[" + type + "]";
    }
}
