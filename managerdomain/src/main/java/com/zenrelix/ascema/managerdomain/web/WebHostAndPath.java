package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * Web form of a host and a path on it, read from request JSON with Gson or Jackson.
 */
public class WebHostAndPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;
    private String path;

    /**
     * The no-arg constructor and setters let Jackson bind by property. Gson sets the fields
     * directly and needs neither.
     */
    public WebHostAndPath() {
    }

    public WebHostAndPath(String host, String path) {
        this.host = host;
        this.path = path;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
