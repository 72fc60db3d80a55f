/*
 * Presents a stored search task template to the web UI and turns an edited one back into a unified
 * search configuration. The constructor treats the template's base command as a SearchCommand and
 * hands its common filter, the scheduler and the last run date to SearchTemplateBase. It then
 * wraps each present section of the configuration in its web filter type. Setters let the web
 * layer replace filters, and toConfig converts whatever sections are set back into a
 * UnifiedSearchConfiguration.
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
import java.util.Date;

/**
 * Search job template used for providing web view of the job template.
 *
 */
public class UnifiedSearchJobTemplate extends SearchTemplateBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the template's configuration has no common filter; toConfig then passes a null
	 * common section on.
	 */
	private SearchFilterCommonWeb commonFilter;
	private SearchFilter searchFilter;
	private AlfrescoSearchFilter alfrescoFilter;
	private O365SearchFilter o365Filter;
	private AtlassianSearchFilter atlassianFilter;
	private GoogleSearchFilter googleFilter;
	/**
	 * The two durations and the ignore-paths name are copied from the template at construction and
	 * do not flow back through toConfig.
	 */
	private int lastDurationSeconds;
	private int maxDurationSeconds;
	private String actionIgnorePathsName;
	
	/**
	 * Leaves every filter null; calling toConfig on such an object yields a configuration whose
	 * six sections are all null.
	 */
	public UnifiedSearchJobTemplate() {
		
	}

	
	/**
	 * The template's base command must be a SearchCommand; any other command type makes the cast
	 * throw ClassCastException before any field is set. The cast is repeated in the body because
	 * the super call has to come first.
	 */
	public UnifiedSearchJobTemplate(TaskTemplate plan, SchedulingService scheduler,
			PatternService patternService, Date lastRan) {
		super(plan, scheduler, ((SearchCommand)plan.getBaseCommand()).getConfig().getCommonFilter(), lastRan);
		SearchCommand sc = (SearchCommand)plan.getBaseCommand();
		UnifiedSearchConfiguration config = sc.getConfig();
		// Every section follows the same rule: wrapped when present, null when absent. The web
		// view therefore mirrors exactly which sources the template searches.
		this.commonFilter = config.getCommonFilter() != null ? new SearchFilterCommonWeb(config.getCommonFilter(), patternService) : null;
		this.searchFilter = config.getSearch() != null ? new SearchFilter(config.getSearch()) : null;
		this.alfrescoFilter = config.getAlfresco() != null ? new AlfrescoSearchFilter(config.getAlfresco()) : null;
		this.o365Filter = config.getO365() != null ? new O365SearchFilter(config.getO365()) : null;
		this.googleFilter = config.getGoogle() != null ? new GoogleSearchFilter(config.getGoogle()) : null;
		this.atlassianFilter = config.getAtlassian() != null ? new AtlassianSearchFilter(config.getAtlassian()) : null;
		this.lastDurationSeconds = plan.getLastDurationSeconds();
		this.maxDurationSeconds = plan.getMaxDurationSeconds();
		this.actionIgnorePathsName = plan.getActionIgnorePathsName();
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
	 * Rebuilds the configuration from the current web filters, so values changed through the
	 * setters are what end up in the result. Each source filter is converted with its own toConfig
	 * and stays null if the filter is null. For example, a template with only the common and O365
	 * filters set gives a configuration with those two sections and null for the other four.
	 */
	public UnifiedSearchConfiguration toConfig(FileExtensionStore fileExtManager,
			ContextWordStore contextWords, ClassificationLabelStore classStore) {
		EndpointSearchConfiguration searchConfig = null;
		O365SearchConfiguration o365SearchConfig = null;
		AlfrescoSearchConfiguration alfrescoSearchConfig = null;
		AtlassianSearchConfiguration atlassianSearchConfig = null;
		GoogleSearchConfiguration googleConfig = null;
		SearchFilterCommon common = null;
		// Only the common filter needs the file extension, context word and classification label
		// stores; the source filters convert without them.
		if (this.getCommonFilter() != null)
			common = this.getCommonFilter().toSearchFilterCommon(fileExtManager, contextWords, classStore);
		if (this.getSearchFilter() != null)
			searchConfig = this.getSearchFilter().toConfig();
		if (this.getO365Filter() != null)
			o365SearchConfig = this.getO365Filter().toConfig();
		if (this.getAlfrescoFilter() != null)
			alfrescoSearchConfig = this.getAlfrescoFilter().toConfig();
		if (this.getAtlassianFilter() != null)
			atlassianSearchConfig = this.getAtlassianFilter().toConfig();
		if (this.getGoogleFilter() != null)
			googleConfig = this.getGoogleFilter().toConfig();
		// Passed in the order common, endpoint, O365, Alfresco, Atlassian, Google. This differs
		// from the field order in this class, so keep it aligned when adding a source.
		UnifiedSearchConfiguration config = new UnifiedSearchConfiguration(common,
				searchConfig,
				o365SearchConfig,
				alfrescoSearchConfig,
				atlassianSearchConfig,
				googleConfig);
		return config;
	}


	/**
	 * Setters exist only for the filters, letting the web layer replace sections before toConfig
	 * is called.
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
