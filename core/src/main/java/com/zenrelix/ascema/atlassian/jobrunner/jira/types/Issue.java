package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Jira issue as the REST API gives it: id and key at the top, the rest under "fields". Missing
 * fields read as "".
 */
public class Issue implements Serializable {

    /**
     * Serialized issues carry this value; changing it stops instances serialized before the change
     * from loading.
     */
    private static final long serialVersionUID = 42L;

    private final String id;
    private final String key;
    private final String updated;
    private final Project project;

    public Issue(JSONObject obj) {
        id = obj.optString("id");
        key = obj.optString("key");
        JSONObject fields = obj.optJSONObject("fields");
        // Without a "fields" object, updated and project fall back to empty values instead of
        // failing on null.
        if (fields == null) {
            fields = new JSONObject();
        }
        updated = fields.optString("updated");
        JSONObject proj = fields.optJSONObject("project");
        // getProject never returns null; with no "project" field its id, key and name are all "".
        project = new Project(proj == null ? new JSONObject() : proj);
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * When the issue was last changed, as the server wrote it (ISO 8601 with an offset).
     */
    public String getUpdated() {
        return updated;
    }

    public Project getProject() {
        return project;
    }

    /**
     * The project an issue belongs to (its "project" field).
     */
    public static class Project implements Serializable, IProjectKey {

        private static final long serialVersionUID = 42L;

        private final String id;
        private final String key;
        private final String name;

        Project(JSONObject obj) {
            id = obj.optString("id");
            key = obj.optString("key");
            name = obj.optString("name");
        }

        public String getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }
}
