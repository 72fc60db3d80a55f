/*
 * Serves /api/cloudcache requests by passing a host name to CloudItemsController and returning its
 * cached cloud items: users, groups, spaces, projects, security levels, repositories, labels and
 * aspects. Refresh endpoints ask the controller to rebuild a cache at once, with the item type
 * sent as an enum ordinal. User and group searches load the host's full set and filter it by
 * prefix here. The aspect endpoint copies the controller's tree into nested WebAspect objects with
 * sorted roots.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.managerservice.controllers.CloudItemsController;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebAspect;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cloudcache")
public class CloudCacheRestService {

    @Autowired
    private CloudItemsController controller;

    @PostMapping("/forcerefresh")
    public boolean forceRefresh(@RequestParam("host") String host, @RequestParam("type") int value) {
        // value is a CloudItemType ordinal: 0 picks the first declared constant, and a negative or
        // too-large value throws ArrayIndexOutOfBoundsException before the controller is called.
        CloudItemType type = CloudItemType.values()[value];
        return controller.forceCacheRefreshNow(host, type);
    }

    @PostMapping("/forcerefreshugs")
    public boolean forceRefreshUsersGroups(@RequestParam("host") String host) {
        return controller.forceUserGroupCacheRefreshNow(host);
    }

    @PostMapping("/usergroups")
    public CloudUsersAndGroups getUsersAndGroupsForHost(@RequestParam("host") String host) {
        return controller.getUsersAndGroupsForHost(host);
    }

    @PostMapping("/searchusers")
    public List<CloudUser> searchUsersForHost(@RequestParam("host") String host, @RequestParam("prefix") String prefix) {
        // Loads the whole user-and-group set for the host on every call; the prefix match itself
        // is done by getUsersStartingWith.
        CloudUsersAndGroups ugs = controller.getUsersAndGroupsForHost(host);
        return ugs.getUsersStartingWith(prefix);
    }

    @PostMapping("/searchgroups")
    public List<CloudGroup> searchGroupsForHost(@RequestParam("host") String host, @RequestParam("prefix") String prefix) {
        // Same full load as searchUsersForHost, filtered by getGroupsStartingWith.
        CloudUsersAndGroups ugs = controller.getUsersAndGroupsForHost(host);
        return ugs.getGroupsStartingWith(prefix);
    }

    @PostMapping("/spaces")
    public List<AtlassianSpace> getSpacesForHost(@RequestParam("host") String host) {
        return controller.getSpacesForHost(host);
    }

    @PostMapping("/projects")
    public List<JiraProject> getProjectsForHost(@RequestParam("host") String host) {
        return controller.getProjectsForHost(host);
    }

    @PostMapping("/schemes")
    public List<JiraIssueSecurityLevel> getSchemesForHost(@RequestParam("host") String host) {
        return controller.getSchemesForHost(host);
    }

    @PostMapping("/repos")
    public List<BitbucketRepo> getReposForHost(@RequestParam("host") String host) {
        return controller.getReposForHost(host);
    }

    @PostMapping("/googlelabels")
    public List<GoogleDriveLabel> getGoogleLabelsForHost(@RequestParam("host") String host) {
        return controller.getGoogleLabelsForHost(host);
    }

    @PostMapping("/miplabels")
    public List<MIPLabel> getMipLabelsForHost(@RequestParam("host") String host) {
        return controller.getO365MipLabelsForHost(host);
    }

    @RequestMapping("/miplabelsdefault")
    public List<MIPLabel> getDefaultMipLabels() {
        return controller.getDefaultMipLabels();
    }

    /**
     * Builds one WebAspect per root, each carrying the tree's host name, and attaches descendants
     * depth-first through addChildNodes; only the roots are sorted, and children keep the tree's
     * order.
     */
    @PostMapping("/aspects")
    public List<WebAspect> getAspectsForHost(@RequestParam("host") String host) {
        AspectTree tree = controller.getAspectsForHost(host);
        List<WebAspect> ret = new ArrayList<>();
        List<AspectTree.Node> roots = tree.getRoots();
        // pre-sort according to the display names
        roots.sort((a,b) -> a.getData().getDisplayName().compareTo(b.getData().getDisplayName()));
        for (AspectTree.Node node : roots) {
            WebAspect wa = new WebAspect(node.getData(), tree.getHostname());
            ret.add(wa);
            addChildNodes(wa, node.getChildren());
        }
        return ret;
    }

    /**
     * Recurses once per tree level, so stack depth equals the tree's depth; each child copies its
     * host name from its parent, which gives every node the host of its root.
     */
    private void addChildNodes(WebAspect parent, List<AspectTree.Node> children) {
        for (AspectTree.Node node : children) {
            WebAspect wa = new WebAspect(node.getData(), parent.getHostname());
            parent.addChild(wa);
            addChildNodes(wa, node.getChildren());
        }
    }
}
