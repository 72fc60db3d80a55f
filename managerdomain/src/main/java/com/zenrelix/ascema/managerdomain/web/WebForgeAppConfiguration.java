/*
 * Immutable serializable snapshot of a stored forge-app configuration, copying host, url and
 * enabled once at construction; config must be non-null and later changes to it are not reflected.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.ForgeAppConfigurationStored;

import java.io.Serializable;

public class WebForgeAppConfiguration implements Serializable {

    private static final long serialVersionUID = 1;

    private final String host;
    private final String url;
    private final boolean enabled;
    
    public WebForgeAppConfiguration(ForgeAppConfigurationStored config) {
        host = config.getHost();
        url = config.getUrl();
        enabled = config.isEnabled();
    }

    public String getHost() {
        return host;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }
}
