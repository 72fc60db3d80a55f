/*
 * Carries one kind of cloud-platform object list in a message tagged CLOUD_PLATFORM_OBJECTS.
 * Callers pick the static factory for the kind they hold. Each factory fills exactly one of the
 * seven fields through the package-private constructor and leaves the other six null. A reader
 * learns what the message carries by checking which getter returns non-null, and the getters hand
 * back the stored references as they were passed in.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;

import java.util.List;

public class CloudPlatformTypes  extends BaseMessage{
    private static final long serialVersionUID = 42L;
    private final CloudUsersAndGroups usersAndGroups;
    private final List<JiraProject> projects;
    private final List<AtlassianSpace> spaces;
    private final List<BitbucketRepo> repos;
    private final List<JiraIssueSecurityLevel> securitySchemes;
    private final List<GoogleDriveLabel> googleLabels;
    private final List<MIPLabel> mips;
            
    /**
     * fromMips, fromGoogleLabels and fromSecuritySchemes are declared to return BaseMessage, while
     * the other four factories return CloudPlatformTypes, so callers of these three must cast to
     * reach the getters.
     */
    public static BaseMessage fromMips(List<MIPLabel> mips) {
        return new CloudPlatformTypes(null, null, null, null, null, null, 
                mips);
    }
    public static BaseMessage fromGoogleLabels(List<GoogleDriveLabel> labels) {
        return new CloudPlatformTypes(null, null, null, null, null, labels,null);
    }
    public static BaseMessage fromSecuritySchemes(List<JiraIssueSecurityLevel> schemes) {
        return new CloudPlatformTypes(null, null, null, null,schemes,null,null);
    }
    public static CloudPlatformTypes fromUsersAndGroups(CloudUsersAndGroups ug) {
        return new CloudPlatformTypes(ug, null, null, null,null,null,null);
    }
    public static CloudPlatformTypes fromProjects(List<JiraProject> proj) {
        return new CloudPlatformTypes(null, proj, null, null,null,null,null);
    }
    public static CloudPlatformTypes fromSpaces(List<AtlassianSpace> spaces) {
        return new CloudPlatformTypes(null, null, spaces, null,null,null,null);
    }
    public static CloudPlatformTypes fromRepos(List<BitbucketRepo> repos) {
        return new CloudPlatformTypes(null, null, null, repos,null,null,null);
    }
    /**
     * Package-private, so code outside this package builds instances through the factories.
     * Argument order is users-and-groups, projects, spaces, repos, security schemes, Google
     * labels, MIP labels, which must match the positional nulls in each factory.
     */
    CloudPlatformTypes(CloudUsersAndGroups usersAndGroups, 
            List<JiraProject> projects, List<AtlassianSpace> spaces, List<BitbucketRepo> repos,
            List<JiraIssueSecurityLevel> schemes, List<GoogleDriveLabel> labels,
            List<MIPLabel> mips) {
        // Fixes the message type, so every instance is tagged CLOUD_PLATFORM_OBJECTS whichever
        // field it fills.
        super(AsyncMessageType.CLOUD_PLATFORM_OBJECTS);
        // Lists are stored without copying, so later changes a caller makes to a passed list show
        // through the getters.
        this.usersAndGroups = usersAndGroups;
        this.projects = projects;
        this.spaces = spaces;
        this.repos = repos;
        this.securitySchemes = schemes;
        this.googleLabels = labels;
        this.mips = mips;
    }

    public CloudUsersAndGroups getUsersAndGroups() {
        return usersAndGroups;
    }

    public List<JiraProject> getProjects() {
        return projects;
    }

    public List<AtlassianSpace> getSpaces() {
        return spaces;
    }

    public List<BitbucketRepo> getRepos() {
        return repos;
    }

    public List<JiraIssueSecurityLevel> getSecuritySchemes() {
        return securitySchemes;
    }

    public List<GoogleDriveLabel> getGoogleLabels() {
        return googleLabels;
    }

    public List<MIPLabel> getMips() {
        return mips;
    }
}
