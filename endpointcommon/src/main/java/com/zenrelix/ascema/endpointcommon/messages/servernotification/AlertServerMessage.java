package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.ConfiguredAlertMethods;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;

/**
 * An alert about sensitive data, with the alert methods configured on the manager. With a cloud
 * email config the agent sends the alert as email through the O365 or Google platform it
 * searches; the O365 and Google flags say which of those methods were on when it was made.
 */
public class AlertServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private ConfiguredAlertMethods alertConfig;
    private AlertMsg alertMsg;
    private ServerUIDetails details;
    /**
     * Null for alerts that are not sent as cloud email.
     */
    private CloudEmailAlertConfig cloudConfig;
    private boolean isO365;
    private boolean isGoogle;

    /**
     * Needed for JSON reading.
     */
    private AlertServerMessage() {
    }

    public AlertServerMessage(ConfiguredAlertMethods alertConfig, AlertMsg alertMsg, ServerUIDetails details) {
        // With no cloud config, both the O365 and Google flags end up false.
        this(alertConfig, alertMsg, details, null);
    }

    public AlertServerMessage(ConfiguredAlertMethods alertConfig, AlertMsg alertMsg, ServerUIDetails details,
            CloudEmailAlertConfig cloudConfig) {
        super(NotificationType.ALERT);
        this.alertConfig = alertConfig;
        this.alertMsg = alertMsg;
        this.details = details;
        this.cloudConfig = cloudConfig;
        // The flags are computed once here and do not follow later changes to alertConfig.
        // alertConfig is read only when a cloud config is given. Example: with a cloud config set,
        // O365 email on and Gmail off, isO365 is true and isGoogle is false.
        this.isO365 = cloudConfig != null && alertConfig.isAlertByO365Email();
        this.isGoogle = cloudConfig != null && alertConfig.isAlertByGmail();
    }

    public ConfiguredAlertMethods getAlertConfig() {
        return alertConfig;
    }

    public AlertMsg getAlertMsg() {
        return alertMsg;
    }

    public ServerUIDetails getDetails() {
        return details;
    }

    public CloudEmailAlertConfig getCloudConfig() {
        return cloudConfig;
    }

    public boolean isIsO365() {
        return isO365;
    }

    public boolean isIsGoogle() {
        return isGoogle;
    }
}
