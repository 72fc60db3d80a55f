/*
 * Holds the web interface's SSL switch, ports, key store alias and passwords in a mutable,
 * serializable form. fromSettingsFile fills one from a SettingsFile. Every field also has a
 * setter, so an instance can be built field by field.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managercore.settings.SettingsFile;

import java.io.Serializable;

public class UISSLSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean useSSL = false;
    private int sslPort = 0;
    private int uiPort = 0;
    private String keyStorePassword = null;
    private String keyPassword = null;
    private String alias = null;
    /**
     * A mask of asterisks that fromSettingsFile puts in both password fields in place of real
     * passwords.
     */
    public static final String DUMMY_PWD = "*****";

    /**
     * Reads the SSL flag, SSL port, plain UI port and key store alias from the settings, but never
     * reads passwords from them. Both password fields are set to DUMMY_PWD, so the returned object
     * carries no stored password.
     */
    public static UISSLSettings fromSettingsFile(final SettingsFile settings) {
        UISSLSettings ret = new UISSLSettings();
        ret.setUseSSL(settings.getUISSL());
        ret.setKeyPassword(DUMMY_PWD);
        ret.setKeyStorePassword(DUMMY_PWD);
        ret.setSslPort(settings.getUISSLPort());
        ret.setUiPort(settings.getUIPort());
        ret.setAlias(settings.getUISSLKeyStoreAlias());
        return ret;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public int getSslPort() {
        return sslPort;
    }

    public void setSslPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public int getUiPort() {
        return uiPort;
    }

    public void setUiPort(int uiPort) {
        this.uiPort = uiPort;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
