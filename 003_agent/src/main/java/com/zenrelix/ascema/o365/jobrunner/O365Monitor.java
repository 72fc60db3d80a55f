package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the agent's connection to Office 365. Not yet written: the Office 365 connector issue completes it.
 * Until then no credentials work.
 */
public class O365Monitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(O365Monitor.class.getName());

    /**
     * @param testOnly made only to test credentials, not to watch the connection
     */
    public O365Monitor(IServerConnection serverCon, boolean testOnly) {
    }

    @Override
    public MonitorType getType() {
        return MonitorType.O365;
    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        LOG.log(Level.WARNING, "Office 365 is not supported by this agent yet");
        return false;
    }

    @Override
    public boolean setConnection(CloudCredentials credentials) {
        LOG.log(Level.WARNING, "Office 365 is not supported by this agent yet");
        return false;
    }

    @Override
    public void stop() {
    }
}
