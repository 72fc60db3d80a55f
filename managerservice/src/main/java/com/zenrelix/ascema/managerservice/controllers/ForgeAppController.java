/*
 * Manages Forge app configurations kept per Atlassian host, and finds cloud hosts that do not have
 * one yet. Candidate hosts come from saved Atlassian cloud credentials, skipping those that cover
 * only Bitbucket. The other methods pass through to the configuration store, except test, which
 * checks the device first and then asks the device service to try the connection.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.ForgeAppConfigurationStored;
import com.zenrelix.ascema.managerdomain.web.WebForgeAppConfiguration;
import com.zenrelix.ascema.managerpersistence.CloudCredentialsStore;
import com.zenrelix.ascema.managerpersistence.ForgeAppConfigurationStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ForgeAppController {
    private static final System.Logger LOG = System.getLogger(ForgeAppController.class.getName());

    @Autowired private ForgeAppConfigurationStore forgeStore;
    @Autowired private CloudCredentialsStore credentialsStore;
    @Autowired private DeviceService deviceService;
    
    /**
     * Lists Atlassian cloud hosts that have no Forge configuration yet, for use as choices when
     * creating one.
     */
    public List<String> getHostnames() {
        // A set is used so that a host shared by several credentials appears once. The list that
        // is returned has no set order.
        Set<String> ret = new HashSet<>();
        List<CloudCredentialStored> creds = credentialsStore.getAll();
        for (CloudCredentialStored ccs : creds) {
            // Credentials for other device types, and Atlassian ones without cloud credentials or
            // not marked as cloud, are passed over.
            if (ccs.getDeviceType().equals(DeviceType.ATLASSIAN)) {
                Optional<CloudCredentials> ccOpt = ccs.getCredentials();
                if (ccOpt.isPresent() && ccOpt.get().isIsCloud()) {
                    Set<PlatformSubType> platforms = ccOpt.get().getSubTypes();
                    // Only a subtype set that is exactly {BITBUCKET} is skipped. Bitbucket
                    // together with another subtype is kept, and so is an empty set.
                    if (platforms.size() == 1 && platforms.contains(PlatformSubType.BITBUCKET)) {
                        // there is only bitbucket, skip it
                        continue;
                    }
                    String host = ccOpt.get().getHost();
                    // Hosts that already have a configuration are left out.
                    if (!this.forgeStore.existsForHost(host)) ret.add(host);
                }
            }
        }
        return new ArrayList<>(ret);
    }
    
    public List<WebForgeAppConfiguration> getAll() {
        List<WebForgeAppConfiguration> ret = new ArrayList<>();
        for (ForgeAppConfigurationStored s : this.forgeStore.getAll()) ret.add(new WebForgeAppConfiguration(s));
        return ret;
    }

    public boolean deleteByHost(String name) {
        return this.forgeStore.deleteByHost(name);
    }

    public boolean setEnabled(String host, boolean enabled) {
        return this.forgeStore.setEnabled(host, enabled);
    }
    
    public boolean setUrl(String host, String url) {
        return this.forgeStore.setUrl(host, url);
    }

    /**
     * Creates or replaces the configuration for the host and returns its web view.
     */
    public WebForgeAppConfiguration create(String host, String url) {
        ForgeAppConfigurationStored ret = this.forgeStore.createOrReplace(host, url);
        return new WebForgeAppConfiguration(ret);
    }

    /**
     * Returns false without trying a connection if the device id is unknown or the device is not
     * Atlassian. The reason is logged as a warning.
     */
    public boolean test(WebForgeAppConfiguration config, String deviceId) {
        Optional<DeviceRegistration> reg = this.deviceService.getDeviceFromId(deviceId, false);
        if (reg.isEmpty()) {
            LOG.log(System.Logger.Level.WARNING, "Device not found in test forge connection {0}", deviceId);
            return false;
        }
        if (!reg.get().getDeviceType().equals(DeviceType.ATLASSIAN)) {
            LOG.log(System.Logger.Level.WARNING, "Device not atlassian in test forge connection {0}", deviceId);
            return false;
        }
        // Only the host and url are taken from the config to build the Forge connection settings
        // that are tested on the device.
        return this.deviceService.testConnectAppConnection(deviceId, ConnectAppConfiguration.createForForge(config.getHost(), config.getUrl()));
    }


}
