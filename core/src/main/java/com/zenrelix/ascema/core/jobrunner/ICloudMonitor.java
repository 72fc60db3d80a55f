package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

/**
 * Watches over the agent's connection to the cloud platform it serves, and answers the manager's
 * requests about that platform (users, spaces, labels...).
 */
public interface ICloudMonitor {

    /**
     * The platform a monitor serves.
     */
    enum MonitorType {
        /**
         * There is one value per platform. A new platform needs its own value here and a monitor
         * whose getType returns it.
         */
        ALFRESCO, ATLASSIAN, O365, GOOGLE
    }

    MonitorType getType();

    /**
     * Checks the credentials work, and tells the manager.
     *
     * @return whether they work
     */
    boolean testConnection(CloudCredentials credentials);

    /**
     * Uses the credentials from now on and keeps them in the settings.
     *
     * @return whether they work
     */
    boolean setConnection(CloudCredentials credentials);

    void stop();
}
