/*
 * Picks, once at construction, the real-time protection runner for the device type named in the
 * agent's settings and installs it as the delegate. Each device type is paired with a check on the
 * command's real-time configuration. When that configuration has nothing for the device, or the
 * type is not recognised, the delegate is left null. ENDPOINT and FILESERVER share one runner,
 * which also gets the protection and quarantine managers; the others get the caches and undo
 * stores for their platform from CacheManager. Equality and hashing depend only on the command.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.quarantine.QuarantineManager;
import com.zenrelix.ascema.agent.rt.endpoint.EndpointRTProtectionManager;
import com.zenrelix.ascema.agent.rt.endpoint.RTEndpointProtectJobRunner;
import com.zenrelix.ascema.alfresco.rt.AlfrescoRTJobRunner;
import com.zenrelix.ascema.atlassian.rt.AtlassianRTJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.google.rt.GoogleRTJobRunner;
import com.zenrelix.ascema.o365.rt.O365RTJobRunner;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTProtectDelegateRunner extends BaseDelegateRunner {

    private final static Logger LOG = Logger.getLogger(RTProtectDelegateRunner.class.getName());
    /**
     * Cast without a check from the job's command, so a job that does not carry an RTCommand
     * throws ClassCastException here.
     */
    private final RTCommand command;
    /**
     * Read from settings once and kept. A later settings change does not alter it, which is what
     * lets supportsDeviceType detect that the device type has switched.
     */
    private final DeviceType deviceType;

    public RTProtectDelegateRunner(WorkPackage wp, EndpointRTProtectionManager manager, QuarantineManager qManager) {
        command = (RTCommand) wp.job().command();

        RTSearchConfiguration config = command.getConfig();
        CacheManager cacheManager = CacheManager.getInstance();
        deviceType = SettingsFile.getInstance().getDeviceType();
        // The switch assigns the delegate on every path, including default, so each device type
        // ends with either a runner or null.
        switch (deviceType) {
            case ALFRESCO:
                if (!config.hasAlfresco()) {
                    LOG.warning("Nothing to do for alfresco");
                    delegatedRunner = null;
                } else {
                    delegatedRunner = new AlfrescoRTJobRunner(wp, cacheManager.getAlfcache(), cacheManager.getActionsPerformedStore());
                }
                break;
            case ATLASSIAN:
                if (!config.hasAnyAtlassian()) {
                    LOG.warning("Nothing to do for atlassian");
                    delegatedRunner = null;
                } else {
                    delegatedRunner = new AtlassianRTJobRunner(wp, cacheManager.getJiraCache(), cacheManager.getConfluenceCache(),
                            cacheManager.getConfluencePermissionsUndoStore(), cacheManager.getActionsPerformedStore(),
                            cacheManager.getSimpleUndoStore());
                }
                break;
            case ENDPOINT:
            case FILESERVER:
                // ENDPOINT and FILESERVER fall through to the same check and the same runner.
                if (!config.hasAnyEndpointSearch()) {
                    LOG.warning("Nothing to do for endpoint/fileserver");
                    delegatedRunner = null;
                } else {
                    delegatedRunner = new RTEndpointProtectJobRunner(wp, manager, qManager);
                }
                break;
            case O365:
                if (!config.hasO365()) {
                    LOG.warning("Nothing to do for o365");
                    delegatedRunner = null;
                } else {
                    delegatedRunner = new O365RTJobRunner(wp, cacheManager.getO365FileCache(),
                            cacheManager.getActionsPerformedStore(), cacheManager.getO365PermissionsUndoStore());
                }
                break;
            case GOOGLE:
                if (!config.hasGoogle()) {
                    LOG.warning("Nothing to do for google");
                    delegatedRunner = null;
                } else {
                    delegatedRunner = new GoogleRTJobRunner(wp, cacheManager.getGoogleCache(),
                            cacheManager.getActionsPerformedStore(), cacheManager.getSimpleUndoStore(),
                            cacheManager.getGooglePermissionsUndoStore());
                }
                break;
            default:
                // The type is read from settings again just for this message.
                LOG.log(Level.WARNING, "Unknown devicetype in RTSearchJobRunner {0}", SettingsFile.getInstance().getDeviceType());
                delegatedRunner = null;
        }
    }


   @Override
    public int hashCode() {
        // Two runners hash alike whenever their commands do. With a null command, Objects.hashCode
        // gives 0, so the result is 79 * 7 + 0 = 553.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.command);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RTProtectDelegateRunner other = (RTProtectDelegateRunner) obj;
        // Only the command is compared, so runners built from equal commands are equal even if
        // their delegates differ.
        if (!Objects.equals(this.command, other.command)) {
            return false;
        }
        return true;
    }

    /**
     * True only when type equals the device type captured at construction; type must not be null,
     * or equals throws NullPointerException.
     */
    public boolean supportsDeviceType(DeviceType type) {
        return type.equals(deviceType);
    }

}
