/*
 * Holds the options for searching Confluence, Jira, Jira Service Management and Bitbucket as plain
 * serializable state. Four top-level flags switch each product on. Finer flags under each product,
 * the all-versus-specific selections and the Bitbucket history window refine what is searched once
 * a product is on. The constructor sets the defaults; every other member is a direct getter or
 * setter with no validation or cross-field checks, so callers must keep related fields consistent.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.AlertingConfig;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

//************ Agent configuration **************


// configuration of the Atlassian search: Confluence, Jira, Jira Service Management and Bitbucket
public class AtlassianSearchConfiguration implements Serializable  {
    private static final long serialVersionUID = 1L;
    /**
     * The four product switches all start false (searchJira by its initializer, the others in the
     * constructor), so a new configuration searches no product until one is set.
     */
    boolean searchConfluence;           
    boolean searchJira = false;
    boolean searchBitbucket;
    boolean searchJiraServiceManagement;
    
    // Confluence Cloud
    private boolean searchPages;                                // confluence cloud pages
    private boolean searchBlog;                                 // confluence cloud blog posts
    private boolean searchConfluenceAttachments;                // confluence cloud attachments
    private boolean searchConfluenceComments;                   // confluence cloud comments
    private boolean searchAllSpaces;                            // in confluence cloud: search all spaces
    private Set<AtlassianSpace> specificSpaces;                 // confluence: list of spaces (if not all)
    private boolean searchAllVersions;

    // Jira         
    private boolean searchJiraHistory;                          // jira change history
    private boolean searchJiraIssues;                           // jira issues             
    private boolean searchJiraAttachments;                      // jira attachments
    private boolean searchJiraComments;                         // jira comments
    private boolean searchJiraWorkflows;                        // jira workflows

    private boolean searchAllProjects;                          // in jira: search all projects
    private Set<JiraProject> specificProjects;                  // jira: list of projects (if not all)

    // Jira Service Management    
    private boolean searchAllServiceDesks;                      // jira service management: search all service desks
    private Set<JiraServiceDesk> specificDesks;                  // jira service management: list of service desks (if not all)         
    /**
     * These three service desk flags are not assigned in the constructor and so start false,
     * unlike the Jira issue flags, which start true.
     */
    private boolean searchServiceDeskIssues;                    // jira: search service management issues
    private boolean searchServiceDeskComments;                  // jira: search service management comments
    private boolean searchServiceDeskAttachments;               // jira: search service management attachments

    // Bitbucket
    private boolean searchAllRepos;                             // in bitbucket: search all repos
    private Set<BitbucketRepo> specificRepos;                   // bitbucket: list of repos (if not all)
    private BitbucketHistoryType historyType;                   // history: current, ...
    private int historyDepth;                                   // history: depth
    /**
     * The from and to dates are only stored here; nothing in this class keeps from before to.
     */
    private LocalDateTime historyFromDateTime;                  // commit from date
    private LocalDateTime historyToDateTime;                    // commit to date    
        
    private boolean searchPullRequests;                         // search pull requests
    private boolean searchBitbucketComments;                    // search comments on PRs and code
    private boolean onlySearchDefaultBranch;                    // search the default branch
    

    private AlertingConfig alertConfig;                         // configuration for emails and notifications    

    /**
     * Sets the defaults: every product is off. The Jira issue, history, attachment and comment
     * flags are on but inert until searchJira is set. All spaces, projects, repos and desks are
     * selected, with empty specific sets. Bitbucket history is the current state with depth 1, on
     * the default branch only.
     */
    public AtlassianSearchConfiguration() {
        searchConfluence = false;
        searchBitbucket = false;
        searchJiraServiceManagement = false;
        searchPullRequests = false;
        
        // Confluence Cloud
        searchPages = false;                                    // confluence cloud pages
        searchConfluenceComments = false;                       // confluence cloud comments
        searchConfluenceAttachments = false;                    // confluence cloud attachments
        
        // Jira issues        
        searchJiraIssues = true;
        searchJiraHistory = true;
        searchJiraAttachments = true;
        searchJiraComments = true;
        searchJiraWorkflows = false;
        
        // Confluence spaces         
        searchBlog = false;
        searchAllSpaces = true;
        // Collections.emptySet() is immutable, so callers must replace the set through
        // setSpecificSpaces rather than add to the one the getter returns; the same holds for
        // projects, repos and desks.
        specificSpaces = Collections.emptySet();
        searchAllVersions = false;
        
        // Jira projects
        searchAllProjects = true;
        specificProjects = Collections.emptySet();       
        // Each new configuration gets its own AlertingConfig instance.
        alertConfig = new AlertingConfig();        

        // BitBucket repos
        searchAllRepos = true;
        specificRepos = Collections.emptySet();
        historyType = BitbucketHistoryType.CURRENT;
        // Both ends of the history window read the clock at construction time, so they start
        // equal, and instances built at different moments carry different values.
        historyFromDateTime = LocalDateTime.now();
        historyToDateTime = LocalDateTime.now();
        historyDepth = 1;
        onlySearchDefaultBranch = true;
        searchBitbucketComments = false;
        
        // Jira Service Management        
        searchAllServiceDesks = true;
        specificDesks = Collections.emptySet();  
    
    }
    
    /**
     * hasAtlassian reads this flag for the CONFLUENCE sub-type; the Confluence detail flags play
     * no part in that check.
     */
    public boolean isSearchConfluence() {
        return searchConfluence;
    }

    /**
     * hasAtlassian reads this flag when the agent has the JIRA sub-type; the Jira detail flags
     * have no effect on that check.
     */
    public boolean isSearchJira() {
        return searchJira;
    }

    public boolean isSearchBitbucket() {
        return searchBitbucket;
    }

    /**
     * hasAtlassian pairs this flag with the JIRA_SERVICE_MANAGEMENT sub-type.
     */
    public boolean isSearchJiraServiceManagement() {
        return searchJiraServiceManagement;
    }

    public void setSearchJiraServiceManagement(boolean searchJiraServiceManagement) {
        this.searchJiraServiceManagement = searchJiraServiceManagement;
    }    

    /**
     * Setting this alone turns Confluence on, but with the defaults pages, blog posts, attachments
     * and comments are all false.
     */
    public void setSearchConfluence(boolean searchConfluence) {
        this.searchConfluence = searchConfluence;
    }

    public void setSearchJira(boolean searchJira) {
        this.searchJira = searchJira;
    }

    /**
     * With the defaults, turning Bitbucket on covers all repos on the default branch with current
     * history, and leaves pull requests and Bitbucket comments off.
     */
    public void setSearchBitbucket(boolean searchBitbucket) {
        this.searchBitbucket = searchBitbucket;
    }
    
    public boolean isSearchPages() {
        return searchPages;
    }

    public void setSearchPages(boolean searchPages) {
        this.searchPages = searchPages;
    }

    public boolean isSearchBlog() {
        return searchBlog;
    }

    public void setSearchBlog(boolean searchBlog) {
        this.searchBlog = searchBlog;
    }

    public boolean isSearchConfluenceAttachments() {
        return searchConfluenceAttachments;
    }

    public void setSearchConfluenceAttachments(boolean searchConfluenceAttachments) {
        this.searchConfluenceAttachments = searchConfluenceAttachments;
    }
    
    public boolean isSearchConfluenceComments() {
        return searchConfluenceComments;
    }

    // Searches all spaces
    public boolean isSearchAllSpaces() {
        return searchAllSpaces;
    }

    /**
     * Independent of specificSpaces: turning this off neither fills nor checks the set.
     */
    public void setSearchAllSpaces(boolean searchAllSpaces) {
        this.searchAllSpaces = searchAllSpaces;
    }

    /**
     * Returns the stored set itself, not a copy, so changes made through it (when it is mutable)
     * show up in this configuration.
     */
    public Set<AtlassianSpace> getSpecificSpaces() {
        return specificSpaces;
    }

    /**
     * Stores the given reference as is; null is accepted and replaces the empty default.
     */
    public void setSpecificSpaces(Set<AtlassianSpace> specificSpaces) {
        this.specificSpaces = specificSpaces;
    } 

    public void setSearchConfluenceComments(boolean searchConfluenceComments) {
        this.searchConfluenceComments = searchConfluenceComments;
    }

    public boolean isSearchAllVersions() {
        return searchAllVersions;
    }

    public void setSearchAllVersions(boolean searchAllVersions) {
        this.searchAllVersions = searchAllVersions;
    }
    
    /**
     * Returns the live AlertingConfig, so callers can edit it in place.
     */
    public AlertingConfig getAlertConfig() {
        return alertConfig;
    }

    public void setAlertConfig(AlertingConfig alertConfig) {
        this.alertConfig = alertConfig;
    }

    public boolean isSearchJiraIssues() {
        return searchJiraIssues;
    }

    public void setSearchJiraIssues(boolean searchJiraIssues) {
        this.searchJiraIssues = searchJiraIssues;
    }

    public boolean isSearchAllProjects() {
        return searchAllProjects;
    }

    public void setSearchAllProjects(boolean searchAllProjects) {
        this.searchAllProjects = searchAllProjects;
    }

    /**
     * Like the other specific sets, the returned set is the stored one, and it stays the immutable
     * empty set until a setter replaces it.
     */
    public Set<JiraProject> getSpecificProjects() {
        return specificProjects;
    }

    /**
     * Setting projects does not clear searchAllProjects; the two are independent fields.
     */
    public void setSpecificProjects(Set<JiraProject> specificProjects) {
        this.specificProjects = specificProjects;
    }
   
    public boolean isSearchJiraAttachments() {
        return searchJiraAttachments;
    }

    public void setSearchJiraAttachments(boolean searchJiraAttachments) {
        this.searchJiraAttachments = searchJiraAttachments;
    }

    public boolean isSearchJiraHistory() {
        return searchJiraHistory;
    }

    public void setSearchJiraHistory(boolean searchJiraHistory) {
        this.searchJiraHistory = searchJiraHistory;
    }    
    
    public boolean isSearchJiraComments() {
        return searchJiraComments;
    }

    public void setSearchJiraComments(boolean searchJiraComments) {
        this.searchJiraComments = searchJiraComments;
    }

    /**
     * Workflows are the only Jira detail flag that defaults to false.
     */
    public boolean isSearchJiraWorkflows() {
        return searchJiraWorkflows;
    }

    public void setSearchJiraWorkflows(boolean searchJiraWorkflows) {
        this.searchJiraWorkflows = searchJiraWorkflows;
    }        

    public boolean isSearchAllRepos() {
        return searchAllRepos;
    }

    public void setSearchAllRepos(boolean searchAllRepos) {
        this.searchAllRepos = searchAllRepos;
    }

    public Set<BitbucketRepo> getSpecificRepos() {
        return specificRepos;
    }

    public void setSpecificRepos(Set<BitbucketRepo> specificRepos) {
        this.specificRepos = specificRepos;
    }

    public BitbucketHistoryType getHistoryType() {
        return historyType;
    }

    /**
     * Setting a type does not adjust the depth or the date window, which keep their own values.
     */
    public void setHistoryType(BitbucketHistoryType historyType) {
        this.historyType = historyType;
    }   

    public int getHistoryDepth() {
        return historyDepth;
    }

    /**
     * No range check; zero or negative depths are stored as given.
     */
    public void setHistoryDepth(int historyDepth) {
        this.historyDepth = historyDepth;
    }

    public LocalDateTime getHistoryFromDateTime() {
        return historyFromDateTime;
    }

    public void setHistoryFromDateTime(LocalDateTime historyFromDateTime) {
        this.historyFromDateTime = historyFromDateTime;
    }

    public LocalDateTime getHistoryToDateTime() {
        return historyToDateTime;
    }

    public void setHistoryToDateTime(LocalDateTime historyToDateTime) {
        this.historyToDateTime = historyToDateTime;
    }
    
    public boolean isSearchBitbucketComments() {
        return searchBitbucketComments;
    }

    public void setSearchBitbucketComments(boolean searchBitbucketComments) {
        this.searchBitbucketComments = searchBitbucketComments;
    }

    public boolean isSearchPullRequests() {
        return searchPullRequests;
    }

    public void setSearchPullRequests(boolean searchPullRequests) {
        this.searchPullRequests = searchPullRequests;
    }
    
    public boolean isOnlySearchDefaultBranch() {
        return onlySearchDefaultBranch;
    }

    public void setOnlySearchDefaultBranch(boolean onlySearchDefaultBranch) {
        this.onlySearchDefaultBranch = onlySearchDefaultBranch;
    }

    public boolean isSearchAllServiceDesks() {
        return searchAllServiceDesks;
    }

    /**
     * Defaults to true, with an empty specificDesks set.
     */
    public void setSearchAllServiceDesks(boolean searchAllServiceDesks) {
        this.searchAllServiceDesks = searchAllServiceDesks;
    }

    public Set<JiraServiceDesk> getSpecificDesks() {
        return specificDesks;
    }

    public void setSpecificDesks(Set<JiraServiceDesk> specificDesks) {
        this.specificDesks = specificDesks;
    }

    /**
     * Left false by default, so turning service management on alone selects all desks but none of
     * issues, comments or attachments.
     */
    public boolean isSearchServiceDeskIssues() {
        return searchServiceDeskIssues;
    }

    public void setSearchServiceDeskIssues(boolean searchServiceDeskIssues) {
        this.searchServiceDeskIssues = searchServiceDeskIssues;
    }
    
 
    public boolean isSearchServiceDeskComments() {
        return searchServiceDeskComments;
    }

    public void setSearchServiceDeskComments(boolean searchServiceDeskComments) {
        this.searchServiceDeskComments = searchServiceDeskComments;
    }   

    public boolean isSearchServiceDeskAttachments() {
        return searchServiceDeskAttachments;
    }

    public void setSearchServiceDeskAttachments(boolean searchServiceDeskAttachments) {
        this.searchServiceDeskAttachments = searchServiceDeskAttachments;
    }

}
