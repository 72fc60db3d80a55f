/*
 * Holds the host and secret data for one connected service, keyed by DeviceType, and moves it as
 * an encrypted JSON string. toJSON serialises with a shared Jackson mapper and then encrypts with
 * GeneralStringEncryption, and fromJSON reverses both steps. The static factories fill the four
 * generic string fields in a type-specific way, and toSecureStrings reads them back with the same
 * per-type meaning for display, masking secrets. Every field except displayName is final, so an
 * instance changes only through setDisplayName, and equality can be checked with or without that
 * name.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;

import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Credentials for a cloud or on-premise service, stored as encrypted JSON.
 *
 */
public class CloudCredentials implements Serializable {
  private static final long serialVersionUID = 42L;

  /**
   * One mapper shared by every instance for both reading and writing.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  // Interpreted depending on the type.
  private final String host;
  /**
   * For Google these hold the service email (user), the admin email (pwd) and the private key
   * (pwd2); see createForGoogle.
   */
  private final String user;
  private final String pwd;
  private final String pwd2;
  
  // Service type and the platforms it covers.
  private final DeviceType type;
  private final Set<PlatformSubType> subTypes;

  private final boolean isCloud;
  
  /**
   * The only mutable field; it takes part in equals and hashCode but not in
   * equalsApartFromDisplayName.
   */
  private String displayName;

  /**
   * Marker username: a user equal to it makes areUsingBearerToken true, and toSecureStrings then
   * reports a personal access token instead of a username and password.
   */
  private final static String BEARER_TOKEN_USERNAME = "#PAT#";

  /**
   * Leaves type null, so areEmptyCredentails is true for such an instance; it gives Jackson an
   * instance to fill.
   */
  public CloudCredentials() {
    this.host = "";
    this.user = "";
    this.pwd = "";
    this.pwd2 = "";
    this.subTypes = Collections.emptySet();
    this.type = null;
    this.isCloud = true;
  }

  /**
   * Decrypts first, then parses; a parse failure is rethrown unchecked, so callers see
   * UncheckedIOException rather than JsonProcessingException.
   */
  public static CloudCredentials fromJSON(String encjson) {
    try {
      return mapper.readValue(GeneralStringEncryption.dec(encjson), CloudCredentials.class);
    } catch (JsonProcessingException ex) {
      throw new UncheckedIOException(ex);
    }
  }
  
  public static CloudCredentials importFromJson(String encjson) throws JsonProcessingException {
    // Rebuilding through the full constructor strips trailing slashes from the host and drops any
    // displayName the input carried.
    CloudCredentials in = CloudCredentials.fromJSON(encjson);
    
    return new CloudCredentials(in.getType(), 
        in.getHost(), 
        in.getUser(), 
        in.getPwd(), 
        in.getPwd2(), 
        in.getSubTypes(), 
        in.isCloud);
  }

  private CloudCredentials(DeviceType type, String host, String user, String pwd, String pwd2, Set<PlatformSubType> subTypes, boolean isCloud) {
    // stripEnd removes every trailing slash, so "host/wiki//" becomes "host/wiki", and a null host
    // stays null.
    this.host = StringUtils.stripEnd(host, "/");
    this.user = user;
    this.pwd = pwd;
    this.pwd2 = pwd2;

    this.type = type;
    this.subTypes = subTypes;

    this.isCloud = isCloud;
  }

  /**
   * Use this to supply empty credentials.
   * @param type the device type
   */
  private CloudCredentials(DeviceType type) {
    this.type = type;
    this.host = "";
    this.user = "";
    this.pwd = "";
    this.pwd2 = "";
    this.subTypes = Collections.emptySet();
    this.isCloud = true;
  }

  public static CloudCredentials createSimple(DeviceType type, String host, String user, String pwd) {
    // Gets a fresh, mutable, empty sub type set and is marked as cloud.
    return new CloudCredentials(type, host, user, pwd, "", new HashSet<>(), true);
  }

  public static CloudCredentials createForAtlassian(String host, String user, String pwd, Set<PlatformSubType> subTypes, boolean isCloud) {
    return new CloudCredentials(DeviceType.ATLASSIAN, host, user, pwd, "", subTypes, isCloud);
  }

  public static CloudCredentials createForGoogle(String domain, String serviceEmail, String adminEmail, String privateKey) {
    // Fields are reused: domain goes to host, service email to user, admin email to pwd and
    // private key to pwd2.
    return new CloudCredentials(DeviceType.GOOGLE, domain, serviceEmail, adminEmail, privateKey, new HashSet<>(), true);
  }

  public static CloudCredentials createForEndpoint() {
    return new CloudCredentials(DeviceType.ENDPOINT);
  }

  public static CloudCredentials createForFileServer() {
    return new CloudCredentials(DeviceType.FILESERVER);
  }
  
  public static CloudCredentials createEmptyCredentials(DeviceType type) {
    return new CloudCredentials(type);
  }

