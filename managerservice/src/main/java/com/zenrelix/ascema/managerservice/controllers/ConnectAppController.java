package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.ConnectAppConfigurationStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.web.WebConnectAppConfiguration;
import com.zenrelix.ascema.managerpersistence.CloudCredentialsStore;
import com.zenrelix.ascema.managerpersistence.ConnectAppConfigurationStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sets up connect app objects as needed
 *
 */
@Service
public class ConnectAppController {

  private static final System.Logger LOG = System.getLogger(ConnectAppController.class.getName());

  @Autowired
  private ConnectAppConfigurationStore connectStore;
  @Autowired
  private CloudCredentialsStore credentialsStore;
  @Autowired
  private DeviceService deviceService;

  /**
   * @return may be empty; if not empty, it does not include any hostnames in the store
   *
   */
  public List<String> getHostnames() {
    // A set, so a host held by several Atlassian credentials is returned once.
    Set<String> ret = new HashSet();
    List<CloudCredentialStored> creds = credentialsStore.getAll();
    for (CloudCredentialStored ccs : creds) {
      if (ccs.getDeviceType().equals(DeviceType.ATLASSIAN)) {
        Optional<CloudCredentials> ccOpt = ccs.getCredentials();
        // Only Atlassian cloud credentials are considered; server instances are left out.
        if (ccOpt.isPresent() && ccOpt.get().isIsCloud()) {  // cloud instances only
          Set<PlatformSubType> platforms = ccOpt.get().getSubTypes();
          // A credential whose only subtype is Bitbucket is left out. Any mix that includes
          // Confluence or Jira is kept.
          if (platforms.size() == 1 && platforms.contains(PlatformSubType.BITBUCKET)) { // skip bitbucket-only
            continue;
          }
          // check the host is not already in the connect app store
          String host = ccOpt.get().getHost();
          // Hosts that already have a connect app entry are filtered out, so the result lists only
          // hosts still waiting for one.
          if (!connectStore.existsForHost(host)) {
            ret.add(host);
          }
        }
      }
    }
    return new ArrayList(ret);
  }

  /**
   * @return may be empty list
   */
  public List<WebConnectAppConfiguration> getAll() {
    List<WebConnectAppConfiguration> ret = new ArrayList();
    for (ConnectAppConfigurationStored s : connectStore.getAll()) {
      ret.add(new WebConnectAppConfiguration(s));
    }
    return ret;
  }

  /**
   * @param host
   * @return status of delete
   */
  public boolean deleteByHost(String host) {
    return connectStore.deleteByHost(host);
  }

  /**
   * @param host
   * @param enabled
   * @return status of new state update
   */
  public boolean setEnabled(String host, boolean enabled) {
    return connectStore.setEnabled(host, enabled);
  }

  public boolean setPwd(String host, String pwd) {
    return connectStore.setPwd(host, pwd);
  }

  /**
   * Create or replace the entry for the host
   *
   * @param host
   * @param pwd
   * @return
   */
  public WebConnectAppConfiguration create(String host, String pwd) {
    // An existing entry for the host is replaced, not duplicated.
    ConnectAppConfigurationStored ret = connectStore.createOrReplace(host, pwd);
    return new WebConnectAppConfiguration(ret);
  }

  /**
   * Test the connect app configuration through an Atlassian device
   *
   * @param config
   * @param deviceIdToSend
   * @return false if the device is missing or not Atlassian
   */
  public boolean test(WebConnectAppConfiguration config, String deviceIdToSend) {
    Optional<DeviceRegistration> reg = deviceService.getDeviceFromId(deviceIdToSend, false);
    if (reg.isEmpty()) {
      LOG.log(System.Logger.Level.WARNING, "Device not found in test connect app {0}", deviceIdToSend);
      return false;
    }
    // The test is sent only through an Atlassian device; any other type returns false without
    // contacting the device.
    if (!reg.get().getDeviceType().equals(DeviceType.ATLASSIAN)) {
      LOG.log(System.Logger.Level.WARNING, "Device not atlassian in test connect app {0}", deviceIdToSend);
      return false;
    }
    return deviceService.testConnectAppConnection(deviceIdToSend,
            ConnectAppConfiguration.createForConnect(config.getHost(), config.getPwd()));
  }
}
