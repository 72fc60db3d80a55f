/*
 * Bundles a display name, a description and a list of WebPattern views into one serializable
 * group. The fields are final, but the list is stored and returned as given, so its contents can
 * still change through any other holder of it.
 */
package com.zenrelix.ascema.managerservice.rest.requests.pattern;

import java.io.Serializable;
import java.util.List;

public class PatternGroup implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final String displayName;
    private final String description;
    private final List<WebPattern> patterns;

    public PatternGroup(
            String displayName, String description, List<WebPattern> patterns)
    {
        this.displayName = displayName;
        this.description = description;
        this.patterns = patterns;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public List<WebPattern> getPatterns()
    {
        return patterns;
    }
}
