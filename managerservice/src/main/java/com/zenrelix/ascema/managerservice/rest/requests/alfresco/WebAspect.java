/*
 * Wraps an Aspect for the REST layer, adding the host name it came from and a list of child
 * aspects that addChild fills, so callers can nest aspects into a tree.
 */
package com.zenrelix.ascema.managerservice.rest.requests.alfresco;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.Aspect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebAspect implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String displayName;
    private final String description;
    /**
     * The reference is final but the list is mutable: it starts empty, grows through addChild, and
     * getChildren hands out this same list, so changes made through it show in this aspect.
     */
    private final List<WebAspect> children;
    private final String hostname;

    public WebAspect(Aspect asp, String hostname)
    {
        this.id = asp.getId();
        this.description = asp.getDescription();
        this.displayName = asp.getDisplayName();
        this.children = new ArrayList<>();
        this.hostname = hostname;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public List<WebAspect> getChildren() {
        return children;
    }

    public String getHostname() {
        return hostname;
    }

    public void addChild(WebAspect a)
    {
        this.children.add(a);
    }
}
