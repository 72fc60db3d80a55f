package com.zenrelix.ascema.indexingcommon.endpoint.atlassian;

import java.io.Serializable;

/**
 * Host and password of a connect app.
 * 
 */
public class ConnectAppConfiguration implements Serializable {
  private static final long serialVersionUID = 42L;
  
  private final String host;
  private final String pwd;
  private final String forgeUrl;
  
  /**
   * Empty strings rather than nulls, so a default-built instance can be read without null checks.
   */
  public ConnectAppConfiguration() {
    pwd = "";
    host = "";
    forgeUrl = "";
  }

  public ConnectAppConfiguration(String host, String pwd) {
    this.host = host;
    this.pwd = pwd;
    this.forgeUrl = "";
  }

  private ConnectAppConfiguration(String host, String pwd, String forgeUrl) {
    this.host = host;
    this.pwd = pwd;
    this.forgeUrl = forgeUrl;
  }

  /**
   * A Connect app: host and password, no Forge URL.
   */
  public static ConnectAppConfiguration createForConnect(String host, String pwd) {
    return new ConnectAppConfiguration(host, pwd, "");
  }

  /**
   * A Forge app: host and the app's URL, no password.
   */
  public static ConnectAppConfiguration createForForge(String host, String url) {
    return new ConnectAppConfiguration(host, "", url);
  }

  /**
   * Both apps on one host: the Connect app's host and password with the Forge app's URL.
   */
  public static ConnectAppConfiguration createForBoth(ConnectAppConfiguration connect, ConnectAppConfiguration forge) {
    return new ConnectAppConfiguration(connect.getHost(), connect.getPwd(), forge.getForgeUrl());
  }

  /**
   * @return the host
   */
  public String getHost() {
    return host;
  }

  /**
   * @return the pwd
   */
  public String getPwd() {
    return pwd;
  }

  /**
   * @return the Forge app's URL, empty for a Connect-only configuration
   */
  public String getForgeUrl() {
    return forgeUrl;
  }
}
