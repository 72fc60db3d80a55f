/*
 * Converts a real-time protection configuration to the form the web UI edits and back again. The
 * constructor wraps each part of an RTSearchConfiguration in its web filter type, and the pattern
 * service rebuilds the common filter's patterns for the UI. toRTProtectConfiguration goes the
 * other way, and the stores resolve context words and extension groups for the common part. The
 * round trip is not exact: a common filter built from a configuration holds no extension group
 * names, and a pattern the service can no longer rebuild is dropped.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.managerdomain.web.RTEndpointFilter;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.AlfrescoSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.atlassian.AtlassianSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.google.GoogleSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.o365.O365SearchFilter;

import java.io.Serializable;

/**
 * Web form of a real-time protection configuration ({@link RTSearchConfiguration}): the common
 * filter and one filter per platform. A platform whose filter is null is not protected.
 */
public class RTConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When null, the built configuration carries null for its common part as well, because no
     * default filter is put in its place.
     */
    private SearchFilterCommonWeb commonFilter;
    private RTEndpointFilter endpointFilter;
    private O365SearchFilter o365Filter;
    private AlfrescoSearchFilter alfrescoFilter;
    private AtlassianSearchFilter atlassianFilter;
    private GoogleSearchFilter googleFilter;

    /**
     * Leaves every filter null; the setters fill the fields in. A form where no setter is called
     * therefore turns into a configuration whose every part is null.
     */
    public RTConfig() {
    }

    /**
     * Each part of config is wrapped only when present, and an absent part stays null. config
     * itself is read without a null check. patternService is used only for the common filter.
     */
    public RTConfig(RTSearchConfiguration config, PatternService patternService) {
        commonFilter = config.getCommon() != null ? new SearchFilterCommonWeb(config.getCommon(), patternService) : null;
        endpointFilter = config.getEndpoint() != null ? new RTEndpointFilter(config.getEndpoint()) : null;
        o365Filter = config.getO365() != null ? new O365SearchFilter(config.getO365()) : null;
        alfrescoFilter = config.getAlfresco() != null ? new AlfrescoSearchFilter(config.getAlfresco()) : null;
        atlassianFilter = config.getAtlassian() != null ? new AtlassianSearchFilter(config.getAtlassian()) : null;
        googleFilter = config.getGoogle() != null ? new GoogleSearchFilter(config.getGoogle()) : null;
    }

    /**
     * Builds the configuration a real-time command carries; the stores resolve the common filter
     * as in {@link SearchFilterCommonWeb#toSearchFilterCommon}. Null filters stay null.
     */
    public RTSearchConfiguration toRTProtectConfiguration(FileExtensionStore fileExtManager,
            ContextWordStore contextWords, ClassificationLabelStore classStore) {
        // Only the common filter uses the stores. classStore is passed on, but
        // SearchFilterCommonWeb does not read it.
        SearchFilterCommon common = commonFilter != null
                ? commonFilter.toSearchFilterCommon(fileExtManager, contextWords, classStore) : null;
        // The endpoint part is converted by RTEndpointFilter's own method rather than a toConfig
        // like the other platforms.
        RTEndpointSearchConfiguration endpoint = endpointFilter != null
                ? endpointFilter.toRTEndpointSearchConfiguration() : null;
        O365SearchConfiguration o365 = o365Filter != null ? o365Filter.toConfig() : null;
        AlfrescoSearchConfiguration alfresco = alfrescoFilter != null ? alfrescoFilter.toConfig() : null;
        AtlassianSearchConfiguration atlassian = atlassianFilter != null ? atlassianFilter.toConfig() : null;
        GoogleSearchConfiguration google = googleFilter != null ? googleFilter.toConfig() : null;
        // The arguments follow the order in which the constructor above reads the getters: common,
        // endpoint, O365, Alfresco, Atlassian, Google. A new platform needs a field, a branch in
        // the constructor, a branch here and its place in this call.
        return new RTSearchConfiguration(common, endpoint, o365, alfresco, atlassian, google);
    }

    public SearchFilterCommonWeb getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(SearchFilterCommonWeb commonFilter) {
        this.commonFilter = commonFilter;
    }

    public RTEndpointFilter getEndpointFilter() {
        return endpointFilter;
    }

    public void setEndpointFilter(RTEndpointFilter endpointFilter) {
        this.endpointFilter = endpointFilter;
    }

    public O365SearchFilter getO365Filter() {
        return o365Filter;
    }

    public void setO365Filter(O365SearchFilter o365Filter) {
        this.o365Filter = o365Filter;
    }

    public AlfrescoSearchFilter getAlfrescoFilter() {
        return alfrescoFilter;
    }

    public void setAlfrescoFilter(AlfrescoSearchFilter alfrescoFilter) {
        this.alfrescoFilter = alfrescoFilter;
    }

    public AtlassianSearchFilter getAtlassianFilter() {
        return atlassianFilter;
    }

    public void setAtlassianFilter(AtlassianSearchFilter atlassianFilter) {
        this.atlassianFilter = atlassianFilter;
    }

    public GoogleSearchFilter getGoogleFilter() {
        return googleFilter;
    }

    public void setGoogleFilter(GoogleSearchFilter googleFilter) {
        this.googleFilter = googleFilter;
    }
}
