/*
 * Exposes cached cloud-platform data per host, almost all of it through POST endpoints that pass
 * straight through to CloudItemsController. The user and group search endpoints fetch the whole
 * user-and-group set for the host and filter it by prefix inside CloudUsersAndGroups. The aspects
 * endpoint turns the controller's AspectTree into nested WebAspect objects. Roots are sorted by
 * display name, and children are attached recursively in the order the tree holds them, each
 * taking its parent's hostname.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree.Node;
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

    @PostMapping("/usergroups")
    public CloudUsersAndGroups getUsersAndGroupsForHost(@RequestParam("host") String host)
    {
        return controller.getUsersAndGroupsForHost(host);
    }

    @PostMapping("/searchusers")
    public List<CloudUser> searchUsersForHost(@RequestParam("host") String host, @RequestParam("prefix") String prefix)
    {
        // The full set for the host is loaded on every search call; prefix matching is left to
        // getUsersStartingWith, and the group search below works the same way.
        CloudUsersAndGroups ugs =  controller.getUsersAndGroupsForHost(host);
        return ugs.getUsersStartingWith(prefix);
    }

    @PostMapping("/searchgroups")
    public List<CloudGroup> searchGroupsForHost(@RequestParam("host") String host, @RequestParam("prefix") String prefix)
    {
        CloudUsersAndGroups ugs =  controller.getUsersAndGroupsForHost(host);
        return ugs.getGroupsStartingWith(prefix);
    }

    @PostMapping("/spaces")
    public List<AtlassianSpace> getSpacesForHost(@RequestParam("host") String host)
    {
        return controller.getSpacesForHost(host);
    }

    @PostMapping("/projects")
    public List<JiraProject> getProjectsForHost(@RequestParam("host") String host)
    {
        return controller.getProjectsForHost(host);
    }

    @PostMapping("/schemes")
    public List<JiraIssueSecurityLevel> getSchemesForHost(@RequestParam("host") String host)
    {
        return controller.getSchemesForHost(host);
    }

    @PostMapping("/repos")
    public List<BitbucketRepo> getReposForHost(@RequestParam("host") String host)
    {
        return controller.getReposForHost(host);
    }

    @PostMapping("/googlelabels")
    public List<GoogleDriveLabel> getGoogleLabelsForHost(@RequestParam("host") String host)
    {
        return controller.getGoogleLabelsForHost(host);
    }

    @PostMapping("/miplabels")
    public List<MIPLabel> getMipLabelsForHost(@RequestParam("host") String host)
    {
        return controller.getO365MipLabelsForHost(host);
    }

    @RequestMapping("/miplabelsdefault")
    public List<MIPLabel> getDefaultMipLabels()
    {
        return controller.getDefaultMipLabels();
    }

    @PostMapping("/aspects")
    public List<WebAspect> getAspectsForHost(@RequestParam("host") String host)
    {
        AspectTree tree = controller.getAspectsForHost(host);
        List<WebAspect> ret = new ArrayList<>();
        List<Node> roots = tree.getRoots();
        // Sorts the list returned by getRoots in place, by display name in natural String order,
        // which is case-sensitive: "Zeta" sorts before "alpha". Children are not sorted.
        roots.sort((a,b) -> a.getData().getDisplayName().compareTo(b.getData().getDisplayName()));
        for (Node node: roots) {
            // Roots take the hostname from the tree; descendants copy it from their parent in
            // addChildNodes.
            WebAspect wa = new WebAspect(node.getData(), tree.getHostname());
            ret.add(wa);
            addChildNodes(wa, node.getChildren());

        }
        return ret;

    }

    /**
     * Depth-first: each child is attached to its parent before its own subtree is built, so
     * recursion depth equals tree depth. An empty child list ends the branch.
     */
    private void addChildNodes(WebAspect parent, List<Node> children) {
        for (Node node:children) {
            WebAspect wa = new WebAspect(node.getData(), parent.getHostname());
            parent.addChild(wa);
            addChildNodes(wa, node.getChildren());
        }
    }


}
