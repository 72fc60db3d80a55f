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
  
  /**
   * Empty strings rather than nulls, so a default-built instance can be read without null checks.
   */
  public ConnectAppConfiguration() {
    pwd = "";
    host = "";
  }

  public ConnectAppConfiguration(String host, String pwd) {
    this.host = host;
    this.pwd = pwd;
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
}
