/*
 * Takes a snapshot of device and licence counts, all in the constructor: connected devices per
 * type, licence maximums, and attached secondary managers. The counts are plain ints, so the
 * object can be serialized and does not change after it is built.
 */
package com.zenrelix.ascema.managerservice.controllers.devices;

import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.web.WebSecondaryConfig;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.serverserver.MasterEnd;

import java.io.Serializable;
import java.util.List;

public class DeviceCounts implements Serializable{

    private static final long serialVersionUID = 1L;

    private int allocatedEndpoints = 0;
    private int maxEndpoints = 0;
    private int maxFileServers = 0;
    private int maxSecondaryManagers=0;
    private int allocatedSecondaryManagers=0;
    private int connectedSecondaryManagers=0;

    private int maxAlfresco = 0;
    private int maxO365 = 0;
    private int maxGoogle = 0;
    private int maxAtlassian=0;

    private int connectedEndpoints = 0;
    private int connectedFileserver = 0;
    private int connectedAlfresco = 0;
    private int connectedO365 = 0;
    
    private int connectedGoogle = 0;
    private int connectedAtlassian=0;

    private int connectedTotal = 0;

    public DeviceCounts(DeviceService controller, LicenseManager lic, MasterEnd master) {
        List<DeviceRegistration> devs = controller.getAllDevices(false);
        // Counts every registration of every device type, not only ENDPOINT devices.
        allocatedEndpoints = devs.size();

        for (DeviceRegistration reg : devs) {
            if (reg.isConnected()) {
                connectedTotal++;
                // A connected device of a type not listed here still counts in connectedTotal, but
                // in no per-type count.
                switch (reg.getDeviceType()) {
                    case ALFRESCO:
                        connectedAlfresco++;
                        break;
                    case ENDPOINT:
                        connectedEndpoints++;
                        break;
                    case FILESERVER:
                        connectedFileserver++;
                        break;
                    case ATLASSIAN:
                        connectedAtlassian++;
                        break;
                    case O365:
                        connectedO365++;
                        break;
                    case GOOGLE:
                        connectedGoogle++;
                        break;
                }
            }
        }
        this.maxEndpoints = lic.getMaxEndpointAgents();
        this.maxAlfresco = lic.getMaxAlfrescoAgents();
        this.maxFileServers = lic.getMaxFileservers();
        this.maxO365 = lic.getMaxO365Agents();
        this.maxGoogle=lic.getMaxGoogleAgents();
        this.maxAtlassian=lic.getMaxAtlassianAgents();
        this.maxSecondaryManagers=lic.getMaxSecondaryManagers();
        
        // When the master end is not running, all secondary-manager counts except the licence
        // maximum stay zero.
        if (master.isRunning()){
            for (WebSecondaryConfig config: master.getAttachedSlaves()){
                allocatedSecondaryManagers++;
                if (config.isConnected()){
                    connectedSecondaryManagers++;
                }
            }
        }
        
        
        
        
    }

    public int getAllocatedEndpoints() {
        return allocatedEndpoints;
    }

    public int getMaxEndpoints() {
        return maxEndpoints;
    }

    public int getMaxFileServers() {
        return maxFileServers;
    }

    public int getMaxAlfresco() {
        return maxAlfresco;
    }

    public int getMaxAtlassian() {
        return maxAtlassian;
    }

    public int getMaxGoogle() {
        return maxGoogle;
    }

    public int getConnectedEndpoints() {
        return connectedEndpoints;
    }

    public int getConnectedFileserver() {
        return connectedFileserver;
    }

    public int getConnectedAlfresco() {
        return connectedAlfresco;
    }

    public int getConnectedAtlassian() {
        return connectedAtlassian;
    }

    public int getConnectedGoogle() {
        return connectedGoogle;
    }
    
    

    public int getConnectedTotal() {
        return connectedTotal;
    }

    public int getMaxSecondaryManagers() {
        return maxSecondaryManagers;
    }

    public int getAllocatedSecondaryManagers() {
        return allocatedSecondaryManagers;
    }

    public int getConnectedSecondaryManagers() {
        return connectedSecondaryManagers;
    }

    public int getMaxO365() {
        return maxO365;
    }

    public int getConnectedO365() {
        return connectedO365;
    }
    
    
}
