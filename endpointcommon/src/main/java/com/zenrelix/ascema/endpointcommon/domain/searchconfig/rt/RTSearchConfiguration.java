/*
 * Bundles the per-platform search settings of an RT search with a shared common filter, and
 * exposes them to routing code through IRouteableSearchConfig. Each platform part may be null. Its
 * get...Config method returns an Optional that is empty exactly when the field is null, while the
 * plain getters return the raw field. hasAtlassian matches the Atlassian part's per-product flags
 * against an agent's platform sub types to decide whether this configuration concerns that agent.
 * The fields are plain mutable state set by the constructor or setters, with no copying or
 * validation.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

/**
 * Full RT configuration, with one optional part per platform.
 *
 */
public class RTSearchConfiguration implements Serializable, IRouteableSearchConfig {
  private static final long serialVersionUID = 1L;
  
  /**
   * Every part starts as null, meaning that platform is not searched, and the no-arg constructor
   * leaves them that way.
   */
  private RTEndpointSearchConfiguration endpoint = null;
  private O365SearchConfiguration o365 = null;
  private AlfrescoSearchConfiguration alfresco = null;
  private AtlassianSearchConfiguration atlassian = null;
  private GoogleSearchConfiguration google = null;
  private SearchFilterCommon common = null;

  public RTSearchConfiguration() {
  }

  /**
   * The parameter order differs from the field order: the first argument is the common filter and
   * the second, search, becomes the endpoint part.
   */
  public RTSearchConfiguration(SearchFilterCommon common, RTEndpointSearchConfiguration search, O365SearchConfiguration o365,
          AlfrescoSearchConfiguration alfresco, AtlassianSearchConfiguration atlassian, GoogleSearchConfiguration google) {
    this.endpoint = search;
    this.alfresco = alfresco;
    this.o365 = o365;
    this.atlassian = atlassian;
    this.google = google;
    this.common = common;
  }

  public SearchFilterCommon getCommon() {
    return common;
  }

  /**
   * @param commonFilter the common filter to set
   */
  public void setCommon(SearchFilterCommon commonFilter) {
    this.common = commonFilter;
  }

  /**
   * Delegates to the common filter, so setCommon or the full constructor must already have
   * supplied a non-null one; otherwise this throws NullPointerException.
   */
  public void setNotChangedBefore(LocalDate date) {
    this.common.setNotChangedBefore(date);
  }

  /**
   * @return the search
   */
  public RTEndpointSearchConfiguration getEndpoint() {
    return endpoint;
  }

  /**
   * @param search the search to set
   */
  public void setSearch(RTEndpointSearchConfiguration search) {
    // Writes the endpoint field that getEndpoint and getEndpointRTConfig read.
    this.endpoint = search;
  }

  /**
   * @return the o365
   */
  public O365SearchConfiguration getO365() {
    return o365;
  }

  /**
   * @param o365 the o365 to set
   */
  public void setO365(O365SearchConfiguration o365) {
    this.o365 = o365;
  }

  /**
   * @return the alfresco
   */
  public AlfrescoSearchConfiguration getAlfresco() {
    return alfresco;
  }

  /**
   * @param alfresco the alfresco to set
   */
  public void setAlfresco(AlfrescoSearchConfiguration alfresco) {
    this.alfresco = alfresco;
  }

  /**
   * @return the atlassian
   */
  public AtlassianSearchConfiguration getAtlassian() {
    return atlassian;
  }

  /**
   * @param atlassian the atlassian to set
   */
  public void setAtlassian(AtlassianSearchConfiguration atlassian) {
    this.atlassian = atlassian;
  }
  
  /**
   * Helper method to quickly check if configuration searches Bitbucket, Jira, Confluence
   * or Jira Service Management on any of the agent's platforms.
   * 
   * @param agentSubTypes platforms of the agent
   * @return true if any of them is searched
   */
  @Override
  public boolean hasAtlassian(Set<PlatformSubType> agentSubTypes) {
    // Without an Atlassian part nothing is searched, whatever the agent's platforms.
    if(atlassian == null) return false;
    
    // Returns on the first agent sub type whose matching product flag is on; an empty set, or sub
    // types other than these four, end in false. Example: an agent with {JIRA, CONFLUENCE} and
    // only searchConfluence on fails the JIRA check, passes the CONFLUENCE one and returns true.
    for(PlatformSubType sub : agentSubTypes) {
      if(sub.equals(PlatformSubType.BITBUCKET) && atlassian.isSearchBitbucket()) return true;
      if(sub.equals(PlatformSubType.JIRA) && atlassian.isSearchJira()) return true;
      if(sub.equals(PlatformSubType.CONFLUENCE) && atlassian.isSearchConfluence()) return true;
      if(sub.equals(PlatformSubType.JIRA_SERVICE_MANAGEMENT) && atlassian.isSearchJiraServiceManagement()) return true;
    }
    
    return false;
  }

  /**
   * @return the google
   */
  public GoogleSearchConfiguration getGoogle() {
    return google;
  }

  /**
   * @param google the google to set
   */
  public void setGoogle(GoogleSearchConfiguration google) {
    this.google = google;
  }
  
  @Override
  public Optional<RTEndpointSearchConfiguration> getEndpointRTConfig() {
    // Equivalent to Optional.ofNullable(endpoint); the four getters below follow the same pattern
    // for their own field.
    if(endpoint != null) {
      return Optional.of(endpoint);
    }
    return Optional.empty();
  }

  @Override
  public Optional<O365SearchConfiguration> getO365Config() {
    if(o365 != null) {
      return Optional.of(o365);
    }
    return Optional.empty();
  }

  @Override
  public Optional<AlfrescoSearchConfiguration> getAlfrescoConfig() {
    if(alfresco != null) {
      return Optional.of(alfresco);
    }
    return Optional.empty();
  }

  @Override
  public Optional<AtlassianSearchConfiguration> getAtlassianConfig() {
    if(atlassian != null) {
      return Optional.of(atlassian);
    }
    return Optional.empty();
  }

  @Override
  public Optional<GoogleSearchConfiguration> getGoogleConfig() {
    if(google != null) {
      return Optional.of(google);
    }
    return Optional.empty();
  }

  @Override
  public Optional<EndpointSearchConfiguration> getEndpointSearchConfig() {
    // Always empty: the endpoint part is exposed only through getEndpointRTConfig, never as a
    // plain EndpointSearchConfiguration.
    return Optional.empty();
  }
}
