package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

/**
 * Receives each Jira item the project iterators find: an issue's text, a comment, its history or
 * an attached file, or a workflow of the project (with a null issue).
 */
public interface IJiraIterationCallback extends IIterationErrorsCallback {

    /**
     * @param email whom the item is matched and reported under, e.g. the author's e-mail
     * @param onlySearchFileNamePatterns whether only the name of an attached file is matched
     * @param rest the open connection, for further calls
     */
    void callback(Issue issue, JiraFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraRest rest);
}
