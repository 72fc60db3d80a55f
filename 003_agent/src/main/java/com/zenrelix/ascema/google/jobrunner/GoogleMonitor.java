package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the agent's connection to Google Workspace. Not yet written: the Google Workspace connector issue completes it.
 * Until then no credentials work.
 */
public class GoogleMonitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(GoogleMonitor.class.getName());

    /**
     * @param testOnly made only to test credentials, not to watch the connection
     */
    public GoogleMonitor(IServerConnection serverCon, boolean testOnly) {
    }

    @Override
    public MonitorType getType() {
        return MonitorType.GOOGLE;
    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        LOG.log(Level.WARNING, "Google Workspace is not supported by this agent yet");
        return false;
    }

    @Override
    public boolean setConnection(CloudCredentials credentials) {
        LOG.log(Level.WARNING, "Google Workspace is not supported by this agent yet");
        return false;
    }

    @Override
    public void stop() {
    }
}
