package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * The mail server alert emails are sent through, as the settings page shows and sends it. The
 * password the UI is given is a placeholder; the stored one never leaves the manager.
 */
public class SMTPSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The text fields start as empty strings rather than null; only a setter given null makes one
     * null.
     */
    private String host = "";
    /**
     * There is no default port: it is 0 until set, and nothing here checks its range.
     */
    private int port;
    /**
     * "smtp" or "smtps"; it names the JavaMail properties used.
     */
    private String protocol = "smtp";
    /**
     * The two SSL flags are independent; nothing here stops both from being set at once.
     */
    private boolean useSSL;
    private boolean useStartSSL;
    /**
     * Blank user or password for a server without authentication.
     */
    private String user = "";
    private String pwd = "";
    private String fromEmail = "";
    /**
     * Addresses copied on every alert; empty for none.
     */
    private String ccEmail = "";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Any string is accepted; nothing here limits it to smtp or smtps.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isUseStartSSL() {
        return useStartSSL;
    }

    public void setUseStartSSL(boolean useStartSSL) {
        this.useStartSSL = useStartSSL;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getCcEmail() {
        return ccEmail;
    }

    public void setCcEmail(String ccEmail) {
        this.ccEmail = ccEmail;
    }
}
