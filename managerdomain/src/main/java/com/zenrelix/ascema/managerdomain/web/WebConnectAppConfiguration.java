/*
 * Immutable serializable snapshot of a stored connect-app configuration: the constructor copies
 * host, pwd and enabled once, so later changes to the stored object are not reflected.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.ConnectAppConfigurationStored;

import java.io.Serializable;

public class WebConnectAppConfiguration implements Serializable {

    private static final long serialVersionUID = 1;

    private final String host;
    private final String pwd;
    private final boolean enabled;
    
    public WebConnectAppConfiguration(ConnectAppConfigurationStored config) {
        // config must be non-null, since its getters are called directly.
        host = config.getHost();
        pwd = config.getPwd();
        enabled = config.isEnabled();
    }

    public String getHost() {
        return host;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
