/*
 * Embeddable host-and-path pair that converts to HostAndPath and sorts by its text.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class SavedPath implements Serializable, Comparable<SavedPath> {

    private static final long serialVersionUID = 42L;    

    private final String host;
    private final String path;

    /**
     * Both final fields must be assigned here, so the no-arg form uses empty strings.
     */
    public SavedPath() {
        path = "";
        host = "";
    }
    
    public SavedPath(String host, String path) {
        this.host = host;
        this.path = path;
    }
    
    public String getPath() {
        return path;
    }

    public String getHost() {
        return host;
    }
    
    public HostAndPath toHostAndPath() {
        return new HostAndPath(host,path);
    }
        
    /**
     * Orders by host and path joined into one string. For example, host "a" with path "/x" gives
     * "a/x", which sorts before host "b" with path "/a", which gives "b/a".
     */
    @Override
    public int compareTo(SavedPath o) {
        String s = host + path;
        String ss = o.host + o.path;
        return s.compareTo(ss);
    }

}
