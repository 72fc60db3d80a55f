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
    private final String defaultBranch;

    public BitbucketRepository(JSONObject obj) {
        slug = obj.optString("slug");
        JSONObject workspace = obj.optJSONObject("workspace");
        JSONObject project = obj.optJSONObject("project");
        // A cloud workspace takes precedence over a project when both are present. With neither,
        // the workspace is "".
        if (workspace != null) {
            workspaceName = workspace.optString("slug");
        } else if (project != null) {
            workspaceName = project.optString("key");
        } else {
            workspaceName = "";
        }
        // On-prem gives no "full_name", so it is built here: project key "PRJ" and slug "repo"
        // give "PRJ/repo". With no workspace or project it reads "/repo".
        fullName = obj.optString("full_name", workspaceName + "/" + slug);
        JSONObject mainbranch = obj.optJSONObject("mainbranch");
        // A repository without "mainbranch", which is every on-prem repository, gets "".
        defaultBranch = mainbranch == null ? "" : mainbranch.optString("name");
    }

    /**
     * The default branch's name as cloud gives it ("mainbranch"); "" when not known (on-prem).
     */
    public String getDefaultBranch() {
        return defaultBranch;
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
