/*
 * Stores one connection configuration per host, and the password is kept only in encrypted form.
 * The constructor and setPwd pass the plain value through GeneralStringEncryption.enc before
 * storing it, and getPwd runs dec on every read, so no accessor returns the stored ciphertext.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serial;
import java.io.Serializable;

@Entity
public class ConnectAppConfigurationStored implements Serializable {
  @Serial
  private static final long serialVersionUID = 42L;
  @Id
  private final String host;
  private String pwd;
  private boolean enabled;

  /**
   * No-argument constructor for the persistence layer. host is final and must be assigned here;
   * pwd stays null and enabled stays false.
   */
  public ConnectAppConfigurationStored() {
    host = "";
  }

  public ConnectAppConfigurationStored(String host, String pwd) {
    this.host = host;
    this.pwd = GeneralStringEncryption.enc(pwd);
    // New configurations start enabled.
    enabled = true;
  }

  public String getHost() {
    return host;
  }

  public String getPwd() {
    return GeneralStringEncryption.dec(pwd);
  }

  public void setPwd(String pwd) {
    this.pwd = GeneralStringEncryption.enc(pwd);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