  public String toJSON() {
    try {
      // On failure the error is logged and an empty string is returned, so callers must treat ""
      // as a failed export.
      return GeneralStringEncryption.enc(mapper.writeValueAsString(this));
    } catch (JsonProcessingException ex) {
      Logger.getLogger(CloudCredentials.class.getName()).log(Level.SEVERE, null, ex);
    }

    return "";
  }

  public boolean areEmptyCredentails() {
    // pwd2 is not checked, so Google credentials holding only a private key still count as empty;
    // a null type alone is also enough.
    return type == null || (host.isEmpty() && user.isEmpty() && pwd.isEmpty());
  }

  public String getHost() {
    return host;
  }

  public String getUser() {
    return user;
  }
  
  public boolean areUsingBearerToken() {
    // Null-safe: a null user means no bearer token.
    return (this.user != null) && this.user.equals(BEARER_TOKEN_USERNAME);
  }

  public String getPwd() {
    return pwd;
  }

  public String getPwd2() {
    return pwd2;
  }

  public Set<PlatformSubType> getSubTypes() {
    return subTypes;
  }

  public DeviceType getType() {
    return type;
  }

  public boolean isIsCloud() {
    return isCloud;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  
  /**
   * Readable lines describing the credentials, with secrets masked.
   * 
   * @return the lines
   */
  public List<String> toSecureStrings() {
    List<String> ret = new ArrayList<>();
    
    // type must be set, because switching on a null enum throws NullPointerException; any type not
    // listed below yields an empty list.
    switch(type) {
      case ALFRESCO:
        ret.add("Alfresco Host: " + host);
        ret.add("Username: " + user);
        ret.add("Password: *****");
        break;
      case ATLASSIAN:
        if(areUsingBearerToken()) {
          ret.add("Atlassian Host: " + host);
          ret.add("Using Personal Access Token");
        }
        else {
          ret.add("Atlassian Host: " + host);
          ret.add("Admin Username: " + user);
          ret.add("Password/Api Key: *****");
        }
        if(isCloud) {
          ret.add("Cloud Service");
        }
        else {
          ret.add("On Premise service");
        }
        // Adds one line per covered platform, in the set's iteration order.
        for(PlatformSubType sub : subTypes) {
          ret.add("Platform: " + sub.name());
        }
        break;
      case O365:
        ret.add("M365 Tenant Id: " + host);
        ret.add("M365 App Id: " + user);
        ret.add("Secret: *****");
        break;
      case GOOGLE:
        ret.add("Service Account: " + user);
        ret.add("Service Domain: " + host);
        // Shows the admin email shortened: abbreviate keeps strings of up to 9 characters and
        // otherwise shows the first 6 plus "...", so "abcdefghijkl" becomes "abcdef...".
        ret.add("Admin User Email: " + StringUtils.abbreviate(pwd, 9));
        ret.add("Private Key: *****");
        break;
      default:
        break;
    }
    
    return ret;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 53 * hash + Objects.hashCode(this.host);
    hash = 53 * hash + Objects.hashCode(this.user);
    hash = 53 * hash + Objects.hashCode(this.pwd);
    hash = 53 * hash + Objects.hashCode(this.pwd2);
    hash = 53 * hash + Objects.hashCode(this.type);
    hash = 53 * hash + Objects.hashCode(this.subTypes);
    // Each field is folded in with multiplier 53. displayName is included so that hashCode stays
    // consistent with equals.
    hash = 53 * hash + (this.isCloud ? 1 : 0);
    hash = 53 * hash + Objects.hashCode(this.displayName);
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
    final CloudCredentials other = (CloudCredentials) obj;
    if (this.isCloud != other.isCloud) {
      return false;
    }
    if (!Objects.equals(this.host, other.host)) {
      return false;
    }
    if (!Objects.equals(this.user, other.user)) {
      return false;
    }
    if (!Objects.equals(this.pwd, other.pwd)) {
      return false;
    }
    if (!Objects.equals(this.pwd2, other.pwd2)) {
      return false;
    }
    if (!Objects.equals(this.displayName, other.displayName)) {
      return false;
    }
    if (this.type != other.type) {
      return false;
    }
    return Objects.equals(this.subTypes, other.subTypes);
  }

  /**
   * Runs the same field checks as equals except displayName, but without the identity, null and
   * class checks, so other must be non-null.
   */
  public boolean equalsApartFromDisplayName(CloudCredentials other) {
    if (this.isCloud != other.isCloud) {
      return false;
    }
    if (!Objects.equals(this.host, other.host)) {
      return false;
    }
    if (!Objects.equals(this.user, other.user)) {
      return false;
    }
    if (!Objects.equals(this.pwd, other.pwd)) {
      return false;
    }
    if (!Objects.equals(this.pwd2, other.pwd2)) {
      return false;
    }
    if (this.type != other.type) {
      return false;
    }
    return Objects.equals(this.subTypes, other.subTypes);
  }
}
