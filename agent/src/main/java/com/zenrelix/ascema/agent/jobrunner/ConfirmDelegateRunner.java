/*
 * Picks the confirm job runner for the device type stored in SettingsFile and hands it to
 * BaseDelegateRunner, which runs it and forwards stop and state calls. Endpoint and fileserver
 * share one runner, the only one given the protection manager; each cloud type gets its own runner
 * built from the work package alone.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.rt.endpoint.EndpointRTProtectionManager;
import com.zenrelix.ascema.alfresco.jobrunner.ConfirmAlfrescoJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.google.jobrunner.ConfirmGoogleJobrunner;
import com.zenrelix.ascema.o365.jobrunner.ConfirmO365Jobrunner;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfirmDelegateRunner extends BaseDelegateRunner{

    private static final Logger LOG = Logger.getLogger(ConfirmDelegateRunner.class.getName());

    public ConfirmDelegateRunner(WorkPackage wp, EndpointRTProtectionManager protectionManager) {
        // The type is read once, when the constructor runs, so a later device-type change does not
        // affect an existing instance.
        switch(SettingsFile.getInstance().getDeviceType()) {
            case ALFRESCO:
                delegatedRunner = new ConfirmAlfrescoJobRunner(wp);
                break;
            case ATLASSIAN:
                delegatedRunner = new AtlassianConfirmJobRunner(wp);
                break;
            case ENDPOINT:
            case FILESERVER:
                delegatedRunner = new EndpointConfirmJobRunner(wp, protectionManager);
                break;
            case O365:
                delegatedRunner = new ConfirmO365Jobrunner(wp);
                break;
            case GOOGLE:
                delegatedRunner = new ConfirmGoogleJobrunner(wp);
                break;
            // With no runner, run does nothing and getState returns FAILED.
            default:
                LOG.log(Level.WARNING, "Unknown devicetype in Confirm Delgate {0}", SettingsFile.getInstance().getDeviceType());
                delegatedRunner = null;
                break;
        }
    }
}
