/*
 * Holds one service desk parsed from JSON: its self link from "_links", id, project id, project
 * name and project key. Every value is a string and becomes "" when missing. Because it implements
 * IProjectKey, a ServiceDesk can be passed wherever an IProjectKey is expected, and getKey
 * supplies the project key.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IProjectKey;

import java.io.Serializable;

import org.json.JSONObject;

public class ServiceDesk implements Serializable, IProjectKey {
    private static final long serialVersionUID = 42L;
    
    private final String self;
    private final String id;
    private final String projectId;
    private final String projectName;
    private final String key;
   
    public ServiceDesk(JSONObject obj) {
        final JSONObject links = obj.optJSONObject("_links");
        if (links != null) {
            self = links.optString("self");
        } else {
            self = "";
        }
        
        id = obj.optString("id");
        projectId = obj.optString("projectId");
        projectName = obj.optString("projectName");
        // The JSON key "projectKey" is stored in key, which getKey returns.
        key = obj.optString("projectKey");
    }
    
    /**
     * @return the projectId
     */
    public String getProjectId() {
        return projectId;
    }
    
    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }
    
    /**
     * Implementation of the {@link IProjectKey} interface.
     * 
     * @return the project key
     */
    @Override
    public String getKey() {
        return key;
    }
    
    /**
     * @return the self
     */
    public String getSelf() {
        return self;
    }
    
    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * The key is printed under the label projectKey, matching its JSON name.
     */
    @Override
    public String toString() {
        return "ServiceDesk{" + "self=" + self
                + ", id=" + id
                + ", projectId=" + projectId
                + ", projectName=" + projectName
                + ", projectKey=" + key + '}';
    }
    
}
