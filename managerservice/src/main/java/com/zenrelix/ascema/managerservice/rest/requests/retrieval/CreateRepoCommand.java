/*
 * Carries the fields of a request to create a repository: the task instance, a parent
 * sub-repository task id, a name, a list of repo paths and a select-all flag. The class has only
 * the implicit no-arg constructor and setters, so it is filled one field at a time.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import java.io.Serializable;

public class CreateRepoCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String instanceId;

    private String parentSubRepoTaskId;

    private String name;

    /**
     * The getter and setter hand over the array itself, so changes made through either side are
     * shared.
     */
    private String[] repoPaths;

    private boolean selectAll;


    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getParentSubRepoTaskId() {
        return parentSubRepoTaskId;
    }

    public void setParentSubRepoTaskId(String parentSubRepoTaskId) {
        this.parentSubRepoTaskId = parentSubRepoTaskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getRepoPaths() {
        return repoPaths;
    }

    public void setRepoPaths(String[] repoPaths) {
        this.repoPaths = repoPaths;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

}
