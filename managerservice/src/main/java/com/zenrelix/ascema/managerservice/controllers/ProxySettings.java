/*
 * Supplies the UI protocol, host and port sent to devices with job notifications, using the shared
 * SettingsFile singleton. Until a setter has run, the getters derive protocol and port from the UI
 * SSL flag. Each setter stores its value, pushes the change through JMSManager and DeviceService,
 * and marks the proxy as changed, so the stored values are used from then on. The getters are
 * static so callers need no bean, while the setters use the injected collaborators.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.messaging.JMSManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

@Service
public class ProxySettings {

    private final static Logger LOG = Logger.getLogger(ProxySettings.class.getName());
    
    private final static SettingsFile settings = SettingsFile.getInstance();
    
    public static ServerUIDetails getUIDetails(String deviceId) {
        
        return new ServerUIDetails(
            getProtocol(), 
            getHost(), 
            Integer.toString(getPort()), 
            settings.getIndividualReportsUrl(), 
            settings.getO365ReportsUrl(),
            settings.getAtlassianReportsUrl(),
            settings.getGoogleReportsUrl(),
            deviceId
        );
    }
    
    /**
     * While the proxy is unchanged, every call overwrites the stored proxy port with the SSL UI
     * port or the plain UI port, chosen by the SSL flag. After a setter has run, the last stored
     * port is returned as is.
     */
    public static int getPort() {
        
        if (settings.getUISSL() && !settings.getProxyChanged()) {
            settings.setProxyUIPort(settings.getUISSLPort());//uiSSLport
            settings.getUISSLPort();//uiSSLport
        }    
        
        if (!settings.getUISSL() && !settings.getProxyChanged()) {
            settings.setProxyUIPort(settings.getUIPort());
        }   
        
        return settings.getProxyUIPort();
    }
    
    public void setPort(int port) {
        
        LOG.log(Level.INFO, "Set Proxy UI Port {0}", port);
        
        settings.setProxyUIPort(port);
        
        updateToUI();
    }
    
    public static String getProtocol() {
        
        if (settings.getUISSL() && !settings.getProxyChanged()) {
            return "https://";
        }
        
        if (!settings.getUISSL() && !settings.getProxyChanged()) {
            return "http://";
        }
        
        return settings.getUIProtocol();
    }
    
    public void setProtocol(String protocol) {
        
        LOG.log(Level.INFO, "Set UI Protocol {0}", protocol);
        
        settings.setUIProtocol(protocol);
        
        updateToUI();
    }
    
    public static String getHost() {
        return settings.getUIHost();
    }
    
    public void setHost(String host) {
        
        LOG.log(Level.INFO, "Set UI Host {0}", host);
        
        settings.setUIHost(host);
        
        updateToUI();
    }
    
    public static boolean getPrimaryIsMainUI() {
        return settings.getPrimaryIsMainUI();
    }
    
    public boolean setPrimaryIsMainUI(@RequestParam("main") boolean main) {
        settings.setPrimaryIsMainUI(main);
        
        updateToUI();
        
        return true;
    }
    
    @Lazy
    @Autowired
    private JMSManager jmsManager;
    
    @Lazy
    @Autowired 
    private DeviceService endpointService;
    
    /**
     * Marking the proxy as changed makes later getPort and getProtocol calls return the stored
     * values instead of recomputing them from the SSL flag.
     */
    private void updateToUI() {
        jmsManager.updateToUI();
        endpointService.useLocallySetUI();
        
        settings.setProxyChanged(true);
    }
}
