/*
 * Bundles the per-platform search configurations (local endpoint search, Office 365, Alfresco,
 * Atlassian, Google) with one common filter. Any part may be null. The IRouteableSearchConfig
 * methods expose each part as an Optional that is empty when the part is null, and hasAtlassian
 * decides from the agent's Atlassian sub-types whether the Atlassian part applies. No real-time
 * endpoint configuration is held here, so its accessor is always empty.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

//************ Agent top level configuration **************
// endpoint configuration 
public class UnifiedSearchConfiguration implements Serializable, IRouteableSearchConfig {
    private static final long serialVersionUID = 1L;
    
    /**
     * All parts start null, so after the no-argument constructor every Optional accessor is empty
     * and hasAtlassian returns false.
     */
    private EndpointSearchConfiguration search = null;
    private O365SearchConfiguration o365 = null;
    private AlfrescoSearchConfiguration alfresco = null;
    private AtlassianSearchConfiguration atlassian = null;
    private GoogleSearchConfiguration google = null;
    
    private SearchFilterCommon commonFilter = null;
    
    // CTOR
    public UnifiedSearchConfiguration() {       
        
    }

    // CTOR
    public UnifiedSearchConfiguration(SearchFilterCommon common, EndpointSearchConfiguration search, O365SearchConfiguration o365,
                            AlfrescoSearchConfiguration alfresco, AtlassianSearchConfiguration atlassian,
                            GoogleSearchConfiguration google) {
        // Each argument is stored as given, including nulls.
        this.search = search;
        this.alfresco = alfresco;
        this.o365 = o365;
        this.atlassian = atlassian;
        this.google = google;
        this.commonFilter = common;
    }

    public SearchFilterCommon getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(SearchFilterCommon commonFilter) {
        this.commonFilter = commonFilter;
    }    

    // Sets the not-changed-before date on the common filter
    public void setNotChangedBefore(LocalDate date) {      
        // Throws NullPointerException if no common filter has been set, as after the no-argument
        // constructor; call setCommonFilter first.
        commonFilter.setNotChangedBefore(date);  
    }
    
    public EndpointSearchConfiguration getSearch() {
        return search;
    }

    public void setSearch(EndpointSearchConfiguration search) {
        this.search = search;
    }

    public O365SearchConfiguration getO365() {
        return o365;
    }

    public void setO365(O365SearchConfiguration o365) {
        this.o365 = o365;
    }

    public AlfrescoSearchConfiguration getAlfresco() {
        return alfresco;
    }

    public void setAlfresco(AlfrescoSearchConfiguration alfresco) {
        this.alfresco = alfresco;
    }

    public AtlassianSearchConfiguration getAtlassian() {
        return atlassian;
    }

    public void setAtlassian(AtlassianSearchConfiguration atlassian) {
        this.atlassian = atlassian;
    }
    
    @Override
    public boolean hasAtlassian(Set<PlatformSubType> agentSubTypes) {
        if (atlassian == null) {
            return false;
        }
        
        // Returns true on the first sub-type whose matching product flag is on. For example,
        // sub-types {JIRA, CONFLUENCE} with only searchConfluence set give true on CONFLUENCE. An
        // empty set, or {JIRA} with searchJira false, gives false.
        for (PlatformSubType sub : agentSubTypes) {
            if (sub.equals(PlatformSubType.BITBUCKET) && atlassian.isSearchBitbucket()) {
                return true;
            }
            
            if (sub.equals(PlatformSubType.JIRA) && atlassian.isSearchJira()) {
                return true;
            }
            
            if (sub.equals(PlatformSubType.CONFLUENCE) && atlassian.isSearchConfluence()) {
                return true;
            }
            
            if (sub.equals(PlatformSubType.JIRA_SERVICE_MANAGEMENT) && atlassian.isSearchJiraServiceManagement()) {
                return true;
            }            
        }
        
        return false;
    }


    public GoogleSearchConfiguration getGoogle() {
        return google;
    }

    public void setGoogle(GoogleSearchConfiguration google) {
        this.google = google;
    }

    @Override
    public Optional<RTEndpointSearchConfiguration> getEndpointRTConfig() {
        // Always empty, because this class holds no RTEndpointSearchConfiguration.
        return Optional.empty();
    }

    @Override
    public Optional<O365SearchConfiguration> getO365Config() {
        // Optional.of needs a non-null value, hence the null check before wrapping; the same
        // pattern repeats for each platform below.
        if (o365 != null) {
            return Optional.of(o365);
        }
        
        return Optional.empty();
    }

    @Override
    public Optional<AlfrescoSearchConfiguration> getAlfrescoConfig() {
        if (alfresco != null) {
            return Optional.of(alfresco);
        }
        
        return Optional.empty();
    }

    @Override
    public Optional<AtlassianSearchConfiguration> getAtlassianConfig() {
        if (atlassian != null) {
            return Optional.of(atlassian);
        }
        
        return Optional.empty();
    }

    @Override
    public Optional<GoogleSearchConfiguration> getGoogleConfig() {
        if (google != null) {
            return Optional.of(google);
        }
        
        return Optional.empty();
    }

    @Override
    public Optional<EndpointSearchConfiguration> getEndpointSearchConfig() {
        if (search != null) {
            return Optional.of(search);
        }
        
        return Optional.empty();
    }
}
