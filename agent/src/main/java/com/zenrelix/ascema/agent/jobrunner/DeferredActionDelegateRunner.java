/*
 * Picks the deferred-actions job runner for the device type stored in SettingsFile, wires it to
 * stores held by the CacheManager singleton, and leaves running, stopping and state to
 * BaseDelegateRunner. Every case receives the actions-performed store. Atlassian, O365 and Google
 * also get the simple undo store plus a permissions undo store of their own, and Google also gets
 * the Google cache. Endpoint and fileserver have no case, so they get no runner.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoDeferredActionsJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianDeferredActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.google.jobrunner.GoogleDeferredActionsJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365DeferredActionsJobRunner;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeferredActionDelegateRunner extends BaseDelegateRunner{

    /**
     * Named after ConfirmDelegateRunner, so warnings from this class appear under that logger
     * name.
     */
    private static final Logger LOG = Logger.getLogger(ConfirmDelegateRunner.class.getName());

    public  DeferredActionDelegateRunner(WorkPackage wp) {

        // Fetched once up front; every case draws its stores from this instance.
        CacheManager caches = CacheManager.getInstance();

        // The type is read when the constructor runs, so a later change does not alter this
        // instance's runner.
        switch(SettingsFile.getInstance().getDeviceType()) {
            case ALFRESCO:
                delegatedRunner = new AlfrescoDeferredActionsJobRunner(wp, caches.getActionsPerformedStore());
                break;
            case ATLASSIAN:
                delegatedRunner = new AtlassianDeferredActionsJobRunner(wp,
                        caches.getConfluencePermissionsUndoStore(),
                        caches.getSimpleUndoStore(),
                        caches.getActionsPerformedStore());
                break;
            case O365:
                delegatedRunner = new O365DeferredActionsJobRunner(wp,
                        caches.getSimpleUndoStore(),
                        caches.getActionsPerformedStore(),
                        caches.getO365PermissionsUndoStore());
                break;
            case GOOGLE:
                delegatedRunner = new GoogleDeferredActionsJobRunner(wp,
                        caches.getGoogleCache(),
                        caches.getActionsPerformedStore(),
                        caches.getSimpleUndoStore(),
                        caches.getGooglePermissionsUndoStore());
                break;
            // Also reached for ENDPOINT and FILESERVER: a warning is logged and, with no runner,
            // run does nothing and getState returns FAILED.
            default:
                LOG.log(Level.WARNING, "Unknown devicetype in deferred Delgate {0}", SettingsFile.getInstance().getDeviceType());
                delegatedRunner = null;
                break;
        }
    }
}
