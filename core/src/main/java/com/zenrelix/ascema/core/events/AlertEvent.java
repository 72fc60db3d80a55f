package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;

/**
 * An alert to show to the user of this device (or, for a cloud connector, to mail): from the
 * manager, or from a real-time protection match.
 */
public class AlertEvent {

    private final AlertMsg alertMsg;
    private final ServerUIDetails details;
    /**
     * Null for alerts that are not sent as cloud email.
     */
    private final CloudEmailAlertConfig cloudConfig;

    /**
     * Use this for an alert shown on this device. getCloudConfig then returns null.
     */
    public AlertEvent(AlertMsg alertMsg, ServerUIDetails details) {
        this(alertMsg, details, null);
    }

    public AlertEvent(AlertMsg alertMsg, ServerUIDetails details, CloudEmailAlertConfig cloudConfig) {
        this.alertMsg = alertMsg;
        this.details = details;
        this.cloudConfig = cloudConfig;
    }

    public AlertMsg getAlertMsg() {
        return alertMsg;
    }

    public ServerUIDetails getDetails() {
        return details;
    }

    /**
     * Null unless the alert is to be mailed for a cloud connector, so check it before use.
     */
    public CloudEmailAlertConfig getCloudConfig() {
        return cloudConfig;
    }
}
