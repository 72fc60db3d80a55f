package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import java.io.Serializable;

/**
 * Request for a zip of retrieved files, sent as JSON in a request parameter: either the whole
 * repository of a retrieval instance (or of one of its sub-searches) or the chosen files in it,
 * optionally encrypted with a password.
 */
public class DownloadZipCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The retrieval instance that owns the repository, and also owns subSearchId when that is set.
     */
    private String instanceId;
    /**
     * The sub-search whose repository is zipped; null or empty for the instance's own.
     */
    private String subSearchId;
    /**
     * True to zip every file of the repository; repoPaths is then not read.
     */
    private boolean selectAll;
    /**
     * Full paths of the files to zip; paths outside the repository are skipped.
     */
    private String[] repoPaths = new String[0];
    /**
     * Encryption is optional: usePassword switches it on, and password holds the text used then.
     */
    private boolean usePassword;
    private String password;

    public String getInstanceId() {
        return instanceId;
    }

    public String getSubSearchId() {
        return subSearchId;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public String[] getRepoPaths() {
        return repoPaths;
    }

    public boolean isUsePassword() {
        return usePassword;
    }

    public String getPassword() {
        return password;
    }
}
