/*
 * Keeps at most one long-lived cloud monitor running, chosen from the device type in SettingsFile,
 * and handles requests to test or set cloud credentials that arrive on the event bus. The
 * constructor starts the monitor for the stored type and logs what is known about stored
 * credentials. init and stop register and unregister this object, so events are handled only
 * between those calls. A request for the type being monitored goes to the running monitor; any
 * other goes to a temporary monitor built with the true flag and stopped straight after. Setting
 * credentials also stores the new device type and either restarts monitoring for it or stops it
 * for endpoint and fileserver types.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoMonitor;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianMonitor;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.google.jobrunner.GoogleMonitor;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.o365.jobrunner.O365Monitor;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudMonitorManager {

    private static final Logger LOG=Logger.getLogger(CloudMonitorManager.class.getName());
    /**
     * Null when running as endpoint, fileserver or an unknown type; changed only by
     * runCloudMonitor and stopCloud.
     */
    private ICloudMonitor currentCloudMonitor = null;
    private final IServerConnection serverCon;

    public CloudMonitorManager (IServerConnection serverConnection) {
        this.serverCon = serverConnection;
        SettingsFile settings = SettingsFile.getInstance();
        DeviceType deviceType = settings.getDeviceType();

        // Monitoring starts before the credentials are examined; the logging below does not change
        // which monitor runs.
        runCloudMonitor(deviceType);
        // Credentials are only logged when a date string is stored and the device type is a cloud
        // type.
        if(!settings.getDateCloudCrentialsSet().isEmpty() && deviceType.isCloud()) {
            LOG.log(Level.INFO, "Credentials last set {0}", settings.getDateCloudCrentialsSet());
            Optional<CloudCredentials> opt = settings.getCloudCredentials();
            if(opt.isPresent()) {
                CloudCredentials cc = opt.get();
                LOG.log(Level.INFO,"Credentials name {0}", cc.getDisplayName());
                LOG.log(Level.INFO,"Credentials host {0}", cc.getHost());
                LOG.log(Level.INFO,"Credentials type {0}", cc.getType());
                // A mismatch is only logged; the monitor for the stored device type keeps running.
                if(! cc.getType().equals(deviceType)) {
                    LOG.log(Level.WARNING,"Credentials are not for {0}", deviceType.getDisplayName());
                }
                for(PlatformSubType st: cc.getSubTypes()) {
                    // Null subtypes are skipped rather than logged.
                    if( st != null) {
                        LOG.info(st.name());
                    }
                }
            }
        }
    }


    public void init() {
        // Until this runs, the two @Subscribe methods receive no events, so test and set requests
        // go unhandled.
        EventBus.eventBus.register(this);
    }

    public void stop() {
        EventBus.eventBus.unregister(this);
    }

    @Subscribe
    void onTestConnectionEvent(TestCloudSettingsEvent event) {
        LOG.log(Level.INFO,"test connection for {0}", event.getCredentials().getType() );
        // The type named in the credentials selects the monitor; ENDPOINT and FILESERVER fall to
        // the default warning.
        switch (event.getCredentials().getType()){
            case GOOGLE:
                if(currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.GOOGLE)) {
                    currentCloudMonitor.testConnection(event.getCredentials());
                }else {
                    // not monitoring google, create tmp monitor
                    GoogleMonitor mon = new GoogleMonitor(serverCon, true);
                    mon.testConnection(event.getCredentials());
                    // The temporary monitor is stopped right after the test, and
                    // currentCloudMonitor is left unchanged.
                    mon.stop();
                }
                break;
            case ALFRESCO:
                if(currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.ALFRESCO)) {
                    currentCloudMonitor.testConnection(event.getCredentials());
                }else {
                    // not monitoring alfresco, create tmp monitor
                    AlfrescoMonitor mon = new AlfrescoMonitor(serverCon, true);
                    mon.testConnection(event.getCredentials());
                    mon.stop();
                }
                break;
            case ATLASSIAN:
                if(currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.ATLASSIAN)) {
                    currentCloudMonitor.testConnection(event.getCredentials());
                }else {
                    // not monitoring Atlassian, create tmp monitor
                    AtlassianMonitor mon = new AtlassianMonitor(serverCon, true);
                    mon.testConnection(event.getCredentials());
                    mon.stop();
                }
                break;
            case O365:
                if(currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.O365)) {
                    currentCloudMonitor.testConnection(event.getCredentials());
                }else {
                    // not monitoring O365, create tmp monitor
                    O365Monitor mon = new O365Monitor(serverCon, true);
                    mon.testConnection(event.getCredentials());
                    mon.stop();
                }
                break;
            default:
                LOG.log(Level.WARNING,"Platform not found in testConnection {0}", event.getCredentials().getType() );
                break;
        }
    }

    @Subscribe
    void onSetConnectionEvent(SetCloudSettingsEvent event) {
        LOG.log(Level.INFO,"set connection for {0}", event.getCredentials().getType());
        DeviceType type =  event.getCredentials().getType();
        // Stored before anything else, so later SettingsFile reads, such as those in the delegate
        // runner constructors, see the new type.
        SettingsFile.getInstance().setDeviceType(type);
        // Endpoint and fileserver types only stop the current monitor; their credentials go to no
        // monitor.
        if(type.equals(DeviceType.ENDPOINT)|| type.equals(DeviceType.FILESERVER)) {
            stopCloud();
        } else {
            // Example: with an O365 monitor running and GOOGLE credentials set, a temporary
            // GoogleMonitor gets setConnection and is stopped, then runCloudMonitor stops the O365
            // monitor and starts a new GoogleMonitor.
            switch (event.getCredentials().getType()) {
                case ALFRESCO:
                    if (currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.ALFRESCO)) {
                        currentCloudMonitor.setConnection(event.getCredentials());
                    } else {
                        // not monitoring alfresco, create tmp monitor
                        AlfrescoMonitor mon = new AlfrescoMonitor(serverCon, true);
                        mon.setConnection(event.getCredentials());
                        mon.stop();
                    }
                    break;
                case ATLASSIAN:
                    if (currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.ATLASSIAN)) {
                        currentCloudMonitor.setConnection(event.getCredentials());
                    } else {
                        // not monitoring Atlassian, create tmp monitor
                        AtlassianMonitor mon = new AtlassianMonitor(serverCon, true);
                        mon.setConnection(event.getCredentials());
                        mon.stop();
                    }
                    break;
                case O365:
                    if (currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.O365)) {
                        currentCloudMonitor.setConnection(event.getCredentials());
                    } else {
                        // not monitoring O365, create tmp monitor
                        O365Monitor mon = new O365Monitor(serverCon, true);
                        mon.setConnection(event.getCredentials());
                        mon.stop();
                    }
                    break;
                case GOOGLE:
                    if (currentCloudMonitor != null && currentCloudMonitor.getType().equals(ICloudMonitor.MonitorType.GOOGLE)) {
                        currentCloudMonitor.setConnection(event.getCredentials());
                    } else {
                        // not monitoring google, create tmp monitor
                        GoogleMonitor mon = new GoogleMonitor(serverCon, true);
                        mon.setConnection(event.getCredentials());
                        mon.stop();
                    }
                    break;
                default:
                    LOG.log(Level.WARNING, "Platform not found in setConnection {0}", event.getCredentials().getType());
                    break;
            }
            // Runs even when the current monitor already matched the type, so that monitor is
            // stopped and a fresh one is created.
            runCloudMonitor(type);
        }
    }

    private void runCloudMonitor(DeviceType type) {
        // The old monitor is stopped first, so two long-lived monitors never run side by side;
        // long-lived monitors are built with false, temporary ones with true.
        stopCloud();
        switch (type){
            case ALFRESCO:
                LOG.info("Running as alfresco monitor");
                currentCloudMonitor = new AlfrescoMonitor(serverCon, false);
                break;
            case ATLASSIAN:
                LOG.info("Running as Atlassian Monitor");
                currentCloudMonitor = new AtlassianMonitor(serverCon, false);
                break;
            case O365:
                LOG.info("Running as O365 Monitor");
                currentCloudMonitor = new O365Monitor(serverCon, false);
                break;
            case GOOGLE:
                LOG.info("Running as Google Monitor");
                currentCloudMonitor = new GoogleMonitor(serverCon, false);
                break;
            // No monitor is created, so currentCloudMonitor stays null after stopCloud.
            case ENDPOINT:
                LOG.info("Running as endpoint");
                break;
            case FILESERVER:
                LOG.info("Running as fileserver");
                break;
            default:
                LOG.log(Level.WARNING,"Unknown device type {0} in runCloud", type);
                break;
        }
    }
    private void stopCloud() {
        if(currentCloudMonitor != null) {
            LOG.log(Level.INFO,"Stop monitor of type {0}", currentCloudMonitor.getType());
            currentCloudMonitor.stop();
            // Cleared so a second stopCloud does nothing and the type checks in the handlers see
            // no monitor.
            currentCloudMonitor = null;
        }
    }
}
