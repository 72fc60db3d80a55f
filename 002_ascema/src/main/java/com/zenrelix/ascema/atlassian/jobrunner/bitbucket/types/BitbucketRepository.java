package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import org.json.JSONObject;

/**
 * A Bitbucket repository. Cloud gives "full_name" ("workspace/slug") and its workspace;
 * on-prem gives the project instead, whose key stands in for the workspace. Missing fields read
 * as "".
 */
public class BitbucketRepository {

    private final String slug;
    private final String workspaceName;
    private final String fullName;

    public BitbucketRepository(JSONObject obj) {
        slug = obj.optString("slug");
        JSONObject workspace = obj.optJSONObject("workspace");
        JSONObject project = obj.optJSONObject("project");
        if (workspace != null) {
            workspaceName = workspace.optString("slug");
        } else if (project != null) {
            workspaceName = project.optString("key");
        } else {
            workspaceName = "";
        }
        fullName = obj.optString("full_name", workspaceName + "/" + slug);
    }

    public String getSlug() {
        return slug;
    }

    /**
     * The workspace (cloud) or project key (on-prem) the repository is in.
     */
    public String getWorkspaceName() {
        return workspaceName;
    }

    /**
     * "workspace/slug".
     */
    public String getFullName() {
        return fullName;
    }
}
