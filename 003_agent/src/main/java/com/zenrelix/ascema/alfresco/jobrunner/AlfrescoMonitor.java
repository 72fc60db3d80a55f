package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the agent's connection to Alfresco. Not yet written: the Alfresco connector issue completes it.
 * Until then no credentials work.
 */
public class AlfrescoMonitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(AlfrescoMonitor.class.getName());

    /**
     * @param testOnly made only to test credentials, not to watch the connection
     */
    public AlfrescoMonitor(IServerConnection serverCon, boolean testOnly) {
    }

    @Override
    public MonitorType getType() {
        return MonitorType.ALFRESCO;
    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        LOG.log(Level.WARNING, "Alfresco is not supported by this agent yet");
        return false;
    }

    @Override
    public boolean setConnection(CloudCredentials credentials) {
        LOG.log(Level.WARNING, "Alfresco is not supported by this agent yet");
        return false;
    }

    @Override
    public void stop() {
    }
}
