/*
 * Stores one URL setting per host together with an enabled flag. The URL is kept only in the
 * encrypted form from GeneralStringEncryption.enc and is decrypted on every getUrl call.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * Configuration entity. The url is stored encrypted.
 */
@Entity
public class ForgeAppConfigurationStored implements Serializable {
    private static final long serialVersionUID = 42L;
    
    @Id    
    private final String host;
    /**
     * Holds ciphertext, never the plain URL; write it only through the constructor or setUrl so
     * getUrl can decrypt it.
     */
    private String url;
    
    private boolean enabled;
    
    /**
     * Leaves url null and enabled false; only the two-argument constructor turns the entry on.
     */
    public ForgeAppConfigurationStored() {
        this.host = "";        
    }    

    public ForgeAppConfigurationStored(String host, String url) {
        this.host = host;
        this.url = GeneralStringEncryption.enc(url);
        this.enabled = true;
    }

    public String getHost() {
        return host;
    }

    public String getUrl() {
        return GeneralStringEncryption.dec(this.url);
    }

    public void setUrl(String url) {
        this.url = GeneralStringEncryption.enc(url);
    }
    
    public boolean isEnabled() {        
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
        
}
