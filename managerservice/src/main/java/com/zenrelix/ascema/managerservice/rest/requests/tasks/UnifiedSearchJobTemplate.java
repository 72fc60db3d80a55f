/*
 * Holds a search task template in the shape the website exchanges, and converts it back into the
 * domain UnifiedSearchConfiguration. The populating constructor unwraps the plan's SearchCommand
 * configuration into web filter objects, one for each search source plus the common filter, and
 * copies the duration and ignore-path settings, while SearchTemplateBase receives the shared plan
 * data. Setters let the web layer replace any filter, and toConfig then turns whichever filters
 * are present back into configuration objects, leaving absent ones null. The no-argument
 * constructor leaves every filter null, so toConfig on such an instance yields a configuration
 * whose parts are all null.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.SearchFilter;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.AlfrescoSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.atlassian.AtlassianSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.google.GoogleSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.o365.O365SearchFilter;

import java.io.Serializable;
import java.time.Instant;

/**
 * Search job as viewed from the website
 */
public class UnifiedSearchJobTemplate extends SearchTemplateBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private SearchFilterCommonWeb commonFilter;
    private SearchFilter searchFilter;
    private AlfrescoSearchFilter alfrescoFilter;
    private O365SearchFilter o365Filter;
    private AtlassianSearchFilter atlassianFilter;
    private GoogleSearchFilter googleFilter;
    /**
     * Copied from the plan for display; toConfig does not carry this field or the two below into
     * the configuration it builds.
     */
    private int lastDurationSeconds;
    private int maxDurationSeconds;
    private String actionIgnorePathsName;

    public UnifiedSearchJobTemplate() { }

    public UnifiedSearchJobTemplate(TaskTemplate plan,
                              SchedulingService scheduler,
                              PatternService patternService,
                              Instant lastRan
    )
    {
        // The plan's base command must be a SearchCommand, or this cast throws ClassCastException.
        // The cast is repeated on the next lines because Java requires the super call to come
        // first, before any local variable can hold the command.
        super(plan,scheduler, ((SearchCommand)plan.getBaseCommand()).getConfig().getCommonFilter(), lastRan);

        SearchCommand sc = (SearchCommand)plan.getBaseCommand();
        UnifiedSearchConfiguration config = sc.getConfig();

        // Unlike the instance view, the common filter is null-checked here, so a configuration
        // without one gives a template whose common filter is null, and toConfig then passes null
        // back.
        commonFilter = config.getCommonFilter()!=null ? new SearchFilterCommonWeb(config.getCommonFilter(), patternService) : null;

        // Each source filter exists only when the configuration includes that source; for example,
        // a configuration with only O365 set leaves the other four source fields null.
        searchFilter = config.getSearch()!=null ? new SearchFilter(config.getSearch()) : null;
        alfrescoFilter = config.getAlfresco()!=null ? new AlfrescoSearchFilter(config.getAlfresco()) : null;
        o365Filter = config.getO365()!=null ? new O365SearchFilter(config.getO365()) : null;
        googleFilter = config.getGoogle()!=null ? new GoogleSearchFilter(config.getGoogle()): null;
        atlassianFilter = config.getAtlassian()!=null ? new AtlassianSearchFilter(config.getAtlassian()): null;
        // Both durations are taken from the template plan itself, not from its search
        // configuration.
        lastDurationSeconds=plan.getLastDurationSeconds();
        maxDurationSeconds = plan.getMaxDurationSeconds();

        actionIgnorePathsName = plan.getActionIgnorePathsName();

    }

    public SearchFilterCommonWeb getCommonFilter() {
        return commonFilter;
    }

    public SearchFilter getSearchFilter() {
        return searchFilter;
    }

    public AlfrescoSearchFilter getAlfrescoFilter() {
        return alfrescoFilter;
    }

    public O365SearchFilter getO365Filter() {
        return o365Filter;
    }

    public AtlassianSearchFilter getAtlassianFilter() {
        return atlassianFilter;
    }

    public GoogleSearchFilter getGoogleFilter() {
        return googleFilter;
    }

    public int getLastDurationSeconds() {
        return lastDurationSeconds;
    }

    public int getMaxDurationSeconds() {
        return maxDurationSeconds;
    }

    public String getActionIgnorePathsName() {
        return actionIgnorePathsName;
    }

    /**
     * Convert this template to a unified search configuration
     */
    public UnifiedSearchConfiguration toConfig( FileExtensionStore fileExtManager,
                                                ContextWordStore contextWords,
                                                ClassificationLabelStore classStore
    )
    {
        // Each part starts null and is replaced only when the matching web filter is set, so
        // toConfig mirrors the constructor: a source left out of the template is also left out of
        // the resulting configuration.
        EndpointSearchConfiguration searchConfig = null;
        O365SearchConfiguration o365SearchConfig = null;
        AlfrescoSearchConfiguration alfrescoSearchConfig = null;
        AtlassianSearchConfiguration atlassianSearchConfig = null;
        GoogleSearchConfiguration googleConfig = null;
        SearchFilterCommon common = null;

        // The three stores are used only by the common filter's conversion; the source-specific
        // filters convert themselves without them.
        if (getCommonFilter() != null)
            common = getCommonFilter().toSearchFilterCommon(fileExtManager, contextWords,classStore);

        if (getSearchFilter() != null)
            searchConfig = getSearchFilter().toConfig();

        if (getO365Filter() != null)
            o365SearchConfig = getO365Filter().toConfig();

        if (getAlfrescoFilter() != null)
            alfrescoSearchConfig = getAlfrescoFilter().toConfig();

        if (getAtlassianFilter() !=null)
            atlassianSearchConfig = getAtlassianFilter().toConfig();

        if (getGoogleFilter() !=null)
            googleConfig = getGoogleFilter().toConfig();

        // The six parts are passed by position in the order common, endpoint search, O365,
        // Alfresco, Atlassian, Google, which differs from the field order in this class.
        UnifiedSearchConfiguration config=
                new UnifiedSearchConfiguration(common,searchConfig,o365SearchConfig,
                        alfrescoSearchConfig,atlassianSearchConfig,googleConfig);

        return config;

    }

    /**
     * Setters replace a filter as a whole; setting one to null removes that source from the next
     * toConfig result.
     */
    public void setCommonFilter(SearchFilterCommonWeb commonFilter) {
        this.commonFilter = commonFilter;
    }

    public void setSearchFilter(SearchFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public void setAlfrescoFilter(AlfrescoSearchFilter alfrescoFilter) {
        this.alfrescoFilter = alfrescoFilter;
    }

    public void setO365Filter(O365SearchFilter o365Filter) {
        this.o365Filter = o365Filter;
    }

    public void setAtlassianFilter(AtlassianSearchFilter atlassianFilter) {
        this.atlassianFilter = atlassianFilter;
    }

    public void setGoogleFilter(GoogleSearchFilter googleFilter) {
        this.googleFilter = googleFilter;
    }
}
