package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;

import java.util.Optional;
import java.util.Set;

/**
 * A search configuration split into one optional part per platform, so a job can be routed to the
 * devices that have a part to run.
 */
public interface IRouteableSearchConfig {

    /**
     * True if one of the agent's Atlassian products has its search switched on.
     */
    boolean hasAtlassian(Set<PlatformSubType> agentSubTypes);

    Optional<RTEndpointSearchConfiguration> getEndpointRTConfig();

    Optional<O365SearchConfiguration> getO365Config();

    Optional<AlfrescoSearchConfiguration> getAlfrescoConfig();

    Optional<AtlassianSearchConfiguration> getAtlassianConfig();

    Optional<GoogleSearchConfiguration> getGoogleConfig();

    Optional<EndpointSearchConfiguration> getEndpointSearchConfig();

    /**
     * True if there is an endpoint part, either a folder search or a real-time one.
     */
    default boolean hasAnyEndpointSearch() {
        // Either kind of endpoint part counts, so a device of type ENDPOINT or FILESERVER gets the
        // job for either.
        return getEndpointSearchConfig().isPresent() || getEndpointRTConfig().isPresent();
    }

    default boolean hasAlfresco() {
        return getAlfrescoConfig().isPresent();
    }

    default boolean hasO365() {
        return getO365Config().isPresent();
    }

    default boolean hasGoogle() {
        return getGoogleConfig().isPresent();
    }

    /**
     * True if there is an Atlassian part, whichever of its products it searches.
     */
    default boolean hasAnyAtlassian() {
        return getAtlassianConfig().isPresent();
    }

    /**
     * True if there is a part a device of this type runs: endpoints and file servers run the
     * endpoint part, each cloud type its own platform part.
     */
    default boolean hasConfigForDeviceType(DeviceType type) {
        // A null type throws NullPointerException here.
        switch (type) {
            case ENDPOINT:
            case FILESERVER:
                return hasAnyEndpointSearch();
            case ALFRESCO:
                return getAlfrescoConfig().isPresent();
            case O365:
                return getO365Config().isPresent();
            case GOOGLE:
                return getGoogleConfig().isPresent();
            case ATLASSIAN:
                // This checks presence alone; jobIsForDeviceType adds the check on the agent's
                // Atlassian products.
                return getAtlassianConfig().isPresent();
            // Any other device type gets no job, so a new DeviceType needs its own case here to be
            // routed.
            default:
                return false;
        }
    }

    /**
     * True if a job with this configuration is sent to a device of this type. An Atlassian device
     * must also have one of its products searched.
     */
    default boolean jobIsForDeviceType(DeviceType type, Set<PlatformSubType> subTypes) {
        if (!hasConfigForDeviceType(type)) {
            return false;
        }
        // hasAtlassian is called only for ATLASSIAN, so subTypes is not read for other types.
        // Example: an Atlassian part where none of the agent's products has its search on gives
        // false.
        return type != DeviceType.ATLASSIAN || hasAtlassian(subTypes);
    }
}
