package com.zenrelix.ascema.endpointcommon.domain.clouditems;

// cloud platform item: space in Confluence, drive in Google Drive, ...
public enum CloudItemType {
    /**
     * The order defines each constant's ordinal, so append new types rather than inserting them.
     */
    NONE,
    JIRA_PROJECT,
    JIRA_SECURITY_LEVEL,
    BITBUCKET_REPO,
    CONFLUENCE_SPACE,
    GOOGLE_DRIVE_LABELS,
    MIP_LABEL,
    JIRA_SERVICE_DESK,
}
