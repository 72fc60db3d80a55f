/*
 * Turns a received CloudItemsMessage into cloud items with CloudItemsFactory and posts one typed
 * event carrying all of them on the MessageBus. The event class is chosen by testing the first
 * item against six types in a fixed order, and that item also supplies the hostname, while the
 * device id comes from the message. An empty list, or a first item of any other type, posts
 * nothing.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BaseCloudItem;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;
import com.zenrelix.ascema.managerevents.GoogleDriveLabelsEvent;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;
import com.zenrelix.ascema.managerevents.O365MipLabelsEvent;

import java.util.List;

/**
 * Posts the matching event for platform objects once they are deserialised
 * and received over the message bus
 */
public class CloudItemsBusHelper {

    public static void dealWithPlatformObjects(CloudItemsMessage msg) {
        List<? extends BaseCloudItem> objects = CloudItemsFactory.fromMessage(msg);
        
        // An empty result stops here, because there is no first item to choose the event or
        // hostname from.
        if (!objects.isEmpty()) {
            BaseCloudItem p = objects.get(0);
            
            // the type of the first item decides which event the whole list is posted as
            if (p instanceof AtlassianSpace atlassianSpace) {
                // The raw List cast passes the wildcard-typed list to each event constructor
                // unchanged. Items after the first are not checked, so a mixed list is posted
                // under the first item's type.
                MessageBus.getBus().post(new AtlassianSpacesEvent(atlassianSpace.getHostname(), msg.getDeviceId(), (List) objects));
            } else if (p instanceof JiraProject jiraProject) {
                MessageBus.getBus().post(new JiraProjectsEvent(jiraProject.getHostname(), msg.getDeviceId(), (List) objects));
            } else if (p instanceof JiraIssueSecurityLevel jiraIssueSecurityLevel) {
                MessageBus.getBus().post(new JiraSecuritySchemesEvent(jiraIssueSecurityLevel.getHostname(), msg.getDeviceId(), (List) objects));
            } else if (p instanceof BitbucketRepo bitbucketRepo) {
                MessageBus.getBus().post(new BitBucketReposEvent(bitbucketRepo.getHostname(), msg.getDeviceId(), (List) objects));
            } else if (p instanceof  GoogleDriveLabel gLabels) {
                // GoogleDriveLabel exposes getHostName rather than getHostname, but is otherwise
                // handled like the others.
                MessageBus.getBus().post(new GoogleDriveLabelsEvent(gLabels.getHostName(), msg.getDeviceId(), (List) objects));
            } else if (p instanceof MIPLabel mipLabels) {
                // For example, a list of five items starting with a MIPLabel for host h posts a
                // single O365MipLabelsEvent with hostname h carrying all five.
                MessageBus.getBus().post(new O365MipLabelsEvent(mipLabels.getHostname(), msg.getDeviceId(), (List) objects));
            }
        }
    }
    
}
