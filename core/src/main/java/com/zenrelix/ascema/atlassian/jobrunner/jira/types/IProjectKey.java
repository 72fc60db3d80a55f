/*
 * Exposes one key string, read through getKey, for implementing types.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

public interface IProjectKey {
    
    public String getKey();
    
}
