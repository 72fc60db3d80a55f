/*
 * Sends requests to the Atlassian devices returned by EndpointStore, through the out queue. The
 * path check goes to every Atlassian device and waits on each send's status. Each item request
 * goes only to devices whose subtypes include the matching product, and none of them wait for a
 * result.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckAtlassianPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudItemsServerMessage;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerpersistence.EndpointStore;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AtlassianEndpointService {

    @Autowired
    private EndpointStore endpointStore;

    @Autowired
    private ServerMessagesOutQueue outQueue;

    /**
     * Request a path check from the endpoints
     *
     * @param path
     * @return true if successful
     */
    public boolean checkAtlassianPath(final String path) {
        // Becomes true when at least one Atlassian endpoint reports SENT, and stays false when
        // there are no Atlassian endpoints or none sent.
        boolean ret = false;
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            if (reg.getDeviceType().equals(DeviceType.ATLASSIAN)) {
                Future<ServerMessagesOutQueue.Status> statusFut = outQueue.sendMessage(reg.getDeviceId(), new CheckAtlassianPathServerMessage(path), false);
                ServerMessagesOutQueue.Status status;
                try {
                    // The wait is blocking and sequential, so a slow endpoint delays the others.
                    // An interrupt or a failed future returns false at once, discarding any
                    // earlier SENT and skipping the endpoints not yet reached.
                    status = statusFut.get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(AtlassianEndpointService.class.getName()).log(Level.SEVERE, null, ex);
                    return false;
                }
                if (status.equals(ServerMessagesOutQueue.Status.SENT)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Get a list of all Confluence spaces for specific endpoints
     *
     */
    public void getSpaces() {
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            // Subtype filter: an Atlassian device without CONFLUENCE gets no space request, so a
            // Jira-only or Bitbucket-only device is skipped here.
            if (reg.getDeviceType().equals(DeviceType.ATLASSIAN) && reg.getDeviceSubTypesCollection().contains(PlatformSubType.CONFLUENCE)) {
                outQueue.sendMessage(reg.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.CONFLUENCE_SPACE), false);
            }
        }
    }

    /**
     * Get a list of all Jira projects for specific endpoints
     *
     */
    public void getProjects() {
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            // The same JIRA check as getJiraSecuritySchemes, so a device gets either both request
            // types or neither.
            if (reg.getDeviceType().equals(DeviceType.ATLASSIAN) && reg.getDeviceSubTypesCollection().contains(PlatformSubType.JIRA)) {
                outQueue.sendMessage(reg.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.JIRA_PROJECT), false);
            }
        }
    }


    /**
     * Get a list of all Jira security levels for specific endpoints
     *
     */
    public void getJiraSecuritySchemes() {
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            if (reg.getDeviceType().equals(DeviceType.ATLASSIAN) && reg.getDeviceSubTypesCollection().contains(PlatformSubType.JIRA)) {
                outQueue.sendMessage(reg.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.JIRA_SECURITY_LEVEL), false);
            }
        }
    }


    /**
     * Get a list of all Bitbucket repositories for specific endpoints
     *
     */
    public void getBitbucketRepos() {
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            // Only devices listing BITBUCKET are asked. The requests are queued and their statuses
            // ignored, so this gives no sign of whether any device was reached.
            if (reg.getDeviceType().equals(DeviceType.ATLASSIAN) && reg.getDeviceSubTypesCollection().contains(PlatformSubType.BITBUCKET)) {
                outQueue.sendMessage(reg.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.BITBUCKET_REPO), false);
            }
        }
    }

}
