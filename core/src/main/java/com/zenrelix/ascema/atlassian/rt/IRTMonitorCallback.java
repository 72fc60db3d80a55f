/*
 * Callback contract between the Atlassian real-time monitor threads and their runner. It adds item
 * callbacks to the error, Confluence iteration and Bitbucket callbacks it extends. Each overload
 * receives one changed item with its file info and the data needed to match it and act on it.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.IBitbucketCallback;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.ISearchResultDecorator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.IConfluenceIterationCallback;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

public interface IRTMonitorCallback extends IIterationErrorsCallback, IConfluenceIterationCallback, IBitbucketCallback {
	
	/**
	 * A Jira issue with its file info, the author email, whether only file-name patterns are
	 * searched, and the REST client for actions.
	 */
	void callback(Issue issue, JiraFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraRest rest);
	
	/**
	 * A Service Management request; its client also reaches the Jira API, which is used to fetch
	 * the issue behind the request.
	 */
	void callback(SDRequest req, JSMFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraServiceManagementRest rest);
	
	/**
	 * A Confluence item with the actionator that applies actions, the parent id used as actionable
	 * id, and the REST client for user lookups.
	 */
	void callback(ConfluenceActionator actionator, ConfluenceFileInfo fi, IBaseConfluenceContent confluencecontent, String actionableparentId, boolean onlySearchFileNamePatterns, ConfluenceRestBase rest);
	
        /**
         * A Bitbucket file and the decorator applied to each result before sending.
         */
        void callback(BitbucketFileInfo fi, ISearchResultDecorator resultDecorator);
        
	boolean checkMetadataWhenDocumentIsEncrypted();

}
