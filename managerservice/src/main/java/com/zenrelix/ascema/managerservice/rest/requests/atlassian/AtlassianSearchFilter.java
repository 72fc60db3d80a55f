/*
 * Holds the Confluence, Jira and Bitbucket search settings in a form a REST request can carry, and
 * converts them to and from AtlassianSearchConfiguration. The config constructor copies every
 * setting, wraps the alert settings in a WebAlertingConfig and turns the Bitbucket history type
 * enum into its ordinal int; toConfig reverses both steps into a new configuration. A no-argument
 * instance starts with false flags, zero numbers and null sets, dates and alert settings, and its
 * setters then fill them. Because toConfig dereferences the alert settings and indexes the history
 * type enum, both values must be valid before it runs.
 */
package com.zenrelix.ascema.managerservice.rest.requests.atlassian;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;
import com.zenrelix.ascema.managerdomain.web.WebAlertingConfig;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;

public class AtlassianSearchFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Top-level switch for each of the three products, copied to and from the config's searchJira,
     * searchConfluence and searchBitbucket.
     */
    boolean searchConfluence;
    boolean searchJira;
    boolean searchBitbucket;

    /**
     * Confluence flags; pages and blog map to the config's searchPages and searchBlog, so a rename
     * on either side must be matched in both the constructor and toConfig.
     */
    private boolean searchConfluencePages;
    private boolean searchConfluenceComments;
    private boolean searchConfluenceBlog;
    private boolean searchConfluenceAttachments;
    /**
     * searchAllSpaces and specificSpaces travel together; this class passes the set by reference
     * in both directions and never copies it.
     */
    private boolean searchAllSpaces;
    private Set<AtlassianSpace> specificSpaces;

    /**
     * Jira flags, each mapped one to one onto the config field of the same name.
     */
    private boolean searchJiraIssues;
    private boolean searchJiraAttachments;
    private boolean searchJiraComments;
    private boolean searchJiraWorkflows;
    private boolean searchJiraHistory;
    /**
     * As with the spaces pair, this class holds the project set by reference rather than copying
     * it.
     */
    private boolean searchAllProjects;
    private Set<JiraProject> specificProjects;

    /**
     * Bitbucket settings: repo scope, history, pull requests, comments and the default-branch
     * restriction.
     */
    private boolean searchAllRepos;
    private Set<BitbucketRepo> specificRepos;
    /**
     * Ordinal of BitbucketHistoryType kept as an int rather than the enum; the config constructor
     * and toConfig convert it in each direction.
     */
    private int historyType;
    /**
     * Passed through unchanged in both directions; this class applies no range check.
     */
    private int historyDepth;
    private boolean searchPullRequests;
    private boolean searchBitbucketComments;
    private boolean onlySearchDefaultBranch;

    /**
     * Serialized as text in the pattern shown, down to whole seconds; both dates pass unchanged to
     * the config's from and to date-time fields.
     */
    @JsonFormat( shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime historyFromDate;
    @JsonFormat( shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime historyToDate;

    /**
     * No setter in this class; in its own code only the config constructor assigns it.
     */
    private boolean searchAllVersions;

    /**
     * Web-side form of the alert settings. It stays null in a no-argument instance until
     * setAlertConfig runs, and toConfig calls toAlertingConfig on it, so it must be set first.
     */
    private WebAlertingConfig alertConfig;

    /**
     * Starts with every flag false, numbers zero and references null; a historyType of zero points
     * at BitbucketHistoryType's first constant.
     */
    public AtlassianSearchFilter()
    {

    }

    /**
     * Copies every setting from config, which must not be null; it is read once, so later changes
     * to its boolean and number fields do not reach this filter.
     */
    public AtlassianSearchFilter(AtlassianSearchConfiguration config)
    {
        this.searchJira = config.isSearchJira();
        this.searchConfluence = config.isSearchConfluence();
        this.searchBitbucket = config.isSearchBitbucket();
        this.searchConfluencePages = config.isSearchPages();
        this.searchConfluenceComments = config.isSearchConfluenceComments();
        this.searchConfluenceBlog = config.isSearchBlog();
        this.searchConfluenceAttachments = config.isSearchConfluenceAttachments();
        this.searchJiraAttachments = config.isSearchJiraAttachments();
        this.searchJiraComments = config.isSearchJiraComments();
        this.searchJiraWorkflows = config.isSearchJiraWorkflows();
        this.searchJiraIssues = config.isSearchJiraIssues();
        this.searchJiraHistory = config.isSearchJiraHistory();
        // Wraps the stored alert settings in a new WebAlertingConfig rather than keeping the
        // config's own object.
        this.alertConfig = new WebAlertingConfig(config.getAlertConfig());

        this.searchAllSpaces = config.isSearchAllSpaces();
        this.specificSpaces = config.getSpecificSpaces();
        this.searchAllProjects = config.isSearchAllProjects();
        this.specificProjects = config.getSpecificProjects();
        this.searchAllVersions = config.isSearchAllVersions();

        this.searchAllRepos = config.isSearchAllRepos();
        this.specificRepos = config.getSpecificRepos();
        // A missing history type falls back to CURRENT: when config.getHistoryType() is null the
        // field gets CURRENT's ordinal, and toConfig later turns that index back into CURRENT, so
        // a round trip fills in the default.
        this.historyType = config.getHistoryType() == null? BitbucketHistoryType.CURRENT.ordinal(): config.getHistoryType().ordinal();
        this.historyDepth = config.getHistoryDepth();
        this.historyFromDate = config.getHistoryFromDateTime();
        this.historyToDate = config.getHistoryToDateTime();
        this.searchPullRequests = config.isSearchPullRequests();
        this.searchBitbucketComments = config.isSearchBitbucketComments();
        this.onlySearchDefaultBranch = config.isOnlySearchDefaultBranch();

    }

    /**
     * Builds a new configuration from the current fields; apart from the alert settings and the
     * history type, every value is passed through unchanged.
     */
    public AtlassianSearchConfiguration toConfig()
    {
        AtlassianSearchConfiguration config = new AtlassianSearchConfiguration();
        config.setSearchJira(this.searchJira);
        config.setSearchConfluence(this.searchConfluence);
        config.setSearchBitbucket(this.searchBitbucket);
        config.setSearchPages(this.isSearchConfluencePages());
        config.setSearchConfluenceAttachments(this.isSearchConfluenceAttachments());
        config.setSearchConfluenceComments(this.isSearchConfluenceComments());
        config.setSearchBlog(this.isSearchConfluenceBlog());
        config.setSearchJiraAttachments(this.searchJiraAttachments);
        config.setSearchJiraComments(this.searchJiraComments);
        config.setSearchJiraWorkflows(this.searchJiraWorkflows);
        config.setSearchJiraIssues(this.searchJiraIssues);
        config.setSearchJiraHistory(this.searchJiraHistory);
        config.setSearchAllVersions(this.searchAllVersions);
        config.setSearchAllSpaces(this.isSearchAllSpaces());
        config.setSpecificSpaces(this.getSpecificSpaces());
        config.setSearchAllProjects(this.searchAllProjects);
        config.setSpecificProjects(this.specificProjects);
        config.setAlertConfig(this.alertConfig.toAlertingConfig());
        config.setSearchAllRepos(this.searchAllRepos);
        config.setSpecificRepos(this.specificRepos);
        // Reverse of the ordinal mapping: an index of 0 gives the first BitbucketHistoryType
        // constant and 1 the second; any index outside the enum's range throws
        // ArrayIndexOutOfBoundsException here.
        config.setHistoryType(BitbucketHistoryType.values()[this.historyType]);
        config.setHistoryDepth(this.historyDepth);
        config.setHistoryFromDateTime(this.historyFromDate);
        config.setHistoryToDateTime(this.historyToDate);
        config.setSearchPullRequests(this.searchPullRequests);
        config.setSearchBitbucketComments(this.searchBitbucketComments);
        config.setOnlySearchDefaultBranch(this.onlySearchDefaultBranch);

        return config;
    }

    public boolean isSearchConfluencePages() {
        return searchConfluencePages;
    }

    public void setSearchConfluencePages(boolean searchConfluencePages) {
        this.searchConfluencePages = searchConfluencePages;
    }

    public boolean isSearchConfluenceComments() {
        return searchConfluenceComments;
    }

    public void setSearchConfluenceComments(boolean searchConfluenceComments) {
        this.searchConfluenceComments = searchConfluenceComments;
    }

    public boolean isSearchConfluenceBlog() {
        return searchConfluenceBlog;
    }

    public void setSearchConfluenceBlog(boolean searchConfluenceBlog) {
        this.searchConfluenceBlog = searchConfluenceBlog;
    }

    public boolean isSearchConfluenceAttachments() {
        return searchConfluenceAttachments;
    }

    public void setSearchConfluenceAttachments(boolean searchConfluenceAttachments) {
        this.searchConfluenceAttachments = searchConfluenceAttachments;
    }

    public boolean isSearchAllSpaces() {
        return searchAllSpaces;
    }

    public void setSearchAllSpaces(boolean searchAllSpaces) {
        this.searchAllSpaces = searchAllSpaces;
    }

    /**
     * Returns the held set itself, so a caller's edits to it also change what toConfig hands on.
     */
    public Set<AtlassianSpace> getSpecificSpaces() {
        return specificSpaces;
    }

    public void setSpecificSpaces(Set<AtlassianSpace> specificSpaces) {
        this.specificSpaces = specificSpaces;
    }

    public boolean isSearchAllVersions() {
        return searchAllVersions;
    }


    /**
     * Returns the live wrapper; toConfig converts whatever it holds at call time.
     */
    public WebAlertingConfig getAlertConfig() {
        return alertConfig;
    }

    public void setAlertConfig(WebAlertingConfig alertConfig) {
        this.alertConfig = alertConfig;
    }

    public boolean isSearchJiraIssues() {
        return searchJiraIssues;
    }

    public void setSearchJiraIssues(boolean searchJiraIssues) {
        this.searchJiraIssues = searchJiraIssues;
    }

    public boolean isSearchJiraHistory() {
        return searchJiraHistory;
    }

    public void setSearchJiraHistory(boolean searchJiraHistory) {
        this.searchJiraHistory = searchJiraHistory;
    }

    public boolean isSearchJiraAttachments() {
        return searchJiraAttachments;
    }

    public void setSearchJiraAttachments(boolean searchJiraAttachments) {
        this.searchJiraAttachments = searchJiraAttachments;
    }

    public boolean isSearchJiraComments() {
        return searchJiraComments;
    }

    public void setSearchJiraComments(boolean searchJiraComments) {
        this.searchJiraComments = searchJiraComments;
    }

    public boolean isSearchJiraWorkflows() {
        return searchJiraWorkflows;
    }

    public void setSearchJiraWorkflows(boolean searchJiraWorkflows) {
        this.searchJiraWorkflows = searchJiraWorkflows;
    }

    public boolean isSearchAllProjects() {
        return searchAllProjects;
    }

    public void setSearchAllProjects(boolean searchAllProjects) {
        this.searchAllProjects = searchAllProjects;
    }

    public Set<JiraProject> getSpecificProjects() {
        return specificProjects;
    }

    public void setSpecificProjects(Set<JiraProject> specificProjects) {
        this.specificProjects = specificProjects;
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

    public int getHistoryType() {
        return historyType;
    }

    /**
     * Accepts any int; an out-of-range value is only caught when toConfig indexes the enum.
     */
    public void setHistoryType(int historyType) {
        this.historyType = historyType;
    }

    public int getHistoryDepth() {
        return historyDepth;
    }

    public void setHistoryDepth(int historyDepth) {
        this.historyDepth = historyDepth;
    }

    public LocalDateTime getHistoryFromDate() {
        return historyFromDate;
    }

    /**
     * Null is accepted and passed on to the config as is.
     */
    public void setHistoryFromDate(LocalDateTime historyFromDate) {
        this.historyFromDate = historyFromDate;
    }

    public LocalDateTime getHistoryToDate() {
        return historyToDate;
    }

    public void setHistoryToDate(LocalDateTime historyToDate) {
        this.historyToDate = historyToDate;
    }

    /**
     * Product switch; toConfig reads the field directly, so overriding this getter would not
     * change the converted value.
     */
    public boolean isSearchConfluence() {
        return searchConfluence;
    }

    public void setSearchConfluence(boolean searchConfluence) {
        this.searchConfluence = searchConfluence;
    }

    public boolean isSearchJira() {
        return searchJira;
    }

    public void setSearchJira(boolean searchJira) {
        this.searchJira = searchJira;
    }

    public boolean isSearchBitbucket() {
        return searchBitbucket;
    }

    public void setSearchBitbucket(boolean searchBitbucket) {
        this.searchBitbucket = searchBitbucket;
    }

    public boolean isSearchPullRequests() {
        return searchPullRequests;
    }

    public void setSearchPullRequests(boolean searchPullRequests) {
        this.searchPullRequests = searchPullRequests;
    }

    public boolean isSearchBitbucketComments() {
        return searchBitbucketComments;
    }

    public void setSearchBitbucketComments(boolean searchBitbucketComments) {
        this.searchBitbucketComments = searchBitbucketComments;
    }

    public boolean isOnlySearchDefaultBranch() {
        return onlySearchDefaultBranch;
    }

    /**
     * toConfig copies this to the config's onlySearchDefaultBranch along with the other Bitbucket
     * settings.
     */
    public void setOnlySearchDefaultBranch(boolean onlySearchDefaultBranch) {
        this.onlySearchDefaultBranch = onlySearchDefaultBranch;
    }

}
